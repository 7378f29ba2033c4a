/*
 * Builds an outgoing message in memory; bytes already written can be read back or overwritten in
 * place, so a MAC can be computed and inserted.
 */
package cn.zenvavan.pay;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** 报文输出缓冲 */
public class PayOutputStream extends ByteArrayOutputStream {

	/** 压缩BCD, 每字节两位, 左靠, 奇数位时末尾补0; 'D'等十六进制字符按半字节写入 */
	public void writeBCD_c(String digits) throws PayException {
		byte[] bs = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			int z = Character.digit(digits.charAt(i), 16);
			if (z < 0) {
				throw new PayException("BCD格式错误:" + digits);
			}
			// Even positions take the high nibble and odd positions the low one: "123" gives 0x12
			// then 0x30.
			bs[i / 2] |= z << ((i & 1) == 0 ? 4 : 0);
		}
		write(bs, 0, bs.length);
	}

	public byte[] toByteArray(int pos, int len) {
		return Arrays.copyOfRange(buf, pos, pos + len);
	}

	/** 覆盖已写入的数据(如最后8字节的MAC) */
	public void set(int pos, byte[] data) {
		// Writes into the internal buffer without moving the write position, so only bytes already
		// written should be overwritten.
		System.arraycopy(data, 0, buf, pos, data.length);
	}
}
