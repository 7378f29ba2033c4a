/*
 * Result of one channel operation: request and reply bytes, response code, accepted and finished
 * flags, and named reply fields.
 */
package cn.zenvavan.pay.UnionPay;

import java.util.HashMap;

/** 一笔交易的结果 */
public class TradingItem {
	/** 交易类型, 如 7:消费, 8:消费撤销 */
	public int type;
	/** 交易被接受 */
	public boolean isOK;
	/** 查询的订单已处理完毕 */
	public boolean isSuccess;
	public RespCode respCode;
	/** 应答各域, 以ISO名称为键(如 SystemTraceAuditNumber) */
	public HashMap<String, String> result = new HashMap<String, String>();
	/** 上送的报文 */
	public byte[] up;
	/** 收到的应答报文 */
	public byte[] down;

	public TradingItem(int type) {
		this.type = type;
	}
}
