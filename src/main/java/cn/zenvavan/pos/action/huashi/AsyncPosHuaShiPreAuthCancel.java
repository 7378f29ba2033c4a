/*
 * Runs a pre-authorization revocation for a card on a worker thread and returns the TradingItem,
 * which AsyncTaskPos passes to the listener's success or fail according to isOK.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncPosHuaShiPreAuthCancel extends AsyncTaskPos {
	public AsyncPosHuaShiPreAuthCancel(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		// Expects eight params; the amount sits at index 1 but is passed after the card, and a
		// wrong type or short array throws here uncaught.
		HuaShi huaShi=(HuaShi)params[0];
		String KeyPreAuthAmount=(String)params[1];
		Card card=(Card)params[2];
		String KeyPreAuthCode=(String)params[3];
		String KeyBatchNo=(String)params[4];
		String KeyVoucherNo=(String)params[5];
		String KeyTradeDate=(String)params[6];
		String KeyExpOfDate=(String)params[7];
		return huaShi.doPreAuthRevocation(card, KeyPreAuthAmount, KeyPreAuthCode, KeyBatchNo, KeyVoucherNo, KeyTradeDate, KeyExpOfDate);
	}
}
