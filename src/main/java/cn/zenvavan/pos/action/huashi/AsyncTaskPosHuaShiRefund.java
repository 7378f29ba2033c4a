/*
 * Refunds an order on the background thread from the order number, amount string and HuaShi
 * handle, in that order, returning doRefund's TradingItem unchanged.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiRefund extends AsyncTaskPos {
	public AsyncTaskPosHuaShiRefund(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		String orderNo=(String)params[0];
		String amount=(String)params[1];
		HuaShi huaShi=(HuaShi)params[2];
		return huaShi.doRefund(orderNo,amount);
	}
}
