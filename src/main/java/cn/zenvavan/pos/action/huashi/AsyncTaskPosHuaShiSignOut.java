/*
 * Runs HuaShi.doQianTui for a user ID on a worker thread and returns the TradingItem for
 * AsyncTaskPos to route to the listener.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

/**
 * 签退
 */
public class AsyncTaskPosHuaShiSignOut extends AsyncTaskPos {
	public AsyncTaskPosHuaShiSignOut(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... objects) {
		// params: 0 HuaShi, 1 user ID string.
		HuaShi c = (HuaShi) objects[0];
		String userId= (String) objects[1];
		TradingItem r = c.doQianTui(userId); 
		System.out.println("签退:"+r.isOK+" "+r.respCode+" "+r.result);	
		return r;
	}
}
