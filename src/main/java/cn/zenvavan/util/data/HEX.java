/*
 * Converts between byte arrays and uppercase hexadecimal text, two digits per byte.
 */
package cn.zenvavan.util.data;

public class HEX {
	private HEX(){}

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** 大写十六进制 */
	public static String bytesToHex(byte[] bs){
		char[] cs = new char[bs.length * 2];
		for(int i=0; i<bs.length; ++i){
			// The & 0xF after the shift drops the sign bits, so byte 0xA5 (-91) gives 'A' then
			// '5'.
			cs[i*2] = DIGITS[(bs[i] >> 4) & 0xF];
			cs[i*2+1] = DIGITS[bs[i] & 0xF];
		}
		return new String(cs);
	}

	/** null 返回 null; 奇数长度时最后一位放在末字节高4位, 低4位补0 */
	public static byte[] hexToBytes(String hex){
		if(hex == null) return null;
		// (length + 1) / 2 rounds up, e.g. "ABC" gives two bytes, 0xAB and 0xC0.
		byte[] bs = new byte[(hex.length() + 1) / 2];
		for(int i=0; i<hex.length(); ++i){
			bs[i/2] |= Character.digit(hex.charAt(i), 16) << ((i & 1) == 0 ? 4 : 0);
		}
		return bs;
	}
}
