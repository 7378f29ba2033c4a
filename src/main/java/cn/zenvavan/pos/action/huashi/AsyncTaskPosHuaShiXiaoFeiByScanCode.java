/*
 * Starts a scan-code purchase in the background from an amount string, a channel type and the
 * HuaShi handle, and returns doXiaoByScanCode's TradingItem unchanged.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiXiaoFeiByScanCode extends AsyncTaskPos {
	public AsyncTaskPosHuaShiXiaoFeiByScanCode(
			OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		String amount = (String) params[0]; // 交易金额
		// Must be an Integer; a null fails on unboxing.
		int channel=(Integer) params[1]; // 渠道类型
		HuaShi huaShi = (HuaShi) params[2];
		return huaShi.doXiaoByScanCode(amount,channel);
	}
}
