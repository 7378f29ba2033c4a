/*
 * Hex helpers for the card code: two pass-throughs to util.data HEX, plus toBeHex for status
 * words.
 */
package cn.zenvavan.nfc.cpu;

public class HEX {
	private HEX(){}

	public static String bytesToHex(byte[] bs){
		return cn.zenvavan.util.data.HEX.bytesToHex(bs);
	}

	public static byte[] hexToBytes(String hex){
		return cn.zenvavan.util.data.HEX.hexToBytes(hex);
	}

	/** value 低 nBytes 字节的大端十六进制, 共 2*nBytes 位 */
	public static String toBeHex(int value, int nBytes){
		byte[] bs = new byte[nBytes];
		// Fills from the last byte backwards, shifting 8 bits each step, so bytes above nBytes are
		// dropped: toBeHex(0x12345, 2) gives bytes 23 45.
		for(int i=nBytes-1; i>=0; --i, value >>= 8) bs[i] = (byte)value;
		return bytesToHex(bs);
	}
}
