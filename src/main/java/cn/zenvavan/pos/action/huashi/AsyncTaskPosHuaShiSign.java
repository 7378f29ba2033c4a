/*
 * Runs doQianDao for a user id; the HuaShi handle comes first and the user id second, the reverse
 * of the payment tasks.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiSign  extends  AsyncTaskPos{
	public AsyncTaskPosHuaShiSign(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... objects) {
		HuaShi c = (HuaShi) objects[0];
		String userId= (String) objects[1];
		return c.doQianDao(userId);
	}
}
