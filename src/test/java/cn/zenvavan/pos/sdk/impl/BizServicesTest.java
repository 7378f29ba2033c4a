/*
 * Tests the SDK's business-channel managers against BizServices stubs: DataChannel,
 * BizServiceInvoker with BizServiceProvider, ServiceManager, PushManager and AuthorizationManager.
 * Every listener appends a line to heard, so one list assertion checks both the content and the
 * order of callbacks. Callbacks that the SDK posts arrive only after idle() runs the main looper.
 * The restart tests mark a stub dead, then fetch the replacement under the same service name to
 * show that registrations carry over. The last test removes several services and checks each
 * manager's fallback value.
 */
package cn.zenvavan.pos.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.pos.sdk.BizServiceProvider;
import cn.zenvavan.pos.sdk.DataChannel;
import cn.zenvavan.pos.sdk.PushManager;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.service.bizInvoke.RequestInvoke;
import cn.zenvavan.service.bizInvoke.RequestResult;
import cn.zenvavan.stub.BizServices;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class BizServicesTest {
	private final DeviceService device = new DeviceService();
	/** What the SDK's listeners heard, in order. */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * The stubs address pushes to this package name.
	 */
	private final String app = RuntimeEnvironment.getApplication().getPackageName();
	private Weipos weipos;

	@Before
	public void connect() {
		weipos = DeviceHost.connect(device);
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One callback is shared by every request, so responses and errors land in heard in the order
	 * they were delivered.
	 */
	private final DataChannel.ResponseCallback response = new DataChannel.ResponseCallback() {
		public void onResponse(String result) { heard.add("response " + result); }
		public void onError(String error) { heard.add("error " + error); }
	};

	private DataChannel openDataChannel() {
		DataChannel channel = weipos.openDataChannel();
		channel.setOnPushDataListener(data -> heard.add("push " + data));
		return channel;
	}

	@Test
	public void dataChannelGetsPushesAndAnswersThem() throws Exception {
		DataChannel channel = openDataChannel();
		BizServices.BizService biz = (BizServices.BizService) device.getService("service_biz");
		// A returnable push with seqNo 7 leaves a call waiting for an answer.
		String call = "{\"sdCode\":\"shop\",\"seqNo\":\"7\",\"returnable\":true}";
		assertTrue(biz.push(app, call));
		// Request 7 answers the waiting call; the stub replies with code 0 and keeps the request
		// JSON in replies. Request 8 has no waiting call and fails with "no request 8".
		channel.request("{\"seqNo\":\"7\",\"total\":100}", response);
		channel.request("{\"seqNo\":\"8\"}", response);
		idle();
		assertEquals(Arrays.asList("push " + call, "response {\"seqNo\":\"7\",\"code\":0}", "error no request 8"), heard);
		assertEquals(100, new JSONObject(biz.replies.get("7")).getInt("total"));
	}

	@Test
	public void dataChannelMeetsTheRestartedServiceAfterItsDeath() throws Exception {
		DataChannel channel = openDataChannel();
		((BizServices.BizService) device.getService("service_biz")).dead = true;
		// After the death, getService hands out a new stub with no waiting calls, so request 1
		// fails. A push from the new stub still reaches the channel's listener.
		BizServices.BizService restarted = (BizServices.BizService) device.getService("service_biz");
		channel.request("{\"seqNo\":\"1\"}", response);
		assertTrue(restarted.push(app, "{\"seqNo\":\"2\"}"));
		idle();
		assertEquals(Arrays.asList("error no request 1", "push {\"seqNo\":\"2\"}"), heard);
	}

	@Test
	public void invokerCallsASubscribedProviderAndGetsItsResponse() {
		BizServices.InvokeService platform = (BizServices.InvokeService) device.getService("service_biz_invoke");
		// bps maps a bp id to the sdCode it provides.
		platform.bps.put("bp1", "shop");
		BizServiceInvoker invoker = weipos.openBizServiceInvoker();
		invoker.setOnResponseListener(new BizServiceInvoker.OnResponseListener() {
			public void onResponse(String sdCode, String seqNo, byte[] result) { heard.add(sdCode + " " + seqNo + " " + new String(result)); }
			public void onFinishSubscribeService(boolean result, String detail) { heard.add(result + " " + detail); }
		});
		RequestInvoke req = new RequestInvoke();
		req.bpId = "bp1";
		// A request made before any subscription is refused with REQ_ERR_NO_SERVICE.
		assertEquals(BizServiceInvoker.REQ_ERR_NO_SERVICE, invoker.request(req).code);
		invoker.subscribeService("bp1", "pay");
		// The unknown bp9 is reported through onFinishSubscribeService(false, "no bp bp9").
		invoker.subscribeService("bp9", "pay");
		// Subscriptions are looked up by the sdCode "shop", not by the bp id.
		assertTrue(invoker.isSubscribeService("shop", "pay"));
		RequestResult rs = invoker.request(req);
		assertEquals(BizServiceInvoker.REQ_SUCCESS, rs.code);

		BizServiceProvider provider = weipos.openBizServiceProvider();
		// A provider's response reaches the invoker's listener once. A second response for the
		// same seqNo finds no callback.
		assertEquals(BizServiceProvider.RESP_SUCCESS, provider.response(rs.seqNo, "paid".getBytes()));
		assertEquals(BizServiceProvider.RESP_ERR_NO_CALLBACK, provider.response(rs.seqNo, "again".getBytes()));
		idle();
		assertEquals(Arrays.asList("true pay", "false no bp bp9", "shop " + rs.seqNo + " paid"), heard);
	}

	@Test
	public void serviceManagerListsProvidersByTypeAndInvokesOne() {
		BizServices.ProviderService platform = (BizServices.ProviderService) device.getService("service_biz_provider");
		// Registers provider p1 with service type 1 and p2 with type 2.
		for (int type = 1; type <= 2; type++) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put(ServiceManager.KEY_PROVIDER_ID, "p" + type);
			p.put(ServiceManager.KEY_SERVICE_TYPE, type);
			platform.providers.add(p);
		}
		ServiceManager services = weipos.openServiceManager();
		services.setEventCallback(new ServiceManager.EventCallback() {
			public void onGetProviders(List<Map<String, Object>> list, int where) { heard.add(where + " " + list.get(0).get(ServiceManager.KEY_PROVIDER_ID) + " of " + list.size()); }
			public void onError(String who) { heard.add("error " + who); }
		});
		// Only p2, the type-2 provider, comes back from this query.
		services.getAllServiceProvider(ServiceManager.SERVICE_TYPE_COLLECT_MONEY);
		services.invokeService(ServiceManager.SERVICE_TYPE_PAYMENT, "p1", null, "tab");
		// Only the call for p1 is recorded as started, and neither call reports an error.
		services.invokeService(ServiceManager.SERVICE_TYPE_PAYMENT, "p2", null, "tab");
		idle();
		assertEquals(Arrays.asList("2 p2 of 1"), heard);
		assertEquals(Arrays.asList("p1 tab null"), platform.started);
	}

	@Test
	public void pushManagerHandsMessagesToTheirConsumerAndReportsTheConnection() throws Exception {
		BizServices.PushService server = (BizServices.PushService) device.getService("service_push");
		PushManager push = weipos.getService(PushManager.class);
		push.registerPushDataConsumer("order", params -> heard.add("order " + params.getString("id")));
		PushManager.HeartStatusListener heart = new PushManager.HeartStatusListener() {
			public void onActive() { heard.add("active"); }
			public void onInactive() { heard.add("inactive"); }
		};
		push.registerHeartListener(heart);
		// push returns true only when a consumer takes the message. "notice" has no consumer.
		assertTrue(server.push("order", new ParamMap("id", "42")));
		assertFalse(server.push("notice", new ParamMap("id", "43")));
		server.connection(true);
		// The heart listener is removed before the connection drops, so "inactive" is never heard.
		assertTrue(push.unregisterHeartListener(heart));
		server.connection(false);
		assertTrue(push.unregisterPushDataConsumer("order"));
		// Once its consumer is unregistered, an "order" push is no longer taken.
		assertFalse(server.push("order", new ParamMap("id", "44")));
		assertEquals(Arrays.asList("order 42", "active"), heard);
	}

	@Test
	public void pushManagerHearsTheConnectionFromTheRestartedService() throws Exception {
		PushManager push = weipos.getService(PushManager.class);
		push.registerHeartListener(new PushManager.HeartStatusListener() {
			public void onActive() { heard.add("active"); }
			public void onInactive() { heard.add("inactive"); }
		});
		((BizServices.PushService) device.getService("service_push")).dead = true;
		BizServices.PushService restarted = (BizServices.PushService) device.getService("service_push");
		// Unregistering a consumer that was never registered returns false.
		assertFalse(push.unregisterPushDataConsumer("order"));
		// The heart listener registered before the death still hears the restarted service.
		restarted.connection(true);
		assertEquals(Arrays.asList("active"), heard);
	}

	@Test
	public void authorizationIsRefused() {
		BizServices.AuthorizeService auth = (BizServices.AuthorizeService) device.getService("service_authorize");
		AuthorizationManager manager = weipos.openAuthorizationManager();
		manager.setAuthorizeCallback(result -> heard.add("result " + result));
		manager.setAuthorizeApplicationList("shop", null, 0, Arrays.asList("app1"));
		// The stub records the application list and refuses the request, which comes back through
		// the callback as AuthorFail.
		manager.requestAuthorize("app1", device.sn, "key");
		idle();
		assertEquals(Arrays.asList("app1"), auth.apps);
		assertEquals(Arrays.asList("result " + AuthorizationManager.AuthorFail), heard);
	}

	@Test
	public void staffEntersWithTheirCard() throws Exception {
		BizServices.AuthorizeService auth = (BizServices.AuthorizeService) device.getService("service_authorize");
		auth.cards.put("s1", "6200");
		auth.logins.put("ann", "pw");
		// The stub holds card 6200 for staff s1 and the login ann/pw, with staff entry switched
		// on.
		auth.staffEnter = true;
		AuthorizationManager manager = weipos.openAuthorizationManager();
		assertTrue(manager.checkStaffEnterStatus());
		assertTrue(manager.checkUserInput("ann", "pw"));
		// startStaffEnter fails until checkUserInputStaffEnter has accepted the right card number.
		// Afterwards the staff info carries that cardNum.
		assertFalse(manager.startStaffEnter("s1"));
		assertFalse(manager.checkUserInputStaffEnter("s1", "6201"));
		assertTrue(manager.checkUserInputStaffEnter("s1", "6200"));
		assertTrue(manager.startStaffEnter("s1"));
		assertEquals("6200", manager.getEnterStaffInfo().getString("cardNum"));
	}

	@Test
	public void withoutTheirServicesCallsGiveTheirErrorValues() {
		// The provider's RESP_NONE below shows it also depends on service_biz_invoke.
		device.remove("service_biz_invoke", "service_authorize", "service_push");
		AuthorizationManager manager = weipos.openAuthorizationManager();
		manager.setAuthorizeCallback(result -> heard.add("result " + result));
		// Without the authorize service, the callback still reports AuthorFail after the looper
		// runs.
		manager.requestAuthorize("app1", "sn", "key");
		idle();
		assertEquals(Arrays.asList("result " + AuthorizationManager.AuthorFail), heard);
		assertNull(manager.getEnterStaffInfo());
		assertEquals(BizServiceInvoker.REQ_NONE, weipos.openBizServiceInvoker().request(new RequestInvoke()).code);
		assertEquals(BizServiceProvider.RESP_NONE, weipos.openBizServiceProvider().response("1", new byte[1]));
		assertFalse(((PushManager) weipos.getService(PushManager.class)).unregisterPushDataConsumer("order"));
	}
}
