/*
 * Reads the configuration pages of a MIFARE Ultralight C tag and runs its 3DES mutual
 * authentication over Android's MifareUltralight transport. MifareUltralightInfo decodes two
 * 16-byte reads, at page 0 and at page 0x28, into its fields. doAuthenticationByKey drives the
 * 1A/AF exchange through doCmd, which converts hex strings to bytes and logs every frame. The tag
 * must already be connected, because the authentication closes it and reconnects it partway
 * through.
 */
package cn.zenvavan.nfc.mifare;

import android.nfc.tech.MifareUltralight;

import cn.zenvavan.nfc.cpu.DES;
import cn.zenvavan.nfc.cpu.HEX;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class MifareUltralightC {
	/**
	 * Shared generator for the reader's 8-byte challenge RndA.
	 */
	private static final SecureRandom RAN = new SecureRandom();

	public static class MifareUltralightInfo {
		// 8B 序列号
		byte[] serialNumbe;
		// 4B
		int otp;
		// 2B
		int counter;
		// 8th
		int authenticationFrom;
		// 12th
		int authenticationMode;
		// 2b + 2b
		int lock;

		@Override
		public String toString() {
			return "MifareUltralightInfo [serialNumbe="
					+ Arrays.toString(serialNumbe) + ", otp="
					+ Integer.toBinaryString(otp) + ", counter=" + counter
					+ ", authenticationFrom=" + authenticationFrom
					+ ", authenticationMode=" + authenticationMode + ", lock="
					+ lock + "]";
		}

		public MifareUltralightInfo() {
		}

		/**
		 * Each readPages call returns four pages (16 bytes), and multi-byte values are assembled
		 * little-endian, so bytes 12..15 of 01 02 03 04 give otp 0x04030201. lock holds bytes
		 * 10-11 of the first read in bits 0-15 and bytes 0-1 of page 0x28 in bits 16-31.
		 */
		public MifareUltralightInfo(MifareUltralight tag) throws IOException {
			byte[] rs = tag.readPages(0);
			serialNumbe = Arrays.copyOfRange(rs, 0, 8);
			this.serialNumbe = Arrays.copyOfRange(rs, 0, 8);
			otp = ((rs[12] & 0xFF) << 0) | ((rs[13] & 0xFF) << 8)
					| ((rs[14] & 0xFF) << 16) | ((rs[15] & 0xFF) << 24);
			this.lock = ((rs[10] & 0xFF) << 0) | ((rs[11] & 0xFF) << 8);
			rs = tag.readPages(0x28);
			counter = ((rs[4] & 0xFF) << 0) | ((rs[5] & 0xFF) << 8);
			this.lock |= ((rs[0] & 0xFF) << 16)
					| ((rs[1] & 0xFF) << 24);
			// Only the first byte of page 0x2A and of page 0x2B is kept.
			this.authenticationFrom = (rs[8] & 0xFF) << 0;
			this.authenticationMode = (rs[12] & 0xFF) << 0;
		}
	};

	public static MifareUltralightInfo getMifareUltralightInfo(
			MifareUltralight tag) throws IOException {
		return new MifareUltralightInfo(tag);
	}

	/**
	 * cmd must be an even-length hex string; the reply comes back as hex, so callers check its
	 * status prefix as text.
	 */
	public static String doCmd(MifareUltralight tag, String cmd)
			throws IOException {
		System.out.println("CMD>>" + cmd);
		byte[] sc = HEX.hexToBytes(cmd);
		byte[] rs = tag.transceive(sc);
		String r = HEX.bytesToHex(rs);
		System.out.println("GET<<" + r);
		return r;
	}

	public static boolean doAuthenticationByKey(MifareUltralight tag,
			byte[] des3key) throws IOException {
		byte[] rs;
		String cmd;
		// A reply of AF plus 8 ciphertext bytes is 18 hex characters, and characters 2..18 hold
		// the encrypted RndB.
		String rb = doCmd(tag, "1A" + "00");
		if (!rb.startsWith("AF")) {
			throw new IOException("format error");
		}
		if (rb.length() >= 18) {
			rb = rb.substring(2, 18);
		} else {
			throw new IOException("format error");
		}
		// The first challenge is discarded: the tag is closed, 10 s pass, and 1A 00 is sent again
		// after reconnecting. An interrupt only prints the trace and the code goes on.
		tag.close();
		try {
			Thread.sleep(10 * 1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		tag.connect();
		rb = doCmd(tag, "1A" + "00");
		if (!rb.startsWith("AF")) {
			throw new IOException("format error");
		}
		if (rb.length() >= 18) {
			rb = rb.substring(2, 18);
		} else {
			throw new IOException("format error");
		}

		byte[] rndB = HEX.hexToBytes(rb);
		// The encrypted RndB is kept because it serves as the IV when the reader's answer is
		// encrypted.
		byte[] rndBIv = rndB.clone();
		try {
			byte[] iv = new byte[8];
			rndB = DES.des3decrypt(des3key, iv, rndB);
		} catch (Exception e) {
			throw new IOException(e);
		}
		System.out.println("RndB:" + HEX.bytesToHex(rndB));
		rndB = rotateLeft(rndB);
		System.out.println("RndB2:" + HEX.bytesToHex(rndB));
		byte[] random = new byte[16];
		byte[] rndA = new byte[8];
		RAN.nextBytes(rndA);
		System.arraycopy(rndA, 0, random, 0, 8);
		// random = RndA followed by RndB rotated left by one byte. The last 8 ciphertext bytes of
		// it become the IV for decrypting the tag's reply.
		System.arraycopy(rndB, 0, random, 8, 8);
		System.out.println(">>" + HEX.bytesToHex(random));
		try {
			rs = DES.des3encrypt(des3key, rndBIv, random);
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] ivr = Arrays.copyOfRange(rs, 8, 16);
		System.out.println("E>>" + HEX.bytesToHex(rs));
		cmd = "AF" + HEX.bytesToHex(rs);
		rb = doCmd(tag, cmd);
		System.out.println(rb);
		// A successful reply is 00 followed by 8 encrypted bytes.
		if (!rb.startsWith("00")) {
			throw new IOException("format error");
		}
		if (rb.length() >= 18) {
			rb = rb.substring(2, 18);
		} else {
			throw new IOException("format error");
		}
		byte[] rrab = HEX.hexToBytes(rb);
		try {
			byte[] rrabA = DES.des3decrypt(des3key, ivr, rrab);
			System.out.println(HEX.bytesToHex(rrabA));
			// 标签须答回左移一字节的 RndA
			return Arrays.equals(rrabA, rotateLeft(rndA));
		} catch (Exception e) {
			// A decryption failure is printed and reported as false rather than thrown.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the first 8 bytes of in, so 01 02 .. 08 becomes 02 .. 08 01.
	 */
	private static byte[] rotateLeft(byte[] in) {
		byte[] out = new byte[8];
		System.arraycopy(in, 1, out, 0, 7);
		out[7] = in[0];
		return out;
	}
}
