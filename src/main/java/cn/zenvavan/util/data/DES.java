/*
 * Single DES or two-key triple DES in ECB mode, picked by key length in the auto methods. Every
 * call builds a fresh Cipher, so the class holds no state.
 */
package cn.zenvavan.util.data;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES / 3DES(EDE2), ECB, 不填充 */
public class DES {
	private DES(){}

	/** 8字节密钥用DES, 16字节密钥用3DES(K1,K2,K1) */
	public static byte[] autoEncrypt(byte[] key, byte[] data) throws Exception {
		// Any key that is not 8 bytes goes to des3, which throws IllegalArgumentException unless
		// it is 16 bytes. With no padding, data must be a multiple of 8 bytes or doFinal throws.
		return key.length == 8 ? encrypt(key, data) : des3(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] autoDecrypt(byte[] key, byte[] data) throws Exception {
		return key.length == 8 ? decrypt(key, data) : des3decrypt(key, data);
	}

	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		return des(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		return des(Cipher.DECRYPT_MODE, key, data);
	}

	public static byte[] des3decrypt(byte[] key, byte[] data) throws Exception {
		return des3(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		// Only the first 8 bytes of a longer key are used, so a 16-byte key passed to encrypt acts
		// as single DES with its first half.
		c.init(mode, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
		return c.doFinal(data);
	}

	private static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
		if(key.length != 16) throw new IllegalArgumentException("3DES key length:" + key.length);
		// A 16-byte K1K2 key becomes the 24-byte K1K2K1: copyOf keeps bytes 0 to 15, then bytes 0
		// to 7 are copied into 16 to 23.
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}
}
