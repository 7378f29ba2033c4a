/*
 * Checks MifareUltralightC against an UltralightCCard that Robolectric places behind
 * MifareUltralight through its shadow class, so tag calls reach the card object. Each test taps a
 * card, connects the returned tag and then authenticates before it reads or writes pages. The card
 * keeps the authentication state between calls on the same tag.
 */
package cn.zenvavan.nfc.mifare;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.nfc.tech.MifareUltralight;

import cn.zenvavan.nfc.cpu.HEX;
import cn.zenvavan.stub.card.UltralightCCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UltralightCCard.ShadowUltralight.class)
public class MifareUltralightCTest {
	private static final byte[] KEY = HEX.hexToBytes("49454D4B41455242214E4143554F5946"), UID = HEX.hexToBytes("04A1B2C3D4E5F6");

	/** Pages from 10 on are protected: reading them needs the 3-pass authentication; a wrong key is refused. (Each authentication waits 10 s.) */
	@Test
	public void authenticateThenReadAndWriteProtectedPages() throws Exception {
		UltralightCCard card = new UltralightCCard(UID, KEY, 0x10);
		MifareUltralight tag = card.tap();
		tag.connect();
		// Before authentication the info read is refused with an IOException.
		try {
			MifareUltralightC.getMifareUltralightInfo(tag);
			fail();
		} catch (IOException e) {
		}
		// A wrong key ends in an IOException, not a false return. Only a bad final answer from the
		// card gives false, as the second test shows.
		try {
			MifareUltralightC.doAuthenticationByKey(tag, HEX.hexToBytes("00112233445566778899AABBCCDDEEFF"));
			fail();
		} catch (IOException e) {
		}
		assertTrue(MifareUltralightC.doAuthenticationByKey(tag, KEY));
		// The reader random that the card received is not eight zero bytes, so the reader really
		// sent a random of its own.
		assertFalse(Arrays.equals(new byte[8], card.readerRandom()));
		MifareUltralightC.MifareUltralightInfo info = MifareUltralightC.getMifareUltralightInfo(tag);
		assertEquals("04A1B29FC3D4E5F6", HEX.bytesToHex(info.serialNumbe));
		assertEquals(0x10, info.authenticationFrom);
		// A2 writes four bytes to page 0x10, the first protected page, and the tag's ACK 0A comes
		// back as hex. The following read of page 0x10 returns data that begins with those bytes.
		assertEquals("0A", MifareUltralightC.doCmd(tag, "A210CAFEBABE"));
		assertTrue(MifareUltralightC.doCmd(tag, "3010").startsWith("CAFEBABE"));
	}

	/** A tag whose last answer is not the reader's random, rotated, under the key is refused. */
	@Test
	public void aWrongAnswerToTheReadersRandomIsRefused() throws Exception {
		MifareUltralight tag = new UltralightCCard(UID, KEY, 0x10) {
			@Override
			public byte[] transceive(byte[] c) throws IOException {
				byte[] r = super.transceive(c);
				// Flipping one bit of byte 8 in the card's reply to the AF step corrupts its final
				// answer, so the reader's comparison with its rotated random fails.
				if (c[0] == (byte) 0xAF) r[8] ^= 1;
				return r;
			}
		}.tap();
		tag.connect();
		assertFalse(MifareUltralightC.doAuthenticationByKey(tag, KEY));
	}
}
