package cn.zenvavan.pos.action.yitong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.tech.IsoDep;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.zenvavan.nfc.cpu.CpuCardException;
import cn.zenvavan.nfc.cpu.CpuCardLog;
import cn.zenvavan.nfc.cpu.YiTongManagerCard;
import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;
import cn.zenvavan.pos.posImpl.YiTongPos;
import cn.zenvavan.stub.acquirer.AcquirerServer;
import cn.zenvavan.stub.card.BankCard;
import cn.zenvavan.stub.card.ManagementCard;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

/** YiTong jobs through YiTongUtil and its tasks, YiTongPos against the acquirer and management card stand-ins */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BankCard.ShadowCardIsoDep.class)
public class YiTongUtilTest {
	private static final String TERM = "01001794", MERCH = "870451007800026", CARD_ID = "8600000000001234";
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210", CARD_KEY = "404142434445464748494A4B4C4D4E4F";
	/**
	 * TRACK is the magnetic card's number with its data after '='. IC is the chip card's PAN,
	 * which IC_DATA carries.
	 */
	private static final String MAG = "4563511100123858709", TRACK = MAG + "=20045200000045600", IC = "6212345678901234";
	private static final String IC_DATA = "9F2608AA64CBF7901C34C49F270180,570F6212345678901234D29122010000005A0862123456789012345F340101";
	private AcquirerServer server;
	private YiTongPos pos;
	private YiTong yiTong;
	private IsoDep card;
	/**
	 * Kept so tearDown can restore stdout after a test captures it.
	 */
	private final PrintStream stdout = System.out;

	@Before
	public void setUp() throws Exception {
		// Every AsyncTask now runs on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the server pick a free port, which getPort reads back for the PosConfig. The
		// server knows the management card's key, the terminal bound to that card and to TMK, and
		// two cards, each with a PIN and a balance.
		server = new AcquirerServer(0, "YiTong").managerCard(CARD_ID, CARD_KEY).terminal(TERM, MERCH, CARD_ID, TMK)
				.card(MAG, "000000", 100000).card(IC, "654321", 5000).start();
		pos = new YiTongPos(RuntimeEnvironment.getApplication(), new PosConfig("Channel=YiTong\nServer = 127.0.0.1:" + server.getPort()));
		// Cleared so that a key installed by an earlier test is not seen by this one.
		pos.setParam("MainKey", ""); // YiTongPos keeps its parameters in a static map
		yiTong = new YiTong(pos);
		// This card holds CARD_KEY, the key the server knows for it, with PIN 123456.
		card = tap(new ManagementCard(CARD_ID, "123456", CARD_KEY));
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		System.setOut(stdout);
	}

	private static IsoDep tap(ManagementCard c) throws Exception {
		IsoDep d = c.tap("04A1B2C3D4E5F6");
		d.connect();
		return d;
	}

	/**
	 * Answers both listener interfaces, so one object serves every YiTongUtil job. success and
	 * fail alike keep the item, and tests tell them apart by its response code.
	 */
	private static class Got implements OnActionResultListener, AsyncTaskPos.OnActionResultListener {
		TradingItem t;

		public void success(TradingItem t) {
			this.t = t;
		}

		public void fail(TradingItem t) {
			this.t = t;
		}
	}

	private static TradingItem run(Consumer<Got> job) {
		Got got = new Got();
		job.accept(got);
		// Delivers the result posted to the main thread. If the job never called back, run returns
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		return got.t;
	}

	private static void assertCode(String code, TradingItem r) {
		assertEquals(r.respCode.toString(), code, r.respCode.code);
		// isOK must agree with the code: true for 00 and false for anything else.
		assertEquals("00".equals(code), r.isOK);
	}

	private void signIn() {
		assertCode("00", run(l -> YiTongUtil.downTMKByNFC(yiTong, card, "123456", TERM, MERCH, l)));
		assertCode("00", run(l -> YiTongUtil.sign(yiTong, CARD_ID, l)));
	}

	@Test
	public void mainKeyByManagementCardThenSignInAndBalance() {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Read once before sign-in. The check below covers what was printed and what the card log
		// holds afterwards.
		CpuCardLog.getIns().getLog();
		signIn();
		assertFalse((printed + CpuCardLog.getIns().getLog()).contains(TMK)); // the main key is neither printed nor logged
		assertTrue(pos.isHasMasterKey());
		assertEquals(TERM, pos.getTerminalNo());
		assertEquals(MERCH, pos.getMerchantNo());
		TradingItem r = run(l -> YiTongUtil.searchBalanceByMC(yiTong, TRACK, "000000", pos, l));
		assertCode("00", r);
		// The last twelve digits, 000000100000, are the magnetic card's balance.
		assertEquals("1002156C000000100000", r.result.get("AdditionalAmounts"));
	}

	/** a card with another key gives a main key whose check value does not match: not installed */
	@Test
	public void mainKeyByCardIdIsInstalledWithTheManagementCard() throws Exception {
		// Fetches the main key for the card id from the server without touching a card; installing
		// it takes setupTMK with a management card.
		assertCode("00", run(l -> YiTongUtil.downTMKByCardId(yiTong, CARD_ID, TERM, MERCH, l)));
		IsoDep other = tap(new ManagementCard(CARD_ID, "123456", TMK));
		// This card's key is TMK, not CARD_KEY, so it decodes a different key whose check value
		// fails. The result is FF, with nothing installed.
		assertCode("FF", YiTongUtil.setupTMK(yiTong, other, "123456"));
		assertFalse(pos.isHasMasterKey());
		assertCode("00", YiTongUtil.setupTMK(yiTong, card, "123456"));
		assertCode("00", run(l -> YiTongUtil.sign(yiTong, CARD_ID, l)));
		// The result ends in 000000005000, the IC card's balance.
		TradingItem r = run(l -> YiTongUtil.searchBalanceByIC(pos, yiTong, IC_DATA, "654321", l));
		assertCode("00", r);
		assertEquals("1002156C000000005000", r.result.get("AdditionalAmounts"));
	}

	/** the main key under the card key, with its check value, on a management card of another key */
	@Test
	public void mainKeyDecodedByAnotherCardFailsItsCheckValue() throws Exception {
		// 40 hex characters: TMK encrypted under CARD_KEY, then the first 4 bytes of TMK
		// encrypting a zero block as its check value.
		String tmk = HEX.bytesToHex(DES.autoEncrypt(HEX.hexToBytes(CARD_KEY), HEX.hexToBytes(TMK)))
				+ HEX.bytesToHex(DES.autoEncrypt(HEX.hexToBytes(TMK), new byte[8])).substring(0, 8);
		try {
			// Decoded with TMK as the card key, the result is not TMK, its check value differs,
			// and decodeTMK throws.
			YiTongManagerCard.decodeTMK(tap(new ManagementCard(CARD_ID, "123456", TMK)), "123456", tmk);
			fail();
		} catch (CpuCardException e) {
		}
	}

	@Test
	public void purchaseAndVoidByMagneticAndIcCard() {
		signIn();
		// 2500 taken from 100000 leaves 97500.
		TradingItem buy = run(l -> YiTongUtil.consumeByMC(pos, yiTong, TRACK, "000000", "2500", l));
		assertCode("00", buy);
		assertEquals(97500, server.balance(MAG));
		// buy.down, the purchase as the host answered it, names the transaction to void, and the
		// balance returns to 100000.
		assertCode("00", run(l -> YiTongUtil.cheXiaoByMC(TRACK, "000000", pos, yiTong, buy.down, l)));
		assertEquals(100000, server.balance(MAG));

		// 1000 taken from 5000 leaves 4000, and the void below restores 5000.
		TradingItem buy2 = run(l -> YiTongUtil.consumeByIC(pos, yiTong, IC_DATA, "654321", "1000", l));
		assertCode("00", buy2);
		assertEquals(4000, server.balance(IC));
		assertCode("00", run(l -> YiTongUtil.cheXiaoByIC(pos, yiTong, IC_DATA, "654321", buy2.down, l)));
		assertEquals(5000, server.balance(IC));
	}

	/** an IC card without track 2 equivalent data (57): the PIN block is made with the PAN (5A) */
	@Test
	public void icCardWithoutTrack2() {
		signIn();
		assertCode("00", run(l -> YiTongUtil.consumeByIC(pos, yiTong, "9F2608AA64CBF7901C34C49F270180,5A0862123456789012345F340101", "654321", "1000", l)));
		assertEquals(4000, server.balance(IC));
	}

	/** without its key the PIN block, the track or the data is not passed on in the clear */
	@Test
	public void aMissingKeyFailsTheEncryption() throws Exception {
		Card c = new Card();
		c.pin = "000000";
		c.magneticCardData2 = TRACK;
		// An empty key map: neither PIK nor ADK.
		pos.setWorkKey(new HashMap<String, byte[]>());
		try {
			pos.encrypt(c);
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			// decrypt reports a missing key as PayException, not IllegalStateException.
			pos.decrypt(new byte[8], "ADK");
			fail();
		} catch (PayException expected) {
		}
		pos.setParam("MainKey", TMK);
		HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
		keys.put("PIK", new byte[16]);
		pos.setWorkKey(keys); // no ADK for the track
		try {
			pos.encrypt(c);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	/** after sign-out the host has no MAC key: a MACed request gets A0 */
	@Test
	public void signOutThenRequestsFailTheMacCheck() {
		signIn();
		assertCode("00", run(l -> YiTongUtil.signOut(yiTong, "010", l)));
		assertCode("A0", run(l -> YiTongUtil.searchBalanceByMC(yiTong, TRACK, "000000", pos, l)));
	}

	@Test
	public void wrongManagementCardPinDownloadsNoKey() {
		TradingItem r = run(l -> YiTongUtil.downTMKByNFC(yiTong, card, "111111", TERM, MERCH, l));
		assertCode("FF", r);
		// The card's status word for the refused PIN becomes the response text.
		assertEquals("SW:63C2 != 9000", r.respCode.text);
		assertFalse(pos.isHasMasterKey());
	}
}
