/*
 * Cancels a completed pre-auth on the background thread from nine positional arguments and returns
 * the TradingItem from doPreAuthFinishRevocation unchanged as the task result.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

/**
 * Revokes a pre-auth completion.
 */
public class AsyncPosHuaShiPreAuthFinishCancel extends AsyncTaskPos {
	public AsyncPosHuaShiPreAuthFinishCancel(
			OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		HuaShi huaShi=(HuaShi)params[0];
		String KeyPreAuthFinishCancelAmount=(String)params[1];
		Card card=(Card)params[2];
		String KeyPreAuthCode=(String)params[3];
		// The reference number at index 4 makes this task take one argument more than the other
		// pre-auth tasks, so batch, voucher, trade date and expiry shift to indices 5 to 8.
		String KeyRefNo=(String)params[4];
		String KeyBatchNo=(String)params[5];
		String KeyVoucherNo=(String)params[6];
		String KeyTradeDate=(String)params[7];
		String KeyExpOfDate=(String)params[8];
		// Only the card and amount trade places against the params order; every other argument
		// keeps its position.
		return huaShi.doPreAuthFinishRevocation(card, KeyPreAuthFinishCancelAmount, KeyPreAuthCode, KeyRefNo, KeyBatchNo, KeyVoucherNo, KeyTradeDate, KeyExpOfDate);
	}
}
