/*
 * Unpacks eight positional task arguments into a HuaShi handle, amount, expiry, pre-auth code,
 * card, batch, voucher and trade date, then runs the completion call on the background thread and
 * returns its TradingItem unchanged.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

/**
 * Runs a pre-auth completion through HuaShi.
 */
public class AsyncPosHuaShiPreAuthFinish extends AsyncTaskPos {
	public AsyncPosHuaShiPreAuthFinish(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		HuaShi huaShi=(HuaShi)params[0];
		String KeyPreAuthFinishAmount=(String)params[1];
		String KeyExpOfDate=(String)params[2];
		String KeyPreAuthCode=(String)params[3];
		// The card sits at index 4 here, not 2 as in the revocation tasks, so swapping a card and
		// a string fails the cast.
		Card card=(Card)params[4];
		String KeyBatchNo=(String)params[5];
		String KeyVoucherNo=(String)params[6];
		String KeyTradeDate=(String)params[7];
		// Card moves to the first argument here.
		return huaShi.doPreAuthFinishRequest(card, KeyPreAuthFinishAmount, KeyExpOfDate, KeyPreAuthCode, KeyBatchNo, KeyVoucherNo, KeyTradeDate);
	}
}
