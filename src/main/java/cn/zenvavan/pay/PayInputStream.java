/*
 * Reads a received message from front to back and fails with PayException instead of returning
 * short data.
 */
package cn.zenvavan.pay;

import java.io.ByteArrayInputStream;

import cn.zenvavan.util.data.HEX;

/** 报文输入, 从当前位置依次读取 */
public class PayInputStream extends ByteArrayInputStream {

	public PayInputStream(byte[] bs) {
		super(bs);
	}

	public byte[] readBytes(int len) throws PayException {
		if (len > available()) {
			throw new PayException("报文长度不足:" + len + ">" + available());
		}
		byte[] bs = new byte[len];
		read(bs, 0, len);
		return bs;
	}

	/** 读取压缩BCD, digits位数字占(digits+1)/2字节 */
	public String readBCD_c(int digits) throws PayException {
		// An odd digit count carries one padding nibble: for 3 digits, 2 bytes 12 30 are read and
		// the text 1230 is cut to 123.
		return HEX.bytesToHex(readBytes((digits + 1) / 2)).substring(0, digits);
	}
}
