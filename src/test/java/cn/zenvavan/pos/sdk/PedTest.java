/*
 * Checks the Weipos Ped against the stub PED service. Setup writes a main key to slot 2; tests
 * then add work keys encrypted under it with a check value, and use them for MACs, DES and PIN
 * blocks. The event callback records every event and finished PIN as text in heard, which is read
 * only after the main looper has run. Dialog tests drive the stub keypad, and the rest cover
 * erase, random bytes and the key-value store.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.pay.Util;
import cn.zenvavan.service.ped.PwdDlgConfig;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.PedService;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

@RunWith(RobolectricTestRunner.class)
public class PedTest {
	private static final byte[] TMK = HEX.hexToBytes("074DAE9E0F3C5A5A1F2E3D4C5B6A7988");
	private static final String CARD = "6222021234567890123";
	private final DeviceService device = new DeviceService();
	/** What the event callback heard, in order. */
	private final List<String> heard = new ArrayList<String>();
	private Ped ped;
	private PedService pad;

	@Before
	public void connect() {
		ped = DeviceHost.connect(device).openPed();
		pad = (PedService) device.getService("service_ped");
		ped.setEventCallback(new Ped.EventCallback() {
			public void onEvent(int event, int retCode) {
				heard.add(event + " " + retCode);
			}

			public void onInputPwdFinished(byte[] pinblk) {
				heard.add("pin " + HEX.bytesToHex(pinblk));
			}
		});
		// Main key in slot 2; every writeUnderTmk below names this slot.
		assertTrue(ped.writeKey(Ped.PED_EXPRESS, 0, Ped.PED_TMK, 2, Ped.Algthflag_DES, TMK, 0, null));
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	private List<String> heard() {
		// The callbacks arrive through the main looper, so it is run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	/** Writes key as the acquirer sends it: encrypted under the main key, with its check value. */
	private boolean writeUnderTmk(int type, int idx, byte[] key) throws Exception {
		// The check value is the first four bytes of the key encrypting a zero block.
		byte[] check = Arrays.copyOf(DES.autoEncrypt(key, new byte[8]), 4);
		return ped.writeKey(Ped.PED_TMK, 2, type, idx, Ped.Algthflag_DES, DES.autoEncrypt(TMK, key), 1, check);
	}

	@Test
	public void getMacGivesTheUnionPayMacOfTheMacKey() throws Exception {
		byte[] mak = HEX.hexToBytes("7D76FC9EABF976007D76FC9EABF97600"), data = "0200302004C020C09811 amount 000000000100".getBytes();
		assertTrue(writeUnderTmk(Ped.PED_TAK, 4, mak));
		// The MAC key's two halves are equal, so double-length DES with it equals single DES with
		// the first 8 bytes, which is what Util.yinlianMac is given.
		assertArrayEquals(Util.yinlianMac(data, Arrays.copyOf(mak, 8)), ped.getMac((byte) 4, data, 101));
	}

	@Test
	public void calcDesEncryptsAndDecryptsWithTheDataKey() throws Exception {
		byte[] tdk = HEX.hexToBytes("3131313131313131"), data = "track 2 block 01".getBytes();
		assertTrue(writeUnderTmk(Ped.PED_TDK, 7, tdk));
		// 16 bytes, two blocks, encrypted with the data key at index 7.
		byte[] enc = ped.calcDES((byte) 7, data, Ped.DES_MODE_ENCRYPT);
		assertArrayEquals(DES.encrypt(tdk, data), enc);
		assertArrayEquals(data, ped.calcDES((byte) 7, enc, Ped.DES_MODE_DECRYPT));
	}

	@Test
	public void eraseRemovesTheKeys() {
		assertTrue(ped.erase());
		// After erase no key is left at index 2, so DES there gives null, and a write under the
		// erased main key fails.
		assertNull(ped.calcDES((byte) 2, new byte[8], Ped.DES_MODE_ENCRYPT));
		assertFalse(ped.writeKey(Ped.PED_TMK, 2, Ped.PED_TPK, 3, Ped.Algthflag_DES, new byte[8], 0, null));
	}

	@Test
	public void getRandomGivesFreshBytes() {
		assertEquals(16, ped.getRandom(16).length);
		assertFalse(Arrays.equals(ped.getRandom(16), ped.getRandom(16)));
	}

	@Test
	public void theEnteredPinComesAsAnIso0BlockUnderThePinKey() throws Exception {
		byte[] tpk = HEX.hexToBytes("2B7E151628AED2A6");
		assertTrue(writeUnderTmk(Ped.PED_TPK, 3, tpk));
		// Allowed lengths are 0 or 6, so the four-digit entry below gets no answer and the dialog
		// waits for the six-digit one.
		ped.showTPPwdDialog("请输入密码", 3, "0,6", CARD, Ped.MODE_ISO9564_0, 30000L);
		assertEquals("请输入密码", pad.dialogTitle);
		pad.enterPin("1234");
		pad.enterPin("123456");
		assertEquals(1, heard().size());
		// 06123456FFFFFFFF xor 0000123456789012 (the 12 digits before the check digit)
		assertEquals("06122662A9876FED", HEX.bytesToHex(DES.decrypt(tpk, HEX.hexToBytes(heard.get(0).substring(4)))));
		// The finished entry closed the dialog, which clears its title.
		assertNull(pad.dialogTitle);
	}

	@Test
	public void cancelAndTimeoutEndTheDialog() {
		ped.showTPPwdDialog("请输入密码", 3, "6", CARD, Ped.MODE_ISO9564_0, 30000L);
		// Cancel ends the first dialog, heard as "2 -7".
		pad.cancel();
		ped.showTPPwdDialog("请输入密码", 3, "6", CARD, Ped.MODE_ISO9564_0, 1000L);
		// The second dialog's 1000 ms timeout runs out, heard as "2 -8".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("2 -7", "2 -8"), heard());
	}

	@Test
	public void anEmptyPinNeedsBypass() throws Exception {
		ped.showTPPwdDialog("请输入密码", 3, "6", CARD, Ped.MODE_ISO9564_0, 30000L);
		// Only length 6 is allowed and there is no bypass, so the empty entry is refused as "2
		// -6".
		pad.enterPin("");
		ped.setSupportbypass((byte) 1);
		ped.showTPPwdDialog("请输入密码", 3, "6", CARD, Ped.MODE_ISO9564_0, 30000L);
		// With bypass set, the empty entry is accepted and arrives as an empty PIN block.
		pad.enterPin("");
		assertEquals(Arrays.asList("2 -6", "pin "), heard());
	}

	@Test
	public void theCustomDialogAndItsTexts() throws Exception {
		// The custom dialog is accepted at OTA version code 54; the next test shows 53 throwing.
		ShadowSystemProperties.override("ro.ota.versionCode", "54");
		PwdDlgConfig config = new PwdDlgConfig();
		config.allBtnIds = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		config.titleOk = "确定";
		config.titleCancel = "取消";
		config.btnOkId = 13;
		config.btnCancelId = 14;
		ped.showCustomPwdDialog(config);
		ped.setPwdDialogText(13, "确认");
		// The stub received the dialog config tagged with this app's package name.
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), pad.customDialog.pkgName);
		assertEquals("确认", pad.texts.get(13));
	}

	@Test(expected = RuntimeException.class)
	public void theCustomDialogNeedsOta54() throws Exception {
		ShadowSystemProperties.override("ro.ota.versionCode", "53");
		ped.showCustomPwdDialog(new PwdDlgConfig());
	}

	@Test
	public void theStoreKeepsBytesAndStrings() {
		assertTrue(ped.setBytesValue("k", new byte[] {1, 2}));
		assertTrue(ped.setStringValue("s", "v"));
		assertArrayEquals(new byte[] {1, 2}, ped.getBytesValue("k"));
		assertEquals("v", ped.getStringValue("s"));
		// Bytes and strings are kept apart: "s" holds a string, so reading it as bytes gives null.
		assertNull(ped.getBytesValue("s"));
		assertTrue(ped.removeValue("s"));
		// Removing a key that is no longer there returns false.
		assertFalse(ped.removeValue("s"));
		assertNull(ped.getStringValue("s"));
	}
}
