/*
 * Runs two-key Triple DES without padding, in ECB for encryption and in CBC both ways. Each call
 * builds a new Cipher, and key() widens the 16-byte key to the 24 bytes DESede takes. Data must
 * already be a multiple of 8 bytes, or doFinal throws.
 */
package cn.zenvavan.nfc.cpu;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 3DES(16字节密钥 K1,K2,K1), 不填充 */
public class DES {
	private DES(){}

	/** ECB */
	public static byte[] des3encrypt(byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, key(key));
		return c.doFinal(data);
	}

	/** CBC */
	public static byte[] des3encrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
		return cbc(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	/** CBC */
	public static byte[] des3decrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
		return cbc(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
		// CBC needs an 8-byte IV; with another length, init throws.
		c.init(mode, key(key), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	private static SecretKeySpec key(byte[] key16){
		if(key16.length != 16) throw new IllegalArgumentException("3DES key length:" + key16.length);
		// Bytes 0-7 are K1 and bytes 8-15 are K2. Copying K1 again into bytes 16-23 gives K1 K2
		// K1, so the third key equals the first.
		byte[] k = Arrays.copyOf(key16, 24);
		System.arraycopy(key16, 0, k, 16, 8);
		return new SecretKeySpec(k, "DESede");
	}
}
