// Stand-in for the device's operation service ("service_operation"): the operation server's records for this device (staff, cards, merchant, beacons, apps, SIM bills, settings, system upgrade), answering each operation type from them.
package cn.zenvavan.stub;

import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.OperationManager.UpgradeManager;
import cn.zenvavan.service.operation.IActiveDeviceCallback;
import cn.zenvavan.service.operation.IDeviceInitCallback;
import cn.zenvavan.service.operation.IOperationCallback;
import cn.zenvavan.service.operation.IOperationService;
import cn.zenvavan.service.operation.upgrade.ISystemUpgradeCallback;
import cn.zenvavan.stub.card.RoleCard;
import cn.zenvavan.util.data.HEX;

/**
 * Answers carry the result under "ret" (true, a value, a record or a list of records), a refusal under "error".
 * Records are kept by a key field: staff by "account", staff cards by "cardNo" (with the staff "account"), beacons
 * by "beaconId", apps by "pkg" (with "name", "type"), SIM bills by "billId" (with "mobile", "amount" in fen), SIMs
 * bound to the POS by "iccid", service messages by "msgId" (with "pkg").
 * Activation is a licence check this stand-in cannot pass: it always refuses. App authorization (bizAuthApply) and
 * bill purchase answer unpaid ("ret" false) until {@link #markPaid} was called for the app or bill: paid is decided
 * only from what markPaid recorded, never from the records handed out.
 */
public class OperationService extends IOperationService.Stub {
	public String sn = "WP00000001";
	/** The SIM card in the slot. */
	public String iccid = "89860012345678901234";
	/** Verify codes sent by SMS, by account: what the user reads on the phone. */
	public final Map<String, String> sms = new HashMap<String, String>();
	/** Role cards the server issued: DES key by card id. */
	public final Map<String, byte[]> roleCards = new HashMap<String, byte[]>();
	/** Pictures the server holds, by "url". */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Operation logs, feedback and download reports received, in order, each with its operation "type". */
	public final List<ParamMap> reports = new ArrayList<ParamMap>();
	/** The installed system version and the newest one released on the server. */
	public String version = "1.0", released = "1.0";

	private final Map<String, Map<Object, ParamMap>> tables = new HashMap<String, Map<Object, ParamMap>>();
	private final Map<String, Object> settings = new HashMap<String, Object>();
	private final ParamMap sim = new ParamMap();
	private final Set<String> paid = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();
	private ParamMap merchant;
	private boolean init, initializing;
	private String ran, checkedCard;
	private int serial, status = UpgradeManager.STATUS_TOCHECK;
	private ISystemUpgradeCallback upgrade;

	/** An app is put on the market. */
	public synchronized void publish(String pkg, String name, String type) {
		ParamMap app = new ParamMap("pkg", pkg);
		app.put("name", name);
		app.put("type", type);
		table("market").put(pkg, app);
	}

	/** The payment for an app (pkg) or a bill (billId) arrived; only a test says so. */
	public synchronized void markPaid(String pkgOrBillId) {
		paid.add(pkgOrBillId);
	}

	@Override
	public void operate(int type, ParamMap param, IOperationCallback callback) throws RemoteException {
		ParamMap r = operateReturn(type, param);
		if (callback != null)
			callback.onResult(r);
	}

	@Override
	public synchronized ParamMap operateReturn(int type, ParamMap param) throws RemoteException {
		ParamMap p = new ParamMap();
		if (param != null)
			p.putAll(param);
		ParamMap r;
		switch (type) {
		case 34: return create("staff", "account", p); // addStaff
		case 35: return list("staff", null, p); // listStaff
		case 36: return update("staff", "account", p); // editStaff
		case 37: return remove("staff", "account", p); // removeStaff
		case 15: case 17: p.put("bound", type == 15); return update("staff", "account", p); // bindStaff, unbindStaff
		case 20: // staffLogin: staff bound to this POS with its password
			r = find("staff", "account", p);
			return r != null && Boolean.TRUE.equals(r.get("bound")) && r.get("password") != null
					&& r.get("password").equals(p.get("password")) ? ok(true) : error("not bound, or wrong account or password");
		case 38: // setSuperStaff
			if (find("staff", "account", p) == null) return error("no staff " + p.get("account"));
			settings.put("superStaff", p.get("account"));
			return ok(true);
		case 39: return ok(table("staff").get(settings.get("superStaff"))); // getSuperStaff
		case 19: // addStaffCard
			return find("staff", "account", p) == null ? error("no staff " + p.get("account")) : create("card", "cardNo", p);
		case 18: return list("card", "account", p); // getStaffCardList
		case 16: return remove("card", "cardNo", p); // offCard
		case 40: settings.put("authInfo", p); return ok(true); // postAuthInfo
		case 41: return ok(settings.get("authInfo")); // getAuthInfo
		case 13: case 43: case 46: // sendVerifyCode, getStaffVerifyCode, getVerfiyCode: the code goes out by SMS
			if (find("staff", "account", p) == null) return error("no staff " + p.get("account"));
			sms.put((String) p.get("account"), String.format("%06d", random.nextInt(1000000)));
			return ok(true);
		case 14: case 44: // updateAPsd, modifyStaffPassword
			String code = sms.remove(p.get("account"));
			return code == null || !code.equals(p.remove("code")) ? error("wrong verify code") : update("staff", "account", p);
		case 42: case 45: case 104: case 6: // postOperationLog, reportFeed, reportFedd, reportDownload
			p.put("type", type);
			reports.add(p);
			return ok(true);
		case 29: // getImg
			return images.containsKey(p.get("url")) ? ok(images.get(p.get("url"))) : error("no image " + p.get("url"));

		case 8: case 10: // bindMerchant, greenLogin
			if (merchant != null || p.get("merchantId") == null) return error("bound already or no merchantId");
			merchant = p;
			return ok(true);
		case 53: return ok(merchant != null); // isBindMerchant
		case 69: return merchant == null ? error("no merchant bound") : merchant; // getMerchantInfo
		case 27: case 11: case 21: case 32: // unbindMerchant, uploadMerchantInfo, operSafeModel, moveMerchant
			if (merchant == null) return error("no merchant bound");
			if (type == 27) merchant = null;
			else merchant.putAll(p);
			return ok(true);

		case 47: p.put("random", random()); return create("beacon", "beaconId", p); // bindBeacon
		case 49: return list("beacon", null, p); // getBeaconList
		case 52: return update("beacon", "beaconId", p); // setBeanconContent
		case 51: p.put("random", random()); return update("beacon", "beaconId", p); // refreshBeaconData
		case 50: case 48: // getBeanconContent, getBeaconRandomData
			r = find("beacon", "beaconId", p);
			return r == null ? error("no beacon " + p.get("beaconId")) : ok(r.get(type == 50 ? "content" : "random"));

		case 100: return list("market", null, p); // getRecommendAppList
		case 101: // getTypeClassifyList
			Set<Object> types = new TreeSet<Object>();
			for (ParamMap app : table("market").values()) types.add(app.get("type"));
			return ok(new ArrayList<Object>(types));
		case 102: return list("market", "type", p); // queryTypeAppList
		case 75: return list("market", "type", new ParamMap("type", "test")); // getTestApp
		case 24: // searchSubscribeApp
			List<ParamMap> found = new ArrayList<ParamMap>();
			for (ParamMap app : table("market").values())
				if (((String) app.get("name")).contains(String.valueOf(p.get("key")))) found.add(app);
			return ok(found);
		case 106: case 12: // App_bizAuthApply, bizAuthApply
			r = find("market", "pkg", p);
			if (r == null) return error("no app " + p.get("pkg"));
			if (paid.contains(p.get("pkg"))) table("mine").put(p.get("pkg"), r);
			return ok(paid.contains(p.get("pkg")));
		// queryMineAppList, getAllAppsInfo, getAllAppList, getDesktopItemData, getCustomDesktopConfigNew, baseBizApp,
		// getSubscribeList, getSubscribeServiceNewList: the apps authorized on this device
		case 103: case 1: case 2: case 4: case 5: case 9: case 25: case 202: return list("mine", null, p);
		case 7: // getLastPushBizApp
			r = null;
			for (ParamMap app : table("mine").values()) r = app;
			return ok(r);
		case 3: case 203: return remove("mine", "pkg", p); // removeAuth, unSubscribeService
		case 204: // serviceInvokerCallback: an app's service was used, a message for it
			if (find("mine", "pkg", p) == null) return error("app not authorized " + p.get("pkg"));
			p.put("msgId", "M" + ++serial);
			p.put("dealt", false);
			return create("msg", "msgId", p);
		case 201: case 26: return list("msg", "pkg", p); // getServiceSeqList, getSubscribeMsgList
		case 23: p.put("dealt", true); return update("msg", "msgId", p); // dealSubscribeMsg

		case 30: return ok(sim()); // getSimInfo
		case 56: return ok(sim.get("mobile")); // getSimMobile
		case 57: return ok(iccid); // getSimSerialNumber
		case 60: sim.putAll(p); return ok(true); // setMobileInfo
		case 58: settings.put("apn", p.get("apn")); return ok(true); // setCustomApn
		case 59: return ok(settings.get("apn")); // getCustomApn
		case 117: return create("sim", "iccid", sim()); // BindSimToPos
		case 251: return ok(table("sim").containsKey(iccid)); // checkSimBind
		case 110: return ok(find("sim", "iccid", p) != null); // Sim_isInSimDB
		case 111: return ok(find("sim", "iccid", p)); // Sim_getBaseSimInfo
		case 118: // Sim_addFlowDetail: a new unpaid bill
			p.put("billId", "B" + ++serial);
			create("bill", "billId", p);
			return ok(p.get("billId"));
		case 114: return list("bill", "mobile", p); // Sim_getCardBillList
		case 112: case 113: // Sim_getUnPaidMoneyByEn, Sim_getPosDisplayInfo
			int unpaid = 0, bills = 0;
			for (ParamMap b : table("bill").values())
				if (String.valueOf(b.get("mobile")).equals(p.get("mobile")) && !paid.contains(b.get("billId"))) {
					unpaid += (Integer) b.get("amount");
					bills++;
				}
			if (type == 112) return ok(unpaid);
			r = new ParamMap("unpaid", unpaid);
			r.put("bills", bills);
			return ok(r);
		case 115: // Sim_billPurchase
			r = find("bill", "billId", p);
			return r == null ? error("no bill " + p.get("billId")) : ok(paid.contains(p.get("billId")));
		case 116: // Sim_cancelUnPaidWxBill
			r = find("bill", "billId", p);
			return r == null || paid.contains(p.get("billId")) ? error("no unpaid bill " + p.get("billId")) : remove("bill", "billId", p);

		case 22: tables.keySet().retainAll(Collections.singleton("market")); return ok(true); // cleanBizDatas
		case 33: return sn.equals(p.get("sn")) ? ok(getDeviceInfo()) : error("no device " + p.get("sn")); // getDeviceBySn
		case 61: return ok(initializing); // isDeviceInitializing
		case 73: case 120: settings.put(type == 73 ? "adb" : "speech", p.getInt("isOpen", 0) == 1); return ok(true);
		case 74: case 121: return ok(Boolean.TRUE.equals(settings.get(type == 74 ? "adb" : "speech"))); // isOpenAdb, isOpenSpeech
		case 119: r = new ParamMap(); r.putAll(settings); return ok(r); // Device_getDeviceConfig
		case 54: ran = String.format("%08d", random.nextInt(100000000)); return new ParamMap("ran", ran); // cpuCardGetRandom
		case 55: // cpuCardCheck: the card's answer to the random must be the random under the key issued for the card
			byte[] key = roleCards.get(p.get("cardId"));
			String sent = ran;
			ran = null;
			if (key == null || sent == null || !HEX.bytesToHex(RoleCard.des(key, sent.getBytes())).equalsIgnoreCase((String) p.get("ran")))
				return error("role card check failed");
			checkedCard = (String) p.get("cardId");
			return ok(true);
		case 31: // authRoleCard
			if (checkedCard == null || !checkedCard.equals(p.get("cardId"))) return error("role card not checked");
			checkedCard = null;
			settings.put("roleCard", p.get("cardId"));
			return ok(true);

		case 28: return new ParamMap("version", version); // getSystemVersion
		case 62: case 68: report(status); return ok(true); // entryUpgradePanel, freshUpgradeStatus
		case 63: // checkSystemUpgrade
			report(UpgradeManager.STATUS_CHECKING);
			report(released.equals(version) ? UpgradeManager.STATUS_NO_NEW_VERSION : UpgradeManager.STATUS_FOUND_NEW_VERSION_OTA);
			return ok(true);
		case 64: // startDownloadPackage
			if (status != UpgradeManager.STATUS_FOUND_NEW_VERSION_OTA) return failUpgrade(UpgradeManager.ERR_DOWNLOAD, "no new version found");
			report(UpgradeManager.STATUS_DOWNLOADING_OTA);
			report(UpgradeManager.STATUS_DOWNLOADED_OTA);
			return ok(true);
		case 66: // confirmUpdateSystem
			if (status != UpgradeManager.STATUS_DOWNLOADED_OTA) return failUpgrade(UpgradeManager.ERR_PACKAGE_INTEGRITY, "no package");
			version = released;
			report(UpgradeManager.STATUS_TOCHECK);
			return ok(true);
		case 65: upgrade = null; return ok(true); // leaveUpgradePanel
		case 67: case 70: return ok(status == UpgradeManager.STATUS_DOWNLOADED_OTA); // canUpgradeSystem, isOTAPackageReady
		case 71: case 72: return ok(status == UpgradeManager.STATUS_DOWNLOADED_WUI); // isWUIPackageReady, isSysAppPackageReady (only OTA is released)
		}
		return error("unknown operation " + type);
	}

	@Override
	public synchronized void regSystemUpgradeCallback(ISystemUpgradeCallback callback) {
		upgrade = callback;
	}

	@Override
	public String getDeviceInfo() {
		try {
			return new JSONObject().put("sn", sn).put("init", init).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void activeDevice(IActiveDeviceCallback callback) throws RemoteException {
		callback.onError(1000, "device licence refused");
	}

	@Override
	public void deviceInit(IDeviceInitCallback callback) throws RemoteException {
		synchronized (this) {
			initializing = true;
			init = true;
		}
		callback.onResult(ok(true));
		initializing = false;
	}

	@Override
	public boolean isDeviceInit() {
		return init;
	}

	private Map<Object, ParamMap> table(String name) {
		if (!tables.containsKey(name))
			tables.put(name, new LinkedHashMap<Object, ParamMap>());
		return tables.get(name);
	}

	private ParamMap find(String table, String key, ParamMap p) {
		return table(table).get(p.get(key));
	}

	private ParamMap create(String table, String key, ParamMap p) {
		if (p.get(key) == null || find(table, key, p) != null)
			return error(key + " missing or taken: " + p.get(key));
		table(table).put(p.get(key), p);
		return ok(true);
	}

	private ParamMap update(String table, String key, ParamMap p) {
		ParamMap r = find(table, key, p);
		if (r == null)
			return error("no " + key + " " + p.get(key));
		r.putAll(p);
		return ok(true);
	}

	private ParamMap remove(String table, String key, ParamMap p) {
		return table(table).remove(p.get(key)) == null ? error("no " + key + " " + p.get(key)) : ok(true);
	}

	/** The records of a table, only those whose field by equals the request's when the request has it. */
	private ParamMap list(String table, String by, ParamMap p) {
		List<ParamMap> l = new ArrayList<ParamMap>();
		for (ParamMap r : table(table).values())
			if (by == null || p.get(by) == null || p.get(by).equals(r.get(by)))
				l.add(r);
		return ok(l);
	}

	private ParamMap sim() {
		ParamMap r = new ParamMap("iccid", iccid);
		r.putAll(sim);
		return r;
	}

	private String random() {
		return Long.toHexString(random.nextLong());
	}

	private void report(int s) throws RemoteException {
		status = s;
		if (upgrade != null)
			upgrade.onChangeStatus(s, new ParamMap("version", released));
	}

	private ParamMap failUpgrade(int err, String msg) throws RemoteException {
		if (upgrade != null)
			upgrade.onError(err, msg);
		return error(msg);
	}

	private static ParamMap ok(Object ret) {
		return new ParamMap("ret", ret);
	}

	private static ParamMap error(String msg) {
		return new ParamMap("error", msg);
	}
}
