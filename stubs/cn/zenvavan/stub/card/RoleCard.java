// Stand-in for a role card (CPU card) on an NFC reader: a DES key loaded under key id 1 and the DES ENCRYPT command.
package cn.zenvavan.stub.card;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import cn.zenvavan.util.data.HEX;

/**
 * 00 88 00 01 08 + 8 bytes: the block encrypted with the key, 9000. Another key id 6A88, another length 6700,
 * another command 6D00.
 */
public class RoleCard {
	private static final Map<Tag, RoleCard> ON_READER = new WeakHashMap<Tag, RoleCard>();
	private final byte[] key;

	/** The key as AAdpuDev.addDesEncryptKey loads it: 8 bytes (DES) or 16 (2-key 3DES). */
	public RoleCard(byte[] key) {
		this.key = key;
	}

	/** The card is held to the reader: a tag with this UID (hex) and the IsoDep the host talks to it through. */
	public IsoDep tap(String uid) {
		Tag tag = Tag.createMockTag(HEX.hexToBytes(uid), new int[] { 3 /* ISO_DEP */ }, new Bundle[] { new Bundle() }, 0);
		ON_READER.put(tag, this);
		return IsoDep.get(tag);
	}

	byte[] transceive(byte[] apdu) {
		if (apdu.length < 5 || apdu[0] != 0 || apdu[1] != (byte) 0x88 || apdu[2] != 0) return HEX.hexToBytes("6D00");
		if (apdu[3] != 1) return HEX.hexToBytes("6A88");
		if (apdu[4] != 8 || apdu.length != 13) return HEX.hexToBytes("6700");
		return HEX.hexToBytes(HEX.bytesToHex(des(key, Arrays.copyOfRange(apdu, 5, 13))) + "9000");
	}

	/** One block, ECB: DES with an 8-byte key, 3DES (K1 K2 K1) with a 16-byte one. The issuer checks answers with it. */
	public static byte[] des(byte[] key, byte[] block) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 8);
		System.arraycopy(key, key.length - 8, k, 8, 8);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return c.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** IsoDep of a card from {@link #tap}: transceive goes to the card once connect() was called, as on a device. */
	@Implements(IsoDep.class)
	public static class ShadowRoleCardIsoDep extends ShadowIsoDep {
		@RealObject
		private IsoDep isoDep;

		@Override
		@Implementation
		protected byte[] transceive(byte[] apdu) throws IOException {
			if (!isConnected()) throw new IllegalStateException("Call connect() first!");
			return ON_READER.get(isoDep.getTag()).transceive(apdu);
		}
	}
}
