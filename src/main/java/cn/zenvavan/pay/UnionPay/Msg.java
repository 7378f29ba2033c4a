/*
 * A decoded message: TPDU and header as digit strings, plus the parsed body.
 */
package cn.zenvavan.pay.UnionPay;

import cn.zenvavan.pay.iso8583.Body;

/** 解析后的报文: TPDU, 报文头, 报文体 */
public class Msg {
	public String tpdu;
	public String head;
	public Body body;
}
