package cn.zenvavan.nfc;

/**
 * Passes byte-to-hex conversion through to the shared util.data HEX.
 */
public class HEX {
	private HEX(){}

	public static String bytesToHex(byte[] bs){
		return cn.zenvavan.util.data.HEX.bytesToHex(bs);
	}
}
