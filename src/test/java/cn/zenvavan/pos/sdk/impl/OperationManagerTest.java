/*
 * Robolectric tests that drive the operation SDK's manager modules against an in-process
 * OperationService stub. They check what reaches the app's callback or the stub. Each test
 * connects a fresh DeviceService through DeviceHost in connect and releases it in release. Modules
 * come from the Weipos handle, and their answers pile up in answers through cb, so ret and field
 * read the most recent one. Server state such as published apps, payments, role card keys and the
 * released version is set directly on the stub before the SDK call that reads it.
 */
package cn.zenvavan.pos.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.OperationManager;
import cn.zenvavan.pos.sdk.OperationManager.AccountManager;
import cn.zenvavan.pos.sdk.OperationManager.AppManager;
import cn.zenvavan.pos.sdk.OperationManager.AppMarketManager;
import cn.zenvavan.pos.sdk.OperationManager.DeviceManager;
import cn.zenvavan.pos.sdk.OperationManager.IBeaconManager;
import cn.zenvavan.pos.sdk.OperationManager.MerchantManager;
import cn.zenvavan.pos.sdk.OperationManager.MobileManager;
import cn.zenvavan.pos.sdk.OperationManager.OperationCallback;
import cn.zenvavan.pos.sdk.OperationManager.OrderServiceManager;
import cn.zenvavan.pos.sdk.OperationManager.SimManager;
import cn.zenvavan.pos.sdk.OperationManager.SubscribeManager;
import cn.zenvavan.pos.sdk.OperationManager.UpgradeManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.OperationService;
import cn.zenvavan.stub.card.RoleCard;
import cn.zenvavan.util.data.HEX;

@RunWith(RobolectricTestRunner.class)
public class OperationManagerTest {
	private final DeviceService device = new DeviceService();
	private Weipos weipos;
	private OperationService server;
	/** What the SDK passed on to the app, in order. */
	private final List<ParamMap> answers = new ArrayList<ParamMap>();
	/**
	 * cb is a method reference that appends each answer in delivery order. ret() only inspects the
	 * last entry, so earlier answers may be refusals without failing a test.
	 */
	private final OperationCallback cb = answers::add;

	@Before
	public void connect() {
		weipos = DeviceHost.connect(device);
		// The cast lets tests seed and inspect the stub's fields, and it holds only while
		// DeviceService registers an OperationService under "service_operation".
		server = (OperationService) device.getService("service_operation");
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	/**
	 * Delegates to the connected Weipos, so it is usable only between connect and release, or
	 * after a test reconnects weipos itself.
	 */
	private <T> T module(Class<T> cls) {
		return weipos.getOperationModule(cls);
	}

	/**
	 * Arguments pair up as key, value, key, value, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd
	 * count throws on the missing last value, and a non-String key fails the cast.
	 */
	private static ParamMap map(Object... kv) {
		ParamMap p = new ParamMap();
		for (int i = 0; i < kv.length; i += 2)
			p.put((String) kv[i], kv[i + 1]);
		return p;
	}

	/** "ret" of the last answer, which must be no refusal. */
	private Object ret() {
		// With no answers yet, get(-1) throws, so this must follow at least one callback. The
		// whole answer serves as the assertion message when it carries the error key.
		ParamMap last = answers.get(answers.size() - 1);
		assertFalse(last.toString(), last.containsKey(OperationManager.RESP_KEY_ERROR));
		return last.get("ret");
	}

	/** One field of each record listed in the last answer. */
	private List<Object> field(String name) {
		List<Object> values = new ArrayList<Object>();
		// ret() must be a List of Maps. A record lacking the field adds null, so positions stay
		// aligned with the records.
		for (Object r : (List<?>) ret())
			values.add(((Map<?, ?>) r).get(name));
		return values;
	}

	/** Apps put on the market, paid for and authorized on this device. */
	private void subscribe(String... pkgs) {
		// Each package goes through publish, markPaid and bizAuthApply in that order, because
		// authorization before payment is refused (see appIsAuthorisedOnlyOncePaid). The package
		// name also serves as the app's title.
		for (String pkg : pkgs) {
			server.publish(pkg, pkg, "营销");
			server.markPaid(pkg);
			module(SubscribeManager.class).bizAuthApply(map("pkg", pkg), cb);
		}
	}

	@Test
	public void activationIsRefused() {
		final List<String> heard = new ArrayList<String>();
		// activeDevice is expected to call onError exactly once with code 1000 and never
		// onSuccess, and the device stays not activated.
		module(DeviceManager.class).activeDevice(new DeviceManager.ActiveDeviceCallback() {
			public void onSuccess() { heard.add("ok"); }
			public void onError(int nRet, String errorMsg) { heard.add("error " + nRet); }
		});
		assertEquals(Arrays.asList("error 1000"), heard);
		assertFalse(module(DeviceManager.class).isActivatedDevice());
	}

	@Test
	public void deviceInitInitialisesTheDevice() throws Exception {
		final DeviceManager dm = module(DeviceManager.class);
		assertFalse(dm.isDeviceInit());
		final boolean[] initializing = new boolean[1];
		// The callback samples isDeviceInitializing while the answer is delivered. The flag must
		// be set inside the callback and cleared once deviceInit has returned.
		dm.deviceInit(r -> { answers.add(r); initializing[0] = dm.isDeviceInitializing(); });
		assertEquals(true, ret());
		assertTrue(initializing[0]);
		assertFalse(dm.isDeviceInitializing());
		assertTrue(dm.isDeviceInit());
		assertTrue(new JSONObject(dm.getDeviceInfo()).getBoolean("init"));
	}

	@Test
	public void switchesReadBack() {
		DeviceManager dm = module(DeviceManager.class);
		dm.setAdbState(true);
		dm.setSpeechState(true);
		dm.setSpeechState(false);
		assertTrue(dm.isOpenAdb());
		assertFalse(dm.getSpeechState());
		// With null params both switches come back. The later setSpeechState(false) wins over the
		// earlier true.
		dm.getDeviceConfig(null, cb);
		assertEquals(map("adb", true, "speech", false), ret());
	}

	@Test
	@Config(shadows = RoleCard.ShadowRoleCardIsoDep.class)
	public void roleCardIsAuthorisedByItsKey() {
		byte[] key = HEX.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
		server.roleCards.put("R1", key);
		module(DeviceManager.class).authRoleCard("R1", new RoleCard(key).tap("04A1B2C3"), cb);
		assertEquals(true, ret());
	}

	@Test
	public void aDestroyedManagerHandsOutWorkingModules() {
		OperationManager om = weipos.getService(OperationManager.class);
		om.getModule(DeviceManager.class).setAdbState(true);
		// A module fetched after destory still sees ADB on, so destory leaves the stub's state
		// alone and getModule keeps handing out working modules.
		om.destory();
		assertTrue(om.getModule(DeviceManager.class).isOpenAdb());
	}

	@Test
	public void staffAddedIsListedEditedAndRemoved() {
		AccountManager am = module(AccountManager.class);
		am.addStaff(map("account", "zhang", "name", "张三"), cb);
		am.addStaff(map("account", "li", "name", "李四"), cb);
		am.editStaff(map("account", "li", "name", "李思"), cb);
		am.removeStaff(map("account", "zhang"), cb);
		am.listStaff(cb);
		// Only "li" survives zhang's removal, and it carries the edited name, so editStaff
		// replaces the record keyed by account rather than adding one.
		assertEquals(Arrays.asList("李思"), field("name"));
	}

	@Test
	public void reportsReachTheServer() {
		module(AccountManager.class).postOperationLog(map("op", "refund"), cb);
		((OperationManager) weipos.getService(OperationManager.class)).reportFeed(map("text", "slow"), cb);
		module(AppMarketManager.class).reportFeed(map("text", "good"), cb);
		module(AppManager.class).reportDownload(map("pkg", "cn.a"), cb);
		// Each of the four calls records one report on the stub, in call order. The
		// OperationManager feed is typed OPT_reportFeed, while the AppMarketManager feed is typed
		// OPT_reportFedd.
		List<Object> types = new ArrayList<Object>();
		for (ParamMap r : server.reports)
			types.add(r.get("type"));
		assertEquals(Arrays.<Object>asList(OperationManagerImp.OPT_postOperationLog, OperationManagerImp.OPT_reportFeed,
				OperationManagerImp.OPT_reportFedd, OperationManagerImp.OPT_reportDownload), types);
	}

	@Test
	public void merchantBoundReadsAsBoundWithItsInfo() {
		MerchantManager mm = module(MerchantManager.class);
		assertFalse(mm.isBindMerchant());
		mm.bindMerchant(map("merchantId", "M1", "name", "小店"), cb);
		mm.uploadMerchantInfo(map("address", "北京"), cb);
		mm.moveMerchant(map("merchantId", "M2"), cb);
		assertTrue(mm.isBindMerchant());
		// The info merges all three calls: moveMerchant overrides merchantId, while the name from
		// binding and the address from uploadMerchantInfo are kept.
		assertEquals(map("merchantId", "M2", "name", "小店", "address", "北京"), mm.getMerchantInfo());
		mm.unbindMerchant(null, cb);
		assertFalse(mm.isBindMerchant());
	}

	@Test
	public void beaconBoundKeepsItsContentAndRandom() {
		IBeaconManager bm = module(IBeaconManager.class);
		ParamMap b1 = map("beaconId", "B1");
		bm.bindBeacon(b1, cb);
		bm.setBeanconContent(map("beaconId", "B1", "content", "欢迎"), cb);
		bm.getBeanconContent(b1, cb);
		assertEquals("欢迎", ret());
		// The test requires only that refreshBeaconData changes the random data, not any
		// particular value.
		bm.getBeaconRandomData(b1, cb);
		Object random = ret();
		bm.refreshBeaconData(b1, cb);
		bm.getBeaconRandomData(b1, cb);
		assertNotEquals(random, ret());
		bm.getBeaconList(null, cb);
		assertEquals(Arrays.asList("B1"), field("beaconId"));
	}

	/**
	 * Each status or error is logged as text in the returned list. Callers idle the main looper
	 * before reading it.
	 */
	private List<String> upgradeEvents(UpgradeManager um) {
		final List<String> events = new ArrayList<String>();
		um.regSystemUpgradeCallback(new UpgradeManager.SystemUpgradeCallback() {
			public void onChangeStatus(int status, ParamMap params) { events.add("status " + status); }
			public void onError(int nRet, String errmsg) { events.add("error " + nRet); }
		});
		return events;
	}

	@Test
	public void releasedVersionIsDownloadedAndInstalled() {
		UpgradeManager um = module(UpgradeManager.class);
		List<String> events = upgradeEvents(um);
		// Setting released makes the stub offer version 2.0, which the following calls check,
		// download and install.
		server.released = "2.0";
		um.entryUpgradePanel();
		um.checkSystemUpgrade();
		um.startDownloadPackage();
		assertTrue(um.isOTAPackageReady());
		assertTrue(um.canUpgradeSystem());
		um.confirmUpdateSystem();
		um.leaveUpgradePanel();
		um.freshUpgradeStatus();
		shadowOf(Looper.getMainLooper()).idle();
		// The statuses must arrive in exactly this order, returning to 0 after the final refresh.
		// Reordering the upgrade calls changes the list.
		assertEquals(Arrays.asList("status 0", "status 10", "status 30", "status 50", "status 70", "status 0"), events);
		assertEquals("2.0", um.getSystemVersion().get("version"));
	}

	@Test
	public void simAndApnSettingsReadBack() {
		MobileManager mobile = module(MobileManager.class);
		mobile.setMobileInfo(map("mobile", "13800000000"));
		mobile.setCustomApn(map("apn", "cmnet"));
		assertEquals("13800000000", mobile.getSimMobile());
		// The ICCID is whatever the stub holds, so the test compares against its field rather than
		// a literal.
		assertEquals(server.iccid, mobile.getSimSerialNumber());
		assertEquals("cmnet", mobile.getCustomApn());
		mobile.getSimInfo(cb);
		assertEquals(map("iccid", server.iccid, "mobile", "13800000000"), ret());
	}

	@Test
	public void appIsAuthorisedOnlyOncePaid() {
		server.publish("cn.a", "点餐", "餐饮");
		AppMarketManager market = module(AppMarketManager.class);
		market.bizAuthApply(map("pkg", "cn.a"), cb);
		// Published but unpaid, the app is refused, and the mine list stays empty until markPaid.
		assertEquals(false, ret());
		market.queryMineAppList(null, cb);
		assertEquals(Collections.emptyList(), ret());
		server.markPaid("cn.a");
		market.bizAuthApply(map("pkg", "cn.a"), cb);
		assertEquals(true, ret());
		market.queryMineAppList(null, cb);
		assertEquals(Arrays.asList("cn.a"), field("pkg"));
	}

	@Test
	public void serviceCallsAreMessagesUntilDealtAndUnsubscribeEndsTheService() {
		subscribe("cn.a");
		OrderServiceManager orders = module(OrderServiceManager.class);
		SubscribeManager sub = module(SubscribeManager.class);
		// The invoker callback is expected to leave a message on the package's sequence list. Its
		// msgId is then passed to dealSubscribeMsg, after which the message lists as dealt.
		orders.serviceInvokerCallback(map("pkg", "cn.a", "text", "积分+10"), cb);
		orders.getServiceSeqList(map("pkg", "cn.a"), cb);
		assertEquals(Arrays.asList("积分+10"), field("text"));
		sub.dealSubscribeMsg(map("msgId", field("msgId").get(0)), cb);
		sub.getSubscribeMsgList(map("pkg", "cn.a"), cb);
		assertEquals(Arrays.asList(true), field("dealt"));
		// "cn.a" was the only subscription, so after unsubscribing the new-service list is empty.
		orders.unSubscribeService(map("pkg", "cn.a"), cb);
		orders.getSubscribeServiceNewList(cb);
		assertEquals(Collections.emptyList(), ret());
	}

	@Test
	public void billIsPaidOnlyOncePaymentArrived() {
		SimManager sims = module(SimManager.class);
		sims.addFlowDetail(map("mobile", "138", "amount", 500), cb);
		String bill = (String) ret();
		sims.addFlowDetail(map("mobile", "138", "amount", 300), cb);
		String other = (String) ret();
		sims.getCardBillList(map("mobile", "138"), cb);
		((ParamMap) ((List<?>) ret()).get(0)).put("paid", true);
		// Flagging the returned record paid just above does not count: billPurchase stays false
		// until the stub's markPaid for that bill.
		sims.billPurchase(map("billId", bill), cb);
		assertEquals(false, ret());
		server.markPaid(bill);
		sims.billPurchase(map("billId", bill), cb);
		assertEquals(true, ret());
		sims.getUnPaidMoneyByEn(map("mobile", "138"), cb);
		// After the 500 bill is paid, only the 300 bill is unpaid. Cancelling it then leaves just
		// the paid bill listed.
		assertEquals(300, ret());
		sims.cancelUnPaidWxBill(map("billId", other), cb);
		sims.getCardBillList(map("mobile", "138"), cb);
		assertEquals(Arrays.asList(bill), field("billId"));
	}

	@Test
	public void withoutTheServiceNothingAnswers() {
		DeviceHost.release();
		// The replacement device answers null for the operation service only, so every operation
		// call has no server to reach.
		weipos = DeviceHost.connect(new DeviceService() {
			@Override
			public IBinder getService(String name) {
				return "service_operation".equals(name) ? null : super.getService(name);
			}
		});
		new OperationManagerImp().destory(); // opened and closed unused: nothing to drop
		OperationManager om = weipos.getService(OperationManager.class);
		om.getModule(AccountManager.class).listStaff(cb);
		om.getImg(map("url", "x"), cb);
		// With no service, neither listStaff nor getImg calls back at all, and read-only getters
		// fall back to false and null.
		assertTrue(answers.isEmpty());
		assertFalse(module(MerchantManager.class).isBindMerchant());
		assertNull(module(MobileManager.class).getSimMobile());
	}
}
