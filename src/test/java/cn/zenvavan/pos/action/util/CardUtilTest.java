/*
 * Feeds card swipes into the stub magnetic service while the app's background reader task runs,
 * then idles the main looper so the task's callback writes into a shared one-slot array. Both
 * CardUtil and the huashi PosUtil are driven this way. The remaining tests call the static helpers
 * directly: track 2 checks, chip-card refusal, fen-to-yuan formatting, and rebuilding EMV field 55
 * from TLV data.
 */
package cn.zenvavan.pos.action.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zenvavan.pos.action.AsyncTaskGetBankCardInfo;
import cn.zenvavan.pos.action.huashi.PosUtil;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.MagneticService;

@RunWith(RobolectricTestRunner.class)
public class CardUtilTest {
	private static final String TRACK2 = "6226280000002022=30920171101147230";
	private final DeviceService device = new DeviceService();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * A one-element array lets the anonymous listeners write the result. poll clears it first and
	 * stops as soon as it holds anything, whether a track or a "fail ..." text.
	 */
	private final String[] got = new String[1];
	private MagneticService reader;

	@Before
	public void setUp() {
		DeviceHost.connect(device);
		reader = (MagneticService) device.getService("service_magnetic");
	}

	@After
	public void tearDown() {
		DeviceHost.release();
	}

	/** the card is held to the reader (swiped again and again) until the task reports; finish, if given, is called meanwhile */
	private String poll(String track2, Runnable finish) throws InterruptedException {
		got[0] = null;
		// At most 100 rounds of 100 ms, so about ten seconds, before poll gives up and returns
		// null.
		for (int i = 0; i < 100 && got[0] == null; i++) {
			reader.swipe(track2);
			if (finish != null)
				finish.run();
			Thread.sleep(100);
			// Delivers what the task has posted to the main looper; the listener is only reached
			// when the looper runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return got[0];
	}

	private final AsyncTaskGetBankCardInfo.OnGetCardNo listener = new AsyncTaskGetBankCardInfo.OnGetCardNo() {
		public void onSuccess(String cardNo) { got[0] = cardNo; }
		public void onFail(String err) { got[0] = "fail " + err; }
	};

	@Test
	public void swipingCardGivesTheTrack2() throws Exception {
		CardUtil.swipingCard(activity, listener);
		assertEquals(TRACK2, poll(TRACK2, null));
		PosUtil.swipingCard(activity, new cn.zenvavan.pos.action.huashi.AsyncTaskGetBankCardInfo.OnGetCardNo() {
			public void onSuccess(String trackInfo) { got[0] = trackInfo; }
			public void onFail(String errMsg) { got[0] = "fail " + errMsg; }
		});
		assertEquals(TRACK2, poll(TRACK2, null));
	}

	/** data that is no bank card's track 2 is passed over until the app gives up */
	@Test
	public void finishEndsTheSwipeAsTimedOut() throws Exception {
		// swipingCard returns its task so the test can end it. poll calls finish every round, and
		// the invalid track keeps the task from succeeding first.
		AsyncTaskGetBankCardInfo task = CardUtil.swipingCard(activity, listener);
		assertEquals("fail 刷卡超时!", poll("123456=7890", task::finish));
	}

	@Test
	public void validators() {
		assertTrue(CardUtil.isBankCardDecodeData(TRACK2));
		assertFalse(CardUtil.isBankCardDecodeData("6226280000002022=3092!"));
		assertFalse(CardUtil.isBankCardDecodeData(""));
		assertTrue(CardUtil.isTrack2Info("6226280000002022D30920171101"));
		// The same data with a 15-digit PAN before the D is refused, while 16 digits pass.
		assertFalse(CardUtil.isTrack2Info("622628000000202D30920171101"));
		// first service-code digit 2 or 6: a chip card, not to be swiped
		assertTrue(CardUtil.isCanUseSwing4Huashi(TRACK2));
		assertFalse(CardUtil.isCanUseSwing4Huashi("6212345678901234=29122010000005"));
		assertFalse(PosUtil.isCanUseSwing4Huashi("6212345678901234=29126010000005"));
		assertTrue(PosUtil.isCanUseSwing4Huashi("6212345678901234=29121010000005"));
	}

	@Test
	public void money() {
		assertEquals("123.45", CardUtil.fen2yuan(12345));
		assertEquals("0.05", CardUtil.fen2yuan(5));
		assertEquals("0.50", CardUtil.formatDouble2Str4Money(0.5));
	}

	/** field 55: the tags of the list in list order, unknown tags dropped; a long-form length survives */
	@Test
	public void field55() {
		// 0x8A is 138 zero bytes, written as 276 hex characters. That is more than 127, so tag 72
		// carries the long-form length 81 8A in the input.
		String v72 = "00".repeat(0x8A);
		// Six TLVs: 9F1E, DF01, 9F27, 9F26, 72, 9F63. 9F27 and 9F26 appear reversed against every
		// output, and DF01 is dropped by all three tag lists.
		String in = "9F1E083132333435363738" + "DF010101" + "9F2701809F2608AA64CBF7901C34C4" + "72818A" + v72 + "9F6302ABCD";
		assertEquals("9F2608AA64CBF7901C34C49F2701809F1E083132333435363738" + "72818A" + v72, CardUtil.transF55ForYinLian(in));
		// tlTransF55 keeps fewer tags: 9F1E goes too, along with DF01 and 9F63.
		assertEquals("9F2608AA64CBF7901C34C49F270180" + "72818A" + v72, CardUtil.tlTransF55(in));
		assertEquals("9F2608AA64CBF7901C34C49F2701809F1E0831323334353637389F6302ABCD" + "72818A" + v72,
				CardUtil.transF55F(in, CardUtil.huaShi55Tags));
		Map<String, String> m = CardUtil.decodingTLV(in);
		assertEquals("80", m.get("9F27"));
		assertEquals(v72, m.get("72"));
		assertEquals(6, CardUtil.decodeTLV(in).size());
		try {
			// The length byte is 08 but only one value byte follows, so decoding must throw rather
			// than return a short value.
			CardUtil.decodeTLV("9F2608AA");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
