// Stand-in for the device's business services: the data channel "service_biz", business calls "service_biz_invoke", service providers "service_biz_provider", pushes "service_push" and authorization "service_authorize".
package cn.zenvavan.stub;

import android.graphics.Bitmap;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.pos.sdk.BizServiceProvider;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.service.IBizCallback;
import cn.zenvavan.service.IBizManager;
import cn.zenvavan.service.IBizPushCallback;
import cn.zenvavan.service.authorize.IAuthorizeCallback;
import cn.zenvavan.service.authorize.IAuthorizeService;
import cn.zenvavan.service.bizInvoke.IBizInvokeCallback;
import cn.zenvavan.service.bizInvoke.IBizInvokeService;
import cn.zenvavan.service.bizInvoke.RequestInvoke;
import cn.zenvavan.service.bizInvoke.RequestResult;
import cn.zenvavan.service.bizProvider.IServiceProviderService;
import cn.zenvavan.service.push.IHeartStatusListener;
import cn.zenvavan.service.push.IPushDataConsumer;
import cn.zenvavan.service.push.IPushService;

public final class BizServices {
	private BizServices() {
	}

	/**
	 * "service_biz": the platform pushes JSON messages to an app (a business provider); a message
	 * with "returnable" true waits for the app's reply, a request carrying its "seqNo".
	 */
	public static class BizService extends IBizManager.Stub {
		/** Replies the apps sent, by seqNo. */
		public final Map<String, String> replies = new HashMap<String, String>();
		/** The service's process died: its binder no longer answers. */
		public volatile boolean dead;
		private final Map<String, IBizPushCallback> callbacks = new HashMap<String, IBizPushCallback>();
		/** Pushed messages waiting for a reply: seqNo to the package they went to. */
		private final Map<String, String> waiting = new HashMap<String, String>();

		/** The platform pushes a message to an app: false when the app has no push callback. */
		public synchronized boolean push(String pkgName, String json) throws RemoteException, JSONException {
			IBizPushCallback callback = callbacks.get(pkgName);
			if (callback == null) return false;
			JSONObject msg = new JSONObject(json);
			if (msg.optBoolean("returnable"))
				waiting.put(msg.getString(BizServiceProvider.KEY_SEQ_NO), pkgName);
			callback.onReceiveData(json.getBytes(StandardCharsets.UTF_8));
			return true;
		}

		@Override
		public synchronized void registePushCallback(String pkgName, IBizPushCallback callback) {
			callbacks.put(pkgName, callback);
		}

		@Override
		public synchronized void unRegistePushCallback(String pkgName) {
			callbacks.remove(pkgName);
		}

		@Override
		public synchronized void requestBiz(String pkgName, byte[] data, IBizCallback callback) throws RemoteException {
			String seqNo;
			try {
				seqNo = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString(BizServiceProvider.KEY_SEQ_NO);
			} catch (JSONException e) {
				callback.onError("invalid json");
				return;
			}
			if (!pkgName.equals(waiting.get(seqNo))) {
				callback.onError("no request " + seqNo);
				return;
			}
			waiting.remove(seqNo);
			replies.put(seqNo, new String(data, StandardCharsets.UTF_8));
			callback.onFinished(("{\"seqNo\":\"" + seqNo + "\",\"code\":0}").getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Unlike android.os.Binder, whose isBinderAlive always returns true for a binder in the
		 * caller's own process, this stub returns false once dead is set, so
		 * DeviceService.getService makes a new BizService on the next request.
		 */
		@Override
		public boolean isBinderAlive() {
			return !dead;
		}

		/**
		 * Android's Binder.pingBinder always returns true for a local binder; here it follows
		 * dead.
		 */
		@Override
		public boolean pingBinder() {
			return !dead;
		}
	}

	/**
	 * "service_biz_invoke": an app calls a business provider (bp) it has subscribed to; the bp's
	 * response (BizServiceProvider.response) goes back to the caller's callback by seqNo.
	 */
	public static class InvokeService extends IBizInvokeService.Stub {
		/** The bps on the platform: bpId to sdCode. */
		public final Map<String, String> bps = new HashMap<String, String>();
		/** Subscribed services, by sdCode. */
		public final Map<String, Set<String>> subscribed = new HashMap<String, Set<String>>();
		/** Calls handed to the bps and not yet answered, by seqNo. */
		public final Map<String, RequestInvoke> pending = new LinkedHashMap<String, RequestInvoke>();
		private IBizInvokeCallback callback;
		private int seq;

		@Override
		public void setCallback(IBizInvokeCallback callback) {
			this.callback = callback;
		}

		@Override
		public synchronized RequestResult request(RequestInvoke req) {
			RequestResult rs = new RequestResult();
			String sdCode = req == null ? null : bps.get(req.bpId);
			if (req == null || req.bpId == null)
				rs.code = BizServiceInvoker.REQ_ERR_INVAILD_PARAM;
			else if (sdCode == null)
				rs.code = BizServiceInvoker.REQ_ERR_NO_BP;
			else if (!subscribed.containsKey(sdCode))
				rs.code = BizServiceInvoker.REQ_ERR_NO_SERVICE;
			else {
				rs.code = BizServiceInvoker.REQ_SUCCESS;
				rs.seqNo = req.seqNo != null ? req.seqNo : String.valueOf(++seq);
				pending.put(rs.seqNo, req);
			}
			return rs;
		}

		@Override
		public synchronized boolean isSubscribeService(String sdCode, String serviceCode) {
			return subscribed.containsKey(sdCode) && subscribed.get(sdCode).contains(serviceCode);
		}

		@Override
		public synchronized void subscribeService(String bpId, String serviceName) throws RemoteException {
			String sdCode = bps.get(bpId);
			if (sdCode != null)
				subscribed.computeIfAbsent(sdCode, k -> new HashSet<String>()).add(serviceName);
			callback.onFinishSubscribeService(sdCode != null, sdCode != null ? serviceName : "no bp " + bpId);
		}

		@Override
		public synchronized int response(String seqNo, byte[] result) throws RemoteException {
			if (seqNo == null || result == null) return BizServiceProvider.RESP_ERR_INVAILD_PARAM;
			RequestInvoke req = pending.remove(seqNo);
			if (req == null) return BizServiceProvider.RESP_ERR_NO_CALLBACK;
			if (callback == null) return BizServiceProvider.RESP_ERR_CALLBACK_DISCONNECT;
			callback.onResponse(bps.get(req.bpId), seqNo, result);
			return BizServiceProvider.RESP_SUCCESS;
		}
	}

	/** "service_biz_provider": payment and collection providers, and the services started at them. */
	public static class ProviderService extends IServiceProviderService.Stub {
		/** Providers, each with ServiceManager.KEY_PROVIDER_ID, KEY_NAME and KEY_SERVICE_TYPE (an Integer). */
		public final List<Map<String, Object>> providers = new ArrayList<Map<String, Object>>();
		/** Services started: "providerId invoker params". */
		public final List<String> started = new ArrayList<String>();

		@Override
		public synchronized List getAllServiceProvider(int serviceType) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : providers)
				if (Integer.valueOf(serviceType).equals(p.get(ServiceManager.KEY_SERVICE_TYPE)))
					list.add(p);
			return list;
		}

		@Override
		public synchronized void invokeService(int serviceType, String providerId, Map initParams, String invoker) {
			for (Object p : getAllServiceProvider(serviceType))
				if (((Map<?, ?>) p).get(ServiceManager.KEY_PROVIDER_ID).equals(providerId))
					started.add(providerId + " " + invoker + " " + initParams);
		}
	}

	/** "service_push": server messages by type to their consumer, and the long connection's state. */
	public static class PushService extends IPushService.Stub {
		private final Map<String, IPushDataConsumer> consumers = new HashMap<String, IPushDataConsumer>();
		private final List<IHeartStatusListener> listeners = new ArrayList<IHeartStatusListener>();
		/** The service's process died: its binder no longer answers. */
		public volatile boolean dead;

		/** The server pushes a message of this type: true when a consumer handled it. */
		public synchronized boolean push(String type, ParamMap data) throws RemoteException {
			IPushDataConsumer consumer = consumers.get(type);
			return consumer != null && consumer.consume(data);
		}

		/** The long connection to the server comes up or goes down. */
		public synchronized void connection(boolean up) throws RemoteException {
			for (IHeartStatusListener l : listeners)
				if (up) l.onActive(); else l.onInactive();
		}

		@Override
		public synchronized void registerPushDataConsumer(String module, IPushDataConsumer consumer) {
			consumers.put(module, consumer);
		}

		@Override
		public synchronized boolean unregisterPushDataConsumer(String module) {
			return consumers.remove(module) != null;
		}

		@Override
		public synchronized void registerHeartListener(IHeartStatusListener listener) {
			listeners.add(listener);
		}

		@Override
		public synchronized void unregisterHeartListener(IHeartStatusListener listener) {
			listeners.remove(listener);
		}

		/**
		 * As in BizService, this gives false once dead is set, where android.os.Binder always
		 * gives true locally; getService then hands out a new PushService, which has none of the
		 * consumers or listeners registered on this one.
		 */
		@Override
		public boolean isBinderAlive() {
			return !dead;
		}

		/**
		 * Always true in Android's local Binder; here false after dead is set.
		 */
		@Override
		public boolean pingBinder() {
			return !dead;
		}
	}

	/**
	 * "service_authorize": the authorization is a licence check, and this device holds no licence
	 * to grant: every request is refused. Staff entry works from the staff cards and logins.
	 */
	public static class AuthorizeService extends IAuthorizeService.Stub {
		/** Staff cards: staff id to card number. */
		public final Map<String, String> cards = new HashMap<String, String>();
		/** Logins: name to password. */
		public final Map<String, String> logins = new HashMap<String, String>();
		/** Whether staff must enter before work. */
		public boolean staffEnter;
		/** App ids given with setAuthorizeApplicationList. */
		public List<String> apps;
		private String checked, entered;

		@Override
		public void requestAuthorize(String appId, String hardwareSn, String rsaPublicKey, IAuthorizeCallback callback) throws RemoteException {
			callback.onResult(AuthorizationManager.AuthorFail);
		}

		@Override
		public synchronized void setAuthorizeApplicationList(String providerAppId, Bitmap providerIcon, int isExcludeListMode, List<String> appList) {
			apps = appList;
		}

		@Override
		public synchronized boolean checkUserInputStaffEnter(String staffId, String cardNum) {
			checked = cardNum != null && cardNum.equals(cards.get(staffId)) ? staffId : null;
			return checked != null;
		}

		@Override
		public boolean checkUserInput(String name, String password) {
			return password != null && password.equals(logins.get(name));
		}

		@Override
		public boolean checkStaffEnterStatus() {
			return staffEnter;
		}

		@Override
		public synchronized boolean startStaffEnter(String staffId) {
			if (staffId == null || !staffId.equals(checked)) return false;
			entered = staffId;
			return true;
		}

		@Override
		public synchronized String getEnterStaffInfo() {
			try {
				return entered == null ? null : new JSONObject().put("staffId", entered).put("cardNum", cards.get(entered)).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
