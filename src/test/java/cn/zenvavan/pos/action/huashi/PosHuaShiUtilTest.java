/*
 * Runs PosHuaShiUtil jobs end to end. Each job builds a HuaShi request through WangPos, sends it
 * to AcquirerServer on a local port and reports through an OnActionResultListener or callback on
 * the main looper. Tests first download the master key and sign in, then check response codes and
 * the balances the server keeps for each card. Background tasks run inline, so idling the main
 * looper after a call delivers the result.
 */
package cn.zenvavan.pos.action.huashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;
import cn.zenvavan.pos.posImpl.WangPos;
import cn.zenvavan.stub.acquirer.AcquirerServer;

/** HuaShi jobs through PosHuaShiUtil and its tasks, WangPos (software keys) against the acquirer stand-in */
@RunWith(RobolectricTestRunner.class)
public class PosHuaShiUtilTest {
	/**
	 * MAG is a magnetic card and IC is a chip card used with IC_DATA. CODE is a payment code that
	 * has no PIN.
	 */
	private static final String MAG = "6227594325183289", IC = "6212345678901234", CODE = "284567890123456789";
	private static final String IC_DATA = "9F2608AA64CBF7901C34C49F270180,570F6212345678901234D29122010000005A0862123456789012345F340101";
	private final Context context = RuntimeEnvironment.getApplication();
	private AcquirerServer server;
	private WangPos pos;
	private HuaShi huaShi;

	@Before
	public void setUp() throws Exception {
		// AsyncTask work runs on the calling thread, so each job has finished its network part
		// before idle() delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the server pick a free port. The terminal entry holds the terminal number,
		// merchant number, the code given to downTMK and the main key. The three cards start at
		// 100000, 5000 and 3000.
		server = new AcquirerServer(0).terminal("77777770", "555555555555555", "86420017", "0123456789ABCDEFFEDCBA9876543210")
				.card(MAG, "123456", 100000).card(IC, "654321", 5000).card(CODE, null, 3000).start();
		pos = new WangPos(context, new PosConfig("Channel=HuaShi\nServer = 127.0.0.1:" + server.getPort()));
		huaShi = new HuaShi(pos);
		// Removes any stored master key so that every test starts without one, as the first test
		// asserts.
		pos.delMasterKey(context);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private TradingItem run(Consumer<OnActionResultListener> job) {
		// A one-element array lets the listener hand out its result. success and fail fill the
		// same slot, so callers tell them apart by isOK, and a null return means no callback came.
		final TradingItem[] got = new TradingItem[1];
		job.accept(new OnActionResultListener() {
			public void success(TradingItem t) {
				got[0] = t;
			}

			public void fail(TradingItem t) {
				got[0] = t;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	private RespCode reverse(boolean twice) {
		// The slot starts with a code of none, so a callback with null can be told apart from no
		// callback at all.
		final RespCode[] got = { new RespCode("none") };
		if (twice) {
			PosHuaShiUtil.chongzhengTwice(huaShi, c -> got[0] = c);
		} else {
			PosHuaShiUtil.chongzhengOnce(huaShi, c -> got[0] = c);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	private void signIn() {
		// The master key has to be downloaded before sign-in, because the work keys that sign-in
		// brings are decrypted under it.
		assertTrue(run(l -> PosHuaShiUtil.downTMK(huaShi, "86420017", l)).isOK);
		assertTrue(run(l -> PosHuaShiUtil.sign(huaShi, "010", l)).isOK);
	}

	/** magnetic card, encrypted by WangPos (PIN block under the PIK) */
	private Card card(String pin) {
		Card c = new Card();
		c.magneticCardData2 = MAG + "=17031010000001800000";
		c.pin = pin;
		return pos.encrypt(c);
	}

	private static void assertCode(String code, TradingItem r) {
		// On failure the message shows the whole response code. isOK has to be true exactly when
		// the code is 00.
		assertEquals(r.respCode.toString(), code, r.respCode.code);
		assertEquals("00".equals(code), r.isOK);
	}

	@Test
	public void mainKeyDownloadAndSignInInstallTheKeys() throws Exception {
		assertFalse(pos.isHasMasterKey(context));
		signIn();
		assertTrue(pos.isHasMasterKey(context));
		assertEquals("77777770", pos.getTerminalNo());
		assertEquals("555555555555555", pos.getMerchantNo());
		assertTrue(pos.isHasMak());
	}

	@Test
	public void balanceOfMagneticAndIcCard() {
		signIn();
		TradingItem r = run(l -> PosHuaShiUtil.searchBalance(card("123456"), huaShi, l));
		assertCode("00", r);
		// The last twelve digits hold MAG's 100000 balance, and the IC reply below holds 5000.
		assertEquals("1002156C000000100000", r.result.get("AdditionalAmounts"));
		assertEquals(MAG, r.result.get("PrimaryAccountNumber"));
		r = run(l -> PosHuaShiUtil.searchBalanceByIC(pos, huaShi, IC_DATA, "654321", l));
		assertCode("00", r);
		assertEquals("1002156C000000005000", r.result.get("AdditionalAmounts"));
	}

	@Test
	public void purchaseVoidAndRefundMoveTheBalance() {
		signIn();
		TradingItem buy = run(l -> PosHuaShiUtil.consume(card("123456"), huaShi, "2500", l));
		assertCode("00", buy);
		assertEquals("000000002500", buy.result.get("AmounOfTransactions"));
		// 100000 − 2500 = 97500. The void takes the purchase reply in buy.down and brings the
		// balance back to 100000.
		assertEquals(97500, server.balance(MAG));
		assertCode("00", run(l -> PosHuaShiUtil.chexiao(card("123456"), huaShi, buy.down, l)));
		assertEquals(100000, server.balance(MAG));

		TradingItem buy2 = run(l -> PosHuaShiUtil.consume(card("123456"), huaShi, "1000", l));
		assertCode("00", run(l -> PosHuaShiUtil.refund(buy2.result.get("RetrievalReferenceNumber"), "400", huaShi, l)));
		// The refund is found by the purchase's retrieval reference number and is partial: 100000
		// − 1000 + 400 = 99400.
		assertEquals(99400, server.balance(MAG));
	}

	@Test
	public void codePayResultQueryAndScanPay() {
		signIn();
		TradingItem r = run(l -> PosHuaShiUtil.doXiaoFeiByZhiFuBaoOrWeiXinCode(CODE, "1200", huaShi, l));
		assertCode("00", r);
		// 3000 − 1200 = 1800.
		assertEquals(1800, server.balance(CODE));
		String order = r.result.get("RetrievalReferenceNumber");
		TradingItem q = run(l -> PosHuaShiUtil.checkResultOnce("1200", order, huaShi, l));
		assertCode("00", q);
		assertTrue(q.isSuccess);

		TradingItem scan = run(l -> PosHuaShiUtil.doXiaoFeiByScanCode("800", 1, huaShi, l));
		assertCode("00", scan);
		assertNotNull(scan.result.get("QrCode"));
		q = run(l -> PosHuaShiUtil.checkResultOnce("800", scan.result.get("RetrievalReferenceNumber"), huaShi, l));
		// Until someone pays the QR code, the query answers 09 and isSuccess stays false. After
		// payScanned pays it with CODE, the query answers 00 and CODE drops from 1800 to 1000.
		assertCode("09", q);
		assertFalse(q.isSuccess);
		assertEquals("00", server.payScanned(scan.result.get("QrCode"), CODE));
		q = run(l -> PosHuaShiUtil.checkResultOnce("800", scan.result.get("RetrievalReferenceNumber"), huaShi, l));
		assertCode("00", q);
		assertTrue(q.isSuccess);
		assertEquals(1000, server.balance(CODE));
	}

	@Test
	public void preAuthRevocationCompletionAndCompletionRevocation() {
		signIn();
		TradingItem auth = run(l -> PosHuaShiUtil.preAuth(card("123456"), "3000", huaShi, l));
		assertCode("00", auth);
		HashMap<String, String> a = auth.result;
		// Revocation needs the authorization code, batch number, trace number and date from the
		// authorization reply. It also needs 1703, the four digits after the equals sign in the
		// card's track data.
		assertCode("00", run(l -> PosHuaShiUtil.preAuthCancel(huaShi, "3000", a.get("AuthorizationIdentificationResponseCode"),
				card("123456"), a.get("BatchNumber"), a.get("SystemTraceAuditNumber"), a.get("LocalDateOfTransaction"), "1703", l)));
		assertEquals(100000, server.balance(MAG));

		HashMap<String, String> b = run(l -> PosHuaShiUtil.preAuth(card("123456"), "3000", huaShi, l)).result;
		TradingItem fin = run(l -> PosHuaShiUtil.preAuthFinish(huaShi, "2800", "1703", b.get("AuthorizationIdentificationResponseCode"),
				card("123456"), b.get("BatchNumber"), b.get("SystemTraceAuditNumber"), b.get("LocalDateOfTransaction"), l));
		assertCode("00", fin);
		// Completion charges 2800 rather than the 3000 authorized: 100000 − 2800 = 97200. Revoking
		// the completion restores 100000.
		assertEquals(97200, server.balance(MAG));
		assertCode("00", run(l -> PosHuaShiUtil.preAuthFinishCancel(huaShi, b.get("AuthorizationIdentificationResponseCode"),
				fin.result.get("RetrievalReferenceNumber"), "2800", card("123456"), fin.result.get("BatchNumber"),
				fin.result.get("SystemTraceAuditNumber"), fin.result.get("LocalDateOfTransaction"), "1703", l)));
		assertEquals(100000, server.balance(MAG));
	}

	/** the purchase reaches the host but its reply is lost: the saved request is reversed */
	@Test
	public void reversalOnceAndTwice() {
		signIn();
		// The server processes the next request but drops its reply. The card is charged, the
		// terminal sees a failure, and the request stays saved for reversal.
		server.dropReplies(1);
		TradingItem lost = run(l -> PosHuaShiUtil.consume(card("123456"), huaShi, "5000", l));
		assertFalse(lost.isOK);
		assertEquals(PayException.class.getName(), lost.respCode.text); // no message: not "null"
		assertEquals(95000, server.balance(MAG));
		// One reversal returns 00 and restores the 5000. A second call finds nothing saved and
		// passes null to its callback.
		assertEquals("00", reverse(false).code);
		assertEquals(100000, server.balance(MAG));
		assertNull(reverse(false));

		// chongzhengTwice retries after the first reversal's reply is lost. The balance ends at
		// 100000, not 100700, so two reversals of one purchase credit it only once.
		server.dropReplies(2); // the purchase's reply and the first reversal's
		assertFalse(run(l -> PosHuaShiUtil.consume(card("123456"), huaShi, "700", l)).isOK);
		assertEquals("00", reverse(true).code);
		assertEquals(100000, server.balance(MAG));
	}

	@Test
	public void signOutEndsTheSession() {
		signIn();
		assertCode("00", run(l -> PosHuaShiUtil.signOut(huaShi, "010", l)));
		// After sign-out, the next request is answered with A0.
		assertCode("A0", run(l -> PosHuaShiUtil.searchBalance(card("123456"), huaShi, l)));
	}

	@Test
	public void wrongPinAndVoidOfUnknownOriginalAreDeclined() {
		signIn();
		assertCode("55", run(l -> PosHuaShiUtil.consume(card("111111"), huaShi, "100", l)));
		assertEquals(100000, server.balance(MAG));
		TradingItem balance = run(l -> PosHuaShiUtil.searchBalance(card("123456"), huaShi, l));
		// Voiding the reply to a balance inquiry, which moved no money, gets 25.
		assertCode("25", run(l -> PosHuaShiUtil.chexiao(card("123456"), huaShi, balance.down, l)));
	}

	@Test
	public void macMismatchIsRejected() throws Exception {
		signIn();
		HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
		keys.put("MAK", new byte[20]);
		// A MAK other than the one sign-in installed makes the host's MAC check fail. The host
		// answers A0 and does not debit the card.
		pos.setWorkKey(keys);
		assertCode("A0", run(l -> PosHuaShiUtil.consume(card(null), huaShi, "100", l)));
		assertEquals(100000, server.balance(MAG));
	}

	/** data that is not whole DES blocks does not come back as if it were decrypted */
	@Test
	public void aFailedDecryptionThrows() {
		try {
			pos.decrypt(new byte[5], "MAK");
			fail();
		} catch (PayException expected) {
		}
	}

	@Test
	public void noNetworkGivesThePayExceptionText() throws Exception {
		signIn();
		server.close();
		TradingItem r = run(l -> PosHuaShiUtil.searchBalance(card("123456"), huaShi, l));
		// A closed server gives code FF, with the text that PayException carries for network
		// failures.
		assertCode("FF", r);
		assertEquals("网络异常,请确保网络正常!", r.respCode.text);
	}
}
