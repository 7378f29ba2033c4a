/*
 * Starts a pre-authorisation on the background thread; unlike the completion and revocation tasks,
 * the card comes first and the HuaShi handle last at index 2.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiPreAuth extends AsyncTaskPos {
	public AsyncTaskPosHuaShiPreAuth(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		Card card=(Card)params[0];
		String amount=(String)params[1];
		HuaShi huaShi=(HuaShi)params[2];
		return huaShi.doPreAuth(card, amount);
	}
}
