/*
 * Runs the HuaShi channel through WangPos3, with a stub device standing in for the terminal's PED
 * and an in-process acquirer server on the network side. Each test starts with the main key
 * deleted and downloaded again, so the key is in the PED. Sign-in precedes purchases, and a
 * purchase takes the PIN block the PED makes from its own dialog. Two helpers build a card
 * carrying that block and work keys in the form the acquirer sends them.
 */
package cn.zenvavan.pos.posImpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;
import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.PedService;
import cn.zenvavan.stub.acquirer.AcquirerServer;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

/** WangPos3: keys in the PED, MAC and DES by the PED, the PIN from the PED's dialog; HuaShi against the acquirer stand-in */
@RunWith(RobolectricTestRunner.class)
public class WangPos3Test {
	private static final String MAG = "6227594325183289", TMK = "0123456789ABCDEFFEDCBA9876543210";
	private final Context context = RuntimeEnvironment.getApplication();
	private final DeviceService device = new DeviceService();
	private AcquirerServer server;
	private Weipos weipos;
	private WangPos3 pos;
	private HuaShi huaShi;

	@Before
	public void setUp() throws Exception {
		// One terminal, bound to the id that the download below asks for, under TMK; one card with
		// PIN 123456 and balance 100000.
		server = new AcquirerServer(0).terminal("77777770", "555555555555555", "86420017", TMK).card(MAG, "123456", 100000).start();
		weipos = DeviceHost.connect(device);
		pos = new WangPos3(context, new PosConfig("Channel=HuaShi\nServer = 127.0.0.1:" + server.getPort()));
		huaShi = new HuaShi(pos);
		// Removes any main key first, so the download below is what puts one in the PED.
		pos.delMasterKey(context);
		assertTrue(huaShi.doTMKDownload("86420017", null).isOK);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		DeviceHost.release();
	}

	/** the customer keys in the PIN on the PED's dialog; the app gets the PIN block through the event callback */
	private Card card(String pin) throws Exception {
		final byte[][] block = new byte[1][];
		// Set before getPin opens the dialog, so the finished block is caught in the one-slot
		// array.
		weipos.openPed().setEventCallback(new Ped.EventCallback() {
			public void onEvent(int event, int retCode) { }
			public void onInputPwdFinished(byte[] pinblk) { block[0] = pinblk; }
		});
		Card c = new Card();
		c.magneticCardData2 = MAG + "=17031010000001800000";
		// encrypt returns the card to use from here on, and its track is then handed to getPin for
		// the dialog.
		c = pos.encrypt(c);
		pos.getPin(c.magneticCardData2);
		((PedService) device.getService("service_ped")).enterPin(pin);
		shadowOf(Looper.getMainLooper()).idle();
		c.pin = HEX.bytesToHex(block[0]);
		return c;
	}

	@Test
	public void signInAndPurchaseWithThePedKeys() throws Exception {
		assertTrue(pos.isHasMasterKey(context));
		assertEquals("77777770", pos.getTerminalNo());
		assertTrue(huaShi.doQianDao("010").isOK);
		// 2500 taken from 100000 leaves 97500.
		TradingItem r = huaShi.doXiaoFei(card("123456"), "2500");
		assertTrue(r.respCode.toString(), r.isOK);
		assertEquals(97500, server.balance(MAG));
		// A wrong PIN is declined with code 55.
		assertEquals("55", huaShi.doXiaoFei(card("111111"), "100").respCode.code);
	}

	/** work keys come encrypted under the main key with check values; encrypt/decrypt use the MAK */
	@Test
	public void workKeysAreWrittenUnderTheMainKey() throws Exception {
		byte[] tmk = HEX.hexToBytes(TMK), mak = HEX.hexToBytes("0102030405060708"), data = HEX.hexToBytes("00112233445566778899AABBCCDDEEFF");
		try {
			pos.decrypt(data, "MAK"); // no work keys in the PED yet
			fail();
		} catch (PayException expected) {
		}
		HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
		keys.put("PIK", work(tmk, HEX.hexToBytes("11111111111111112222222222222222"), false));
		keys.put("MAK", work(tmk, mak, false));
		pos.setWorkKey(keys);
		byte[] e = pos.encrypt(data, "MAK");
		// Only the first block is compared with plain DES of the first 8 bytes under the MAK;
		// decrypt must return all 16 bytes.
		assertArrayEquals(DES.encrypt(mak, Arrays.copyOf(data, 8)), Arrays.copyOf(e, 8));
		assertArrayEquals(data, pos.decrypt(e, "MAK"));

		// The same MAK with one bit of its check value flipped: the PED refuses it and setWorkKey
		// throws.
		keys.put("MAK", work(tmk, mak, true));
		try {
			pos.setWorkKey(keys);
			fail();
		} catch (PayException expected) {
			assertEquals("设置工作密钥失败", expected.getMessage());
		}
	}

	/** as the acquirer sends it: ciphertext (an 8-byte key followed by 8 zero bytes) and a 4-byte check value */
	private static byte[] work(byte[] tmk, byte[] key, boolean badCheck) throws Exception {
		// copyOf pads to 20 bytes. Bytes 16 to 19 then get the first four bytes of the key
		// encrypting a zero block.
		byte[] c = Arrays.copyOf(DES.autoEncrypt(tmk, key), 20);
		System.arraycopy(DES.autoEncrypt(key, new byte[8]), 0, c, 16, 4);
		c[19] ^= badCheck ? 1 : 0;
		return c;
	}

	/** the main key goes into the PED, not into the log */
	@Test
	public void theMainKeyIsNotLogged() {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			// A second download, after the one in setUp, this time with stdout captured.
			assertTrue(huaShi.doTMKDownload("86420017", null).isOK);
		} finally {
			// Restored in finally so a failed download does not leave stdout redirected for later
			// tests.
			System.setOut(out);
		}
		assertFalse(log.toString(), log.toString().contains(TMK));
	}

	@Test
	public void noNetworkIsReportedByTheChannel() throws Exception {
		// With the server closed the connection fails, and the channel reports it in the response
		// text instead of throwing.
		server.close();
		TradingItem r = huaShi.doQianDao("010");
		assertFalse(r.isOK);
		assertEquals("网络异常,请确保网络正常!", r.respCode.text);
	}
}
