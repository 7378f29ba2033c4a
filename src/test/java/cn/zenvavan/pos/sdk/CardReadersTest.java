/*
 * Checks the Weipos card readers against a stub device that each test connects anew and releases
 * after. Tracks swiped into the stub magnetic service are read back plain, encrypted under a PED
 * key, or as raw records. NFC tags are put into and taken out of the stub PICC field while
 * PiccManager detects them, reads and writes blocks, and sets the reader's clock.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.service.picc.IPiccCallback;
import cn.zenvavan.stub.CardServices;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.MagneticService;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {
	private static final String TRACK1 = "B6222021234567890123^ZHANG/SAN^2512101";
	private static final String TRACK2 = "6222021234567890123=25121010000000000";
	private static final String TRACK3 = "996222021234567890123=1561560000000000000003000000214000025121=000000000000";
	private final DeviceService device = new DeviceService();
	private Weipos weipos;
	private MagneticReader reader;
	private MagneticService swiper;

	@Before
	public void connect() {
		weipos = DeviceHost.connect(device);
		reader = weipos.openMagneticReader();
		swiper = (MagneticService) device.getService("service_magnetic");
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	@Test
	public void getCardDecodeDataGivesTrack2() {
		swiper.swipe(TRACK2);
		assertEquals(TRACK2, reader.getCardDecodeData());
	}

	@Test
	public void getCardDecodeThreeTrackDataGivesEachTrack() {
		swiper.swipe(TRACK1, TRACK2, TRACK3);
		// One string per track, in track order.
		assertArrayEquals(new String[] {TRACK1, TRACK2, TRACK3}, reader.getCardDecodeThreeTrackData());
	}

	@Test
	public void encryptedTracksAreUnderThePedsKey() throws Exception {
		byte[] key = HEX.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
		// The key is written directly as the magnetic-track key at index 1, the index
		// getEncrypt3TrackData is given below.
		assertTrue(weipos.openPed().writeKey(Ped.PED_EXPRESS, 0, Ped.PED_MAGNET_ENCRYPT, 1, Ped.Algthflag_DES, key, 0, null));
		swiper.swipe(null, TRACK2, null);
		String[] tracks = reader.getEncrypt3TrackData((byte) 1);
		// No track 1 was swiped, so its slot is null.
		assertNull(tracks[0]);
		// TRACK2 is 37 characters, so the plaintext is padded with three zero bytes to 40, a whole
		// number of 8-byte blocks.
		assertEquals(TRACK2 + "\0\0\0", new String(DES.autoDecrypt(key, HEX.hexToBytes(tracks[1])), "US-ASCII"));
	}

	@Test
	public void readCardOrgGivesTheTrackRecordsOnce() {
		swiper.swipe(null, "6222=2512", null);
		// One record: 2, then the length 9, then the nine characters of the track.
		assertArrayEquals(new byte[] {2, 9, '6', '2', '2', '2', '=', '2', '5', '1', '2'}, reader.readCardOrg());
		// The record is handed out once; a second read gives null.
		assertNull(reader.readCardOrg());
	}

	private CardServices.PiccService field() {
		return (CardServices.PiccService) device.getService("service_picc");
	}

	private static Tag tag(String uid) {
		return Tag.createMockTag(HEX.hexToBytes(uid), new int[] {1}, new Bundle[] {new Bundle()}, 0);
	}

	@Test
	public void detectionTellsOfTheTagInTheField() throws Exception {
		final List<Tag> tags = new ArrayList<Tag>();
		PiccManager picc = weipos.openPiccManager();
		picc.setPiccCallback(new IPiccCallback.Stub() {
			public void getTAG(Tag tag) {
				tags.add(tag);
			}
		});
		Tag first = tag("04A1B2C3"), second = tag("04D4E5F6");
		// Presented before detection starts, so detection reports a tag that is already in the
		// field.
		field().present(first);
		picc.startDetect();
		// Stopped before the second tag arrives, so that tag is not reported.
		picc.stopDetect();
		field().present(second);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(first), tags);
		// isCardExist follows the field even with detection stopped.
		assertTrue(picc.isCardExist());
		field().remove();
		assertFalse(picc.isCardExist());
	}

	@Test
	public void aBlockReadsBackWhatWasWritten() throws Exception {
		PiccManager picc = weipos.openPiccManager();
		byte[] data = HEX.hexToBytes("00112233445566778899AABBCCDDEEFF"), out = new byte[16];
		int[] len = new int[1];
		field().present(tag("04A1B2C3"));
		// 0 means the write succeeded.
		assertEquals(0, picc.NFCTagWriteBlock(4, data));
		assertArrayEquals(data, picc.NFCTagReadBlock(4, len));
		// The variant that fills the caller's buffer also sets the length, 16.
		assertEquals(0, picc.GetNFCTagReadBlock(4, out, len));
		assertArrayEquals(data, out);
		assertEquals(16, len[0]);
		field().remove();
		// With no tag in the field, the write fails with -1.
		assertEquals(-1, picc.NFCTagWriteBlock(4, data));
	}

	@Test
	public void setCurrentTimeMillisSetsTheReadersClock() {
		assertTrue(weipos.openPiccManager().setCurrentTimeMillis(1700000000000L));
		assertEquals(1700000000000L, field().clock);
	}
}
