// Stand-in for a MIFARE Ultralight C tag on an NFC reader: 48 pages, 3DES three-pass authentication, READ and WRITE.
package cn.zenvavan.stub.card;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;

/**
 * Pages 00-01 serial number (with BCC0), 02 BCC1/internal/lock bytes, 03 OTP, 04-27 user memory, 28 lock bytes,
 * 29 counter, 2A AUTH0 (first protected page), 2B AUTH1 (bit 0 set: only writes protected). The 16-byte 3DES key
 * (K1 K2 K1, CBC) is kept apart and cannot be read or written here.
 * <ul>
 * <li>30 pp: pages pp..pp+3 (16 bytes, after 2B back to 00); A2 pp d0..d3: writes a page (pages 02/03 only set bits),
 * answers ACK 0A. Pages from AUTH0 on need authentication.</li>
 * <li>1A 00: AF + ek(RndB), IV 0. AF + ek(RndA + RndB rotated left by one byte), IV = ek(RndB): when RndB matches,
 * 00 + ek(RndA rotated), IV = the last block received, and the tag is authenticated until close().</li>
 * <li>Anything else, or a failed check: NAK, which the reader reports as IOException; the authentication is lost.</li>
 * </ul>
 */
public class UltralightCCard {
	private static final Map<Tag, UltralightCCard> ON_READER = new WeakHashMap<Tag, UltralightCCard>();
	private final byte[] mem = new byte[48 * 4];
	private final byte[] key;
	private final SecureRandom random = new SecureRandom();
	private byte[] rndB, sent, rndA;
	private boolean authenticated;

	/** uid: 7 bytes, first byte 04 (NXP); key: 16 bytes. */
	public UltralightCCard(byte[] uid, byte[] key, int auth0) {
		System.arraycopy(uid, 0, mem, 0, 3);
		mem[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
		System.arraycopy(uid, 3, mem, 4, 4);
		mem[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
		mem[0x2A * 4] = (byte) auth0;
		this.key = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, this.key, 16, 8);
	}

	/** The tag is held to the reader: the MifareUltralight the host reads it through. */
	public MifareUltralight tap() {
		byte[] uid = new byte[7];
		System.arraycopy(mem, 0, uid, 0, 3);
		System.arraycopy(mem, 4, uid, 3, 4);
		Bundle a = new Bundle();
		a.putShort(NfcA.EXTRA_SAK, (short) 0);
		a.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0 });
		Bundle u = new Bundle();
		u.putBoolean(MifareUltralight.EXTRA_IS_UL_C, true);
		Tag tag = Tag.createMockTag(uid, new int[] { 1 /* NFC_A */, 9 /* MIFARE_ULTRALIGHT */ }, new Bundle[] { a, u }, 0);
		ON_READER.put(tag, this);
		return MifareUltralight.get(tag);
	}

	public byte[] transceive(byte[] c) throws IOException {
		int page = c.length > 1 ? c[1] & 0xFF : -1;
		boolean open = authenticated || page < (mem[0x2A * 4] & 0xFF);
		if (c[0] == 0x30 && c.length == 2 && page < 0x2C && (open || (mem[0x2B * 4] & 1) == 1)) {
			byte[] r = new byte[16];
			for (int i = 0; i < 16; i++) r[i] = mem[((page + i / 4) % 0x2C) * 4 + i % 4];
			return r;
		}
		if (c[0] == (byte) 0xA2 && c.length == 6 && page >= 2 && page < 0x2C && open) {
			// Lock bytes are stored here but never checked, so a write to a locked page still
			// succeeds. A MIFARE Ultralight C makes pages read-only once their lock bits in page
			// 02 or 28 are set.
			for (int i = 0; i < 4; i++) mem[page * 4 + i] = (byte) (page <= 3 ? mem[page * 4 + i] | c[2 + i] : c[2 + i]);
			return new byte[] { 0x0A };
		}
		if (c[0] == 0x1A && page == 0) {
			rndB = new byte[8];
			random.nextBytes(rndB);
			sent = des(Cipher.ENCRYPT_MODE, new byte[8], rndB);
			return concat((byte) 0xAF, sent);
		}
		if (c[0] == (byte) 0xAF && c.length == 17 && rndB != null) {
			byte[] ab = des(Cipher.DECRYPT_MODE, sent, Arrays.copyOfRange(c, 1, 17));
			if (Arrays.equals(Arrays.copyOfRange(ab, 8, 16), rotate(rndB))) {
				rndB = null;
				rndA = Arrays.copyOf(ab, 8);
				authenticated = true;
				return concat((byte) 0x00, des(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(c, 9, 17), rotate(Arrays.copyOf(ab, 8))));
			}
		}
		rndB = null;
		authenticated = false;
		throw new IOException("Transceive failed");
	}

	/** The reader's random (RndA) of the last authentication, as the tag decrypted it. */
	public byte[] readerRandom() {
		return rndA;
	}

	private static byte[] rotate(byte[] b) {
		byte[] r = Arrays.copyOfRange(b, 1, 9);
		r[7] = b[0];
		return r;
	}

	private static byte[] concat(byte b, byte[] d) {
		byte[] r = new byte[d.length + 1];
		r[0] = b;
		System.arraycopy(d, 0, r, 1, d.length);
		return r;
	}

	private byte[] des(int mode, byte[] iv, byte[] d) throws IOException {
		try {
			Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
			c.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
			return c.doFinal(d);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** MifareUltralight of a tag from {@link #tap}: commands go to the tag while connected; close() ends the authentication. */
	@Implements(MifareUltralight.class)
	public static class ShadowUltralight extends ShadowBasicTagTechnology {
		@RealObject
		private MifareUltralight tag;

		@Implementation
		protected byte[] transceive(byte[] data) throws IOException {
			if (!isConnected()) throw new IllegalStateException("Call connect() first!");
			return ON_READER.get(tag.getTag()).transceive(data);
		}

		@Implementation
		protected byte[] readPages(int page) throws IOException {
			// Android's MifareUltralight.readPages throws IndexOutOfBoundsException for a page
			// outside 0..255. This stub casts the page to a byte instead, so page 256 reads page
			// 00.
			return transceive(new byte[] { 0x30, (byte) page });
		}

		@Override
		@Implementation
		protected void close() {
			super.close();
			ON_READER.get(tag.getTag()).authenticated = false;
		}
	}
}
