/*
 * Stores and uses HuaShi master keys in files. setKey unmasks and decrypts a downloaded master
 * key, checks it when a check value is present, re-encrypts it with the save key and writes it to
 * key<index>.bin in the directory given to init; decrypt reads that file back and decrypts data
 * with the master key.
 */
package cn.zenvavan.pay.UnionPay.channel;

import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * 华势主密钥的保存与使用(纯Java). <br>
 * 文件 key&lt;index&gt;.bin = 1字节密钥长度 + 3DES-ECB(保存密钥, 主密钥明文), 由 WangPos3.loadHuasShiKeyInFile 读回
 */
public class HuaShiJni {
	/**
	 * Shared by all calls; init has to run first so that files are written to and read from the
	 * intended directory.
	 */
	private static String dir = "";

	/** 传输密钥 */
	private static final byte[] TRANSFER_KEY = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/** 下发的主密钥密文先与此异或, 再用传输密钥解密 */
	private static final byte[] MASK = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 3, 4, 5, 6, 7 };

	/** @param dir 密钥文件目录 */
	public static void init(String dir) {
		HuaShiJni.dir = dir;
	}

	/** 保存密钥, 与 WangPos3.getHuashiSaveKey 相同 */
	private static byte[] getSaveKey() throws Exception {
		byte[] ks = new byte[16];
		for (int i = 0; i < ks.length; i++) {
			ks[i] = (byte) (i + 20);
		}
		return DES.autoDecrypt(new byte[16], ks);
	}

	private static File getFile(int index) {
		return new File(dir, "key" + index + ".bin");
	}

	/**
	 * 设置下发的主密钥: 16字节密文 + 4字节校验值(用主密钥加密8个0的前4字节), 解密校验后写入 key&lt;index&gt;.bin
	 */
	public static void setKey(int index, byte[] data) {
		try {
			byte[] key = DES.autoDecrypt(TRANSFER_KEY, Util.xor(Arrays.copyOf(data, 16), MASK));
			// The first 4 bytes of 8 zero bytes encrypted under the recovered key must equal data
			// bytes 16-19; with only 16 bytes of data, the check is skipped.
			if (data.length >= 20) {
				byte[] check = DES.autoEncrypt(key, new byte[8]);
				if (!Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(data, 16, 20))) {
					throw new IllegalArgumentException("主密钥校验值错误");
				}
			}
			byte[] enc = DES.autoEncrypt(getSaveKey(), key);
			byte[] bs = new byte[enc.length + 1];
			bs[0] = (byte) key.length;
			System.arraycopy(enc, 0, bs, 1, enc.length);
			Files.writeFile(getFile(index), bs);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** 用主密钥 index 解密工作密钥密文 */
	public static byte[] decrypt(int index, byte[] data) throws Exception {
		byte[] rs = Files.readFile(getFile(index));
		if (rs == null) {
			throw new FileNotFoundException("没有主密钥:" + getFile(index));
		}
		// Byte 0, the length, is skipped; the rest is decrypted with the save key to recover the
		// master key.
		byte[] key = DES.autoDecrypt(getSaveKey(), Arrays.copyOfRange(rs, 1, rs.length));
		return DES.autoDecrypt(key, data);
	}
}
