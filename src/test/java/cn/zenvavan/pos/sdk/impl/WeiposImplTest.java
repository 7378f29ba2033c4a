/*
 * Robolectric tests of WeiposImpl's lifecycle and top-level calls. The SDK finds its device
 * service either by name through ShadowServiceManager (registerByName) or by binding an intent the
 * shadow application answers (answerBind). init and destroy report to the listener, whose messages
 * collect in events. WeiposImpl is a singleton, so reset releases it after every test. BootMonitor
 * tests cover the started broadcast, the upgrade progress broadcast and the timeout.
 */
package cn.zenvavan.pos.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.pos.sdk.DataChannel;
import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.MiniLightManager;
import cn.zenvavan.pos.sdk.OperationManager;
import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.PiccManager;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.pos.sdk.TabUIManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.window.IWindowService;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LatticePrinterService;
import cn.zenvavan.stub.MagneticService;
import cn.zenvavan.stub.WindowService;

@RunWith(RobolectricTestRunner.class)
public class WeiposImplTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DeviceService device = new DeviceService();
	/** What the SDK told the app's listener, in order. */
	private final List<String> events = new ArrayList<String>();
	private final Weipos.OnInitListener listener = new Weipos.OnInitListener() {
		public void onInitOk() { events.add("ok"); }
		public void onError(String error) { events.add("error " + error); }
		public void onDestroy() { events.add("destroy"); }
	};

	/** WeiposImpl is a singleton and the host keeps its services across tests: each test starts afresh. */
	@After
	public void reset() {
		DeviceHost.release();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The SDK's listener hears from threads of its own: wait for the first word. */
	private void awaitEvent() throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
		// round so posted callbacks run. It returns on the first event and never fails by itself;
		// a timeout shows up in the following assertion.
		for (int i = 0; i < 500 && events.isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private void registerByName() {
		// Registering the stub under "WeiposService" lets init find it by name.
		// initFindsTheServiceByName checks that no binding is made then.
		ShadowServiceManager.addBinderService("WeiposService", IWeiposService.class, device);
	}

	private void answerBind() {
		// Marking the name unavailable forces the bind path. The action and package intent is
		// answered with the stub as binder.
		ShadowServiceManager.setServiceAvailability("WeiposService", false);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("cn.zenvavan.action.bizservice").setPackage("cn.zenvavan.service"),
				new ComponentName("cn.zenvavan.service", "WeiposService"), device);
	}

	private Weipos connect() {
		registerByName();
		// init reports through the main looper, so connect idles it before returning the
		// singleton.
		WeiposImpl.as().init(app, listener);
		idle();
		return WeiposImpl.as();
	}

	@Test
	public void initFindsTheServiceByName() {
		connect();
		assertEquals(Arrays.asList("ok"), events);
		assertTrue(((WeiposImpl) WeiposImpl.as()).isInit());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void initBindsTheServiceWhenNoneIsRegistered() throws Exception {
		answerBind();
		WeiposImpl.as().init(app, listener);
		awaitEvent();
		assertEquals(Arrays.asList("ok"), events);
		// The bind path must leave exactly one bound connection.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void initWithoutContextReportsAnError() {
		WeiposImpl.as().init(null, listener);
		idle();
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).startsWith("error "));
	}

	@Test
	public void destroyReleasesModulesAndTheBinding() throws Exception {
		answerBind();
		Weipos weipos = WeiposImpl.as();
		weipos.init(app, listener);
		awaitEvent();
		weipos.openMagneticReader();
		MagneticService reader = (MagneticService) device.getService("service_magnetic");
		// Opening the reader records the app's package as holder. destroy must clear it, report
		// destroy, unbind once and clear isInit.
		assertEquals(app.getPackageName(), reader.holder);

		weipos.destroy();
		assertNull(reader.holder);
		assertEquals(Arrays.asList("ok", "destroy"), events);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(((WeiposImpl) weipos).isInit());
	}

	@Test
	public void destroyWhileConnectingReleasesTheBindingAndConnectsNoMore() throws Exception {
		// With the lattice print service absent, the connection is still in progress when destroy
		// runs. Re-adding the service and waiting 1.5 s must neither complete it nor bring isInit
		// back.
		device.remove("service_lattice_print");
		answerBind();
		Weipos weipos = WeiposImpl.as();
		weipos.init(app, listener);
		idle();
		weipos.destroy();
		device.add("service_lattice_print", LatticePrinterService::new);
		Thread.sleep(1500);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(((WeiposImpl) weipos).isInit());
	}

	@Test
	public void destroyAfterAFailedBindRetriesNoMore() {
		// Both the name lookup and the bind fail before destroy. Making the name available
		// afterwards and running the looper for 31 s must not connect, so no retry is left
		// pending.
		ShadowServiceManager.setServiceAvailability("WeiposService", false);
		shadowOf(app).declareActionUnbindable("cn.zenvavan.action.bizservice");
		Weipos weipos = WeiposImpl.as();
		weipos.init(app, listener);
		weipos.destroy();
		registerByName();
		ShadowServiceManager.setServiceAvailability("WeiposService", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(((WeiposImpl) weipos).isInit());
	}

	@Test
	public void aRestartedServiceConnectsAgainAndTellsTheApp() throws Exception {
		answerBind();
		WeiposImpl.as().init(app, listener);
		awaitEvent();
		// The next bind is answered with a fresh DeviceService. When the current one dies, the SDK
		// reports destroy and then ok once it has reconnected.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("cn.zenvavan.action.bizservice").setPackage("cn.zenvavan.service"),
				new ComponentName("cn.zenvavan.service", "WeiposService"), new DeviceService());
		device.die();
		assertEquals(Arrays.asList("ok", "destroy"), events);
		events.clear();
		awaitEvent();
		assertEquals(Arrays.asList("ok"), events);
	}

	@Test
	public void getDeviceInfoComesFromTheDevice() throws Exception {
		device.sn = "WP12345678";
		assertEquals("WP12345678", new JSONObject(connect().getDeviceInfo()).getString("sn"));
	}

	@Test
	public void speechSpeaksOnlyText() {
		Weipos weipos = connect();
		weipos.speech("收款成功");
		// Whitespace-only text is not spoken.
		weipos.speech("  ");
		assertEquals(Arrays.asList("收款成功"), device.spoken);
	}

	@Test
	public void notifyShowsTheNotification() {
		Notification n = new Notification.Builder(app, "pay").setContentTitle("paid").build();
		connect().notify(7, n);
		assertSame(n, device.notifications.get(7));
	}

	@Test
	public void notifyWithoutNotificationReportsAnError() {
		// A null notification shows nothing and reports an error after the initial ok, hence
		// events.get(1).
		connect().notify(7, null);
		idle();
		assertTrue(device.notifications.isEmpty());
		assertTrue(events.get(1), events.get(1).startsWith("error "));
	}

	@Test
	public void getSupportServiceListListsTheDevicesServices() {
		assertEquals(device.getSupportServiceList(), connect().getSupportServiceList());
	}

	@Test
	public void setSuspendViewVisibilityReachesTheWindowService() {
		WindowService window = new WindowService();
		// The window service is looked up by its own name, and this call needs no init.
		ShadowServiceManager.addBinderService("WangposWindowService", IWindowService.class, window);
		WeiposImpl.as().setSuspendViewVisibility(false);
		assertFalse(window.suspendViewVisible);
	}

	@Test
	public void openServiceOpensEachNamedService() {
		// The LinkedHashMap keeps insertion order, so failures show up in a fixed order. Each name
		// must open an instance of its type, and an unknown name gives null.
		Map<String, Class<?>> names = new LinkedHashMap<String, Class<?>>();
		names.put("service_authorize", AuthorizationManager.class);
		names.put("service_biz_invoke", BizServiceInvoker.class);
		names.put("service_biz", DataChannel.class);
		names.put("service_lattice_print", LatticePrinter.class);
		names.put("service_leds", LedLightManager.class);
		names.put("service_magnetic", MagneticReader.class);
		names.put("service_photograph", Photograph.class);
		names.put("service_print", Printer.class);
		names.put("service_psam", PsamManager.class);
		names.put("service_scan", Scanner.class);
		names.put("service_biz_provider", ServiceManager.class);
		names.put("service_sonar", Sonar.class);
		names.put("service_ped", Ped.class);
		names.put("service_tab_ui", TabUIManager.class);
		names.put("service_picc", PiccManager.class);
		names.put("service_mini_camera_light", MiniLightManager.class);
		Weipos weipos = connect();
		for (Map.Entry<String, Class<?>> e : names.entrySet())
			assertTrue(e.getKey(), e.getValue().isInstance(weipos.openService(e.getKey())));
		assertNull(weipos.openService("service_none"));
	}

	@Test
	public void getServiceReturnsTheOpenedModule() {
		Weipos weipos = connect();
		// openMagneticReader and getService return the very same object.
		assertSame(weipos.openMagneticReader(), weipos.getService(MagneticReader.class));
	}

	@Test
	public void getOperationModuleComesFromTheOperationManager() {
		Object module = connect().getOperationModule(OperationManager.DeviceManager.class);
		assertTrue(module instanceof OperationManager.DeviceManager);
	}

	@Test
	public void bootMonitorInitsWhenTheServiceHasStarted() {
		registerByName();
		// With no upgrade callback and zero timeout, startMonitor starts the service with the
		// wangposservice action and inits once ACTION_STARTED is broadcast.
		new BootMonitor(app).startMonitor(null, listener, 0);
		assertEquals("cn.zenvavan.action.wangposservice", shadowOf(app).getNextStartedService().getAction());
		app.sendBroadcast(new Intent(BootMonitor.ACTION_STARTED));
		idle();
		assertEquals(Arrays.asList("ok"), events);
	}

	@Test
	public void bootMonitorPassesOnTheUpgradeProgress() {
		final List<String> progress = new ArrayList<String>();
		new BootMonitor(app).startMonitor(new BootMonitor.SystemUpgradeOnBootCallback() {
			public void onUpgrade(int type, int value, int max, String message) {
				progress.add(type + " " + value + "/" + max + " " + message);
			}
		}, null, 0);
		// The progress extras pass to onUpgrade; the expected line shows PROGRESS_INSTALL_SYS as 3
		// and max as 100.
		app.sendBroadcast(new Intent(BootMonitor.ACTION_UPGRADE).putExtra("progressType", BootMonitor.PROGRESS_INSTALL_SYS)
				.putExtra("progress", 40).putExtra("message", "安装中"));
		idle();
		assertEquals(Arrays.asList("3 40/100 安装中"), progress);
	}

	@Test
	public void bootMonitorInitsAfterTheTimeout() throws Exception {
		registerByName();
		// With no started broadcast, the 200 ms timeout alone must trigger init.
		new BootMonitor(app).startMonitor(null, listener, 200);
		awaitEvent();
		assertEquals(Arrays.asList("ok"), events);
	}
}
