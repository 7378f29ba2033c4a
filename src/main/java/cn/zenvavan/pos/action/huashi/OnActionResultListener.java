/*
 * Callback pair through which a task reports a TradingItem as success or failure.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;

public interface OnActionResultListener{
	public void success(TradingItem tradingItem);
	public void fail(TradingItem tradingItem);
}
