/*
 * Encrypts a buffer with a DES key held on a CPU card reached through IsoDep, sending one card
 * command per 8-byte block, and reports any failure as CpuCardException with the original as its
 * cause.
 */
package cn.zenvavan.nfc;

import android.nfc.tech.IsoDep;

import java.util.Arrays;

import cn.zenvavan.nfc.cpu.AdpuDevIsoDep;

/** 角色卡 (CPU卡) 业务 */
public class CpuCardBiz {
	/** 卡内DES加密密钥的标识, 同 AAdpuDev.addMainKey 用的第1个密钥 */
	private static final int DES_KEY_ID = 1;

	private CpuCardBiz(){}

	/**
	 * 用卡内DES密钥 (AAdpuDev.addDesEncryptKey 装入) 逐8字节加密 data, data 长度须为8的倍数.
	 * IsoDep 未连接时先连接.
	 */
	public static byte[] desEncrypt(IsoDep isoDep, byte[] data) throws CpuCardException {
		try {
			if (!isoDep.isConnected()) {
				isoDep.connect();
			}
			AdpuDevIsoDep dev = new AdpuDevIsoDep(isoDep);
			byte[] rs = new byte[data.length];
			// 16 bytes of data make two card calls, for bytes 0-7 and 8-15, and each result is
			// copied back to the same offset.
			for (int i = 0; i < data.length; i += 8) {
				byte[] r = dev.desEncrypt(DES_KEY_ID, Arrays.copyOfRange(data, i, i + 8));
				System.arraycopy(r, 0, rs, i, 8);
			}
			return rs;
		} catch (Exception e) {
			throw new CpuCardException(e.getMessage(), e);
		}
	}
}
