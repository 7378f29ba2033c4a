/*
 * Declares the terminal values a channel reads to build messages: identifiers, sequence and batch,
 * operator, TPDU and a MAC over message bytes.
 */
package cn.zenvavan.pay.UnionPay.test_ch;

import cn.zenvavan.pay.PayException;

/** 渠道组报文用的终端参数 */
public interface Config_test {
	/** 流水号(11域), 每次调用递增 */
	String getNumber();

	String getTerminalNo();

	String getMerchantNo();

	String getBatchNo();

	/** 操作员(63域) */
	String getUserID();

	/** TPDU, 10位数字 */
	String getTPDU();

	/** 8字节MAC */
	byte[] mac(byte[] data) throws PayException;
}
