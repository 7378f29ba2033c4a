/*
 * Robolectric tests for the SDK's smaller device managers: sonar, camera, LEDs, mini lights, tab
 * UI, network address, SDK lock, dock picture and blue box. Each is backed by a stub service from
 * Others or Lights, fetched through DeviceService. Each test connects through DeviceHost before it
 * runs and releases after, and listener results are logged as text in heard. Callbacks posted to
 * the main looper arrive only when idle() runs, so tests call it before asserting on heard.
 */
package cn.zenvavan.pos.sdk.impl;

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
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.pos.sdk.BlueBoxManager;
import cn.zenvavan.pos.sdk.DockPictureManager;
import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.MiniLightManager;
import cn.zenvavan.pos.sdk.NetworkAddressManager;
import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.SdkLockManager;
import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.pos.sdk.TabUIManager;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.Lights;
import cn.zenvavan.stub.Others;

@RunWith(RobolectricTestRunner.class)
public class OthersTest {
	private final DeviceService device = new DeviceService();
	/** What the SDK's listeners heard, in order. */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * One callback serves both getNetworkAddress and initNetworkAddress, logging "ok" or "failed"
	 * so their order can be asserted together.
	 */
	private final NetworkAddressManager.NetworkCallback network = new NetworkAddressManager.NetworkCallback() {
		public void onSuccess() { heard.add("ok"); }
		public void onFailed() { heard.add("failed"); }
	};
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
	 * Writes the given bytes to a file in the app's cache directory and returns its path, so
	 * sendPicture reads a real file. A file of the same name is overwritten.
	 */
	private String file(String name, byte... content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file.getPath();
	}

	@Test
	public void sonarHearsWhatWasSentWhileRunning() throws Exception {
		Others.SonarService mic = (Others.SonarService) device.getService("service_sonar");
		Sonar sonar = weipos.openSonar();
		sonar.setOnReceiveListener(buffer -> heard.add(new String(buffer)));
		// RUNTYPE_BOTH lets the same sonar both send and receive.
		sonar.init(Sonar.RUNTYPE_BOTH);
		sonar.send("hi".getBytes());
		// Feeding back exactly what the stub played for "hi" makes the listener hear it.
		mic.hear(mic.played.get(0));
		// While paused, the send is expected not to play (played keeps one entry) and what is
		// heard is dropped. After resume hearing works again, and after release it stops, leaving
		// only "hi" and "back".
		sonar.pause();
		sonar.send("lost".getBytes());
		mic.hear("lost".getBytes());
		sonar.resume();
		mic.hear("back".getBytes());
		sonar.release();
		mic.hear("after".getBytes());
		idle();
		assertEquals(Arrays.asList("hi", "back"), heard);
		assertEquals(1, mic.played.size());
	}

	@Test
	public void photographTakesAndPicksPictures() {
		Others.CameraService camera = (Others.CameraService) device.getService("service_photograph");
		// These bytes are what the camera stub returns as a picture, and the delivered images are
		// compared against them.
		camera.scene = new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2};
		List<byte[]> images = new ArrayList<byte[]>();
		Photograph photo = weipos.openPhotograph();
		photo.setResultListener((what, image, error) -> {
			heard.add(what + " " + error);
			images.add(image);
		});
		// pickImage(false) is expected to cancel with no error. takePicture(false) and
		// pickImage(true) both succeed with the scene bytes; the first, cancelled image is not
		// checked.
		photo.pickImage(false);
		photo.takePicture(false);
		photo.pickImage(true);
		idle();
		assertEquals(Arrays.asList(Photograph.RESULT_CANCEL + " null", Photograph.RESULT_OK + " null", Photograph.RESULT_OK + " null"), heard);
		assertArrayEquals(camera.scene, images.get(1));
		assertArrayEquals(camera.scene, images.get(2));
	}

	@Test
	public void ledsLightAndFlash() {
		Lights.LedService leds = (Lights.LedService) device.getService("service_leds");
		LedLightManager manager = weipos.openLedLightManager();
		// Red and green are lit together. Flashing green must leave only red in lit and green in
		// flashing, and a flash with colour 0x01 is refused.
		manager.setLedlightState(LedLightManager.COLOR_RED | LedLightManager.COLOR_GREEN, true);
		assertTrue(manager.flash(LedLightManager.COLOR_GREEN, 200, 300));
		assertFalse(manager.flash(0x01, 200, 300));
		assertEquals(LedLightManager.COLOR_RED, leds.lit);
		assertEquals(LedLightManager.COLOR_GREEN, leds.flashing);
	}

	@Test
	public void miniLightsSwitchRedAndWhite() {
		MiniLightManager light = weipos.openMiniLightManager();
		light.openRedCloseWhite();
		// Status reads 1 for on and 0 for off, joined so one assertion covers both lights.
		assertEquals("1 0", light.getRedStutas() + " " + light.getWhiteStutas());
		light.closeRedOpenWhite();
		assertEquals("0 1", light.getRedStutas() + " " + light.getWhiteStutas());
		light.openRedAndWhite();
		assertEquals("1 1", light.getRedStutas() + " " + light.getWhiteStutas());
		// Both lights go off, then only white is switched back on.
		light.closeRedAndWhite();
		light.setWhiteStutas(1);
		assertEquals("0 1", light.getRedStutas() + " " + light.getWhiteStutas());
		light.setRedStutas(1);
		assertEquals(1, light.getRedStutas());
	}

	@Test
	public void tabUIAddsListsAndRemovesApps() {
		TabUIManager tab = weipos.openTabUIManager();
		// Adding a package already present returns false, as does removing one that is absent. The
		// list keeps what remains, in this case "cn.shop".
		assertTrue(tab.setAppCustomSet("cn.pay"));
		assertFalse(tab.setAppCustomSet("cn.pay"));
		assertTrue(tab.setAppCustomSet("cn.shop"));
		assertTrue(tab.removeAppCustomSet("cn.pay"));
		assertFalse(tab.removeAppCustomSet("cn.pay"));
		assertEquals(Arrays.asList("cn.shop"), tab.getAppCustomSet());
	}

	@Test
	public void tabUIAnswersFalseWhenItsServiceDiedAndStaysAway() {
		TabUIManager tab = weipos.openTabUIManager();
		((Others.TabUIService) device.getService("service_tab_ui")).dead = true;
		// The stub is marked dead and also removed, so the manager opened earlier can neither
		// reach it nor find it again. Every call then gives its error value.
		device.remove("service_tab_ui");
		assertFalse(tab.setAppCustomSet("cn.pay"));
		assertFalse(tab.removeAppCustomSet("cn.pay"));
		assertNull(tab.getAppCustomSet());
	}

	@Test
	public void networkAddressIsFetchedWhileOnline() {
		Others.NetworkAddressService net = (Others.NetworkAddressService) device.getService("service_networkAddress");
		// Offline, both calls report failed. Once online, both report ok. acc is read back through
		// getAccStatus.
		net.online = false;
		net.acc = true;
		NetworkAddressManager manager = weipos.openNetworkAddressManager();
		manager.getNetworkAddress(network);
		manager.initNetworkAddress(network);
		net.online = true;
		manager.initNetworkAddress(network);
		manager.getNetworkAddress(network);
		idle();
		assertEquals(Arrays.asList("failed", "failed", "ok", "ok"), heard);
		assertTrue(manager.getAccStatus());
	}

	@Test
	public void sdkLockIsHeldByOneAppAtATime() {
		Others.LockService lock = (Others.LockService) device.getService("service_sdk_lock");
		SdkLockManager manager = weipos.getService(SdkLockManager.class);
		// The first request records this app's calling uid as holder.
		manager.reqLock(1000);
		int app = lock.holder;
		// Under another uid the short request does not take the lock and its release does nothing.
		// Only the holder's uid frees it, which sets holder to -1.
		ShadowBinder.setCallingUid(app + 1);
		manager.reqLock(50);
		manager.releaseLock();
		assertEquals(app, lock.holder);
		ShadowBinder.setCallingUid(app);
		manager.releaseLock();
		assertEquals(-1, lock.holder);
	}

	@Test
	public void dockShowsPicturesItCanRead() throws Exception {
		Others.DockPictureService dock = (Others.DockPictureService) device.getService("service_picture");
		DockPictureManager manager = weipos.getService(DockPictureManager.class);
		// The first file's bytes are accepted, text content gives IMG_FORMAT_INVALID and a missing
		// path gives IMG_PATH_INVALID. dock.shown holds the accepted file's bytes, so its second
		// byte is 'P'.
		assertEquals(DockPictureManager.IMG_SUCCESS, manager.sendPicture(file("a.png", (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G')));
		assertEquals(DockPictureManager.IMG_FORMAT_INVALID, manager.sendPicture(file("a.txt", (byte) 'h', (byte) 'i')));
		assertEquals(DockPictureManager.IMG_PATH_INVALID, manager.sendPicture("/nowhere/b.png"));
		assertEquals('P', dock.shown[1]);
	}

	@Test
	public void blueBoxConnectsShowsValuesAndTellsItsSn() {
		Others.BlueBoxService box = (Others.BlueBoxService) device.getService("service_bluebox");
		BlueBoxManager manager = weipos.getService(BlueBoxManager.class);
		manager.setOnInitListener(new BlueBoxManager.InitConnectCallback() {
			@Override
			public void onInitResult(int result, String sn) {
				heard.add(result + " " + sn);
			}
		});
		// Before open, sendValue answers BLUETOOTH_CLOSE. Opening without a box SN gives
		// BLUETOOTH_DISCONNECT, and the init listener hears -2 with a null SN.
		assertEquals(BlueBoxManager.BLUETOOTH_CLOSE, manager.sendValue("1.00"));
		assertEquals(BlueBoxManager.BLUETOOTH_DISCONNECT, manager.open());
		box.boxSn = "BB01";
		// With boxSn set, open succeeds and the listener hears 0 with the SN. Values sent
		// afterwards reach the box's shown list.
		assertEquals(0, manager.open());
		assertEquals(0, manager.sendValue("12.50"));
		assertEquals("BB01", manager.getSn());
		assertEquals(Arrays.asList("-2 null", "0 BB01"), heard);
		assertEquals(Arrays.asList("12.50"), box.shown);
	}

	@Test
	public void withoutTheirServicesCallsGiveTheirErrorValues() {
		// These services are removed before any manager is opened. openSonar and
		// openNetworkAddressManager then report errors naming the manager through the init
		// listener, and the other managers return their error values.
		device.remove("service_sonar", "service_networkAddress", "service_bluebox", "service_picture",
				"service_mini_camera_light", "service_leds", "service_tab_ui");
		weipos.setOnInitListener(new Weipos.OnInitListener() {
			public void onInitOk() { }
			public void onError(String error) { heard.add(error); }
			public void onDestroy() { }
		});
		weipos.openSonar();
		weipos.openNetworkAddressManager();
		idle();
		assertTrue(heard.toString(), heard.get(0).contains("Sonar"));
		assertTrue(heard.toString(), heard.get(1).contains("NetworkAddressManager"));
		BlueBoxManager box = weipos.getService(BlueBoxManager.class);
		assertEquals(BlueBoxManager.BLUETOOTH_SEND_FAIL, box.open());
		// With no service, getSn gives an empty string, while getAppCustomSet gives null.
		assertEquals("", box.getSn());
		assertEquals(DockPictureManager.IMG_UNKNOWN_ERROR, ((DockPictureManager) weipos.getService(DockPictureManager.class)).sendPicture("/a.png"));
		assertEquals(-1, weipos.openMiniLightManager().getRedStutas());
		assertFalse(weipos.openLedLightManager().flash(LedLightManager.COLOR_RED, 1, 1));
		assertNull(weipos.openTabUIManager().getAppCustomSet());
		assertFalse(weipos.openNetworkAddressManager().getAccStatus());
	}
}
