/*
 * Tests InstallManager, WPOSInstall and Stm32Manager against Installers stubs. InstallManager
 * reports results through an install callback, Stm32Manager posts messages to the events Handler,
 * and both are recorded in heard. packageFile writes a small file into the app cache so the
 * install calls have a real path. Stm32 upgrade messages arrive on the main looper, so idle() runs
 * before heard is checked. The last test removes all three services and checks their fallback
 * values.
 */
package cn.zenvavan.pos.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.zenvavan.pos.sdk.InstallManager;
import cn.zenvavan.pos.sdk.Stm32Manager;
import cn.zenvavan.pos.sdk.WPOSInstall;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.Installers;

@RunWith(RobolectricTestRunner.class)
public class InstallersTest {
	private final DeviceService device = new DeviceService();
	/** What the SDK's listeners heard, in order. */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Records each message Stm32Manager posts as "event" followed by its what code, on the main
	 * looper.
	 */
	private final Handler events = new Handler(Looper.getMainLooper(), msg -> heard.add("event " + msg.what));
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

	private String packageFile(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The bytes are the ZIP local file header signature, so the file looks like an archive.
		Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4});
		return file.getPath();
	}

	@Test
	public void installManagerInstallsDownloadsAndUninstalls() throws Exception {
		Installers.InstallService installer = (Installers.InstallService) device.getService("service_install");
		installer.store.addAll(Arrays.asList("shop", "menu"));
		InstallManager manager = weipos.getService(InstallManager.class);
		manager.setInstallCallback((name, state) -> heard.add(name + " " + state));
		// installPackage returns true even for a missing file and reports the failure later as
		// state -3. The reported name is the file name without ".zip".
		assertTrue(manager.installPackage(packageFile("cn.pay.zip")));
		assertTrue(manager.installPackage("/nowhere/cn.gone.zip"));
		assertTrue(manager.installPackageForPath(packageFile("cn.card.zip")));
		// installPackageForPath checks the file and returns false for a missing one. Its
		// successful install of cn.card is not reported to the callback.
		assertFalse(manager.installPackageForPath("/nowhere/cn.gone.zip"));
		assertTrue(manager.downloadPackage(Arrays.asList("shop")));
		// onlydownloadPackage downloads without installing. "none" is not in the store and is
		// skipped.
		assertTrue(manager.onlydownloadPackage(Arrays.asList("menu", "none")));
		// Uninstalling cn.pay removes it from installed, which leaves cn.card and shop.
		assertTrue(manager.unInstallPackage("cn.pay"));
		idle();
		assertEquals(Arrays.asList("cn.pay 1", "cn.gone -3", "shop 1"), heard);
		assertEquals(new HashSet<String>(Arrays.asList("cn.card", "shop")), installer.installed);
		assertEquals(new HashSet<String>(Arrays.asList("shop", "menu")), installer.downloaded);
	}

	@Test
	public void wposInstallInstallsSilentlyAndKeepsTheFeature() throws Exception {
		Installers.WposInstallService installer = (Installers.WposInstallService) device.getService("service_wposinstall");
		WPOSInstall install = weipos.getService(WPOSInstall.class);
		// The stub records which installer package installed cn.pay. A missing file gives
		// FAILED_INVALID_URI.
		assertEquals(Installers.SUCCEEDED, install.installSilentAsync(RuntimeEnvironment.getApplication(), packageFile("cn.pay.apk"), "cn.store"));
		assertEquals(Installers.FAILED_INVALID_URI, install.installSilentAsync(RuntimeEnvironment.getApplication(), "/nowhere/cn.gone.apk", "cn.store"));
		assertEquals("cn.store", installer.installed.get("cn.pay"));
		// The feature string round-trips through the service.
		install.setFeature("appkey-1");
		assertEquals("appkey-1", install.getFeature());
	}

	@Test
	public void stm32TellsItsVersionClearsAndReportsUpgrades() throws Exception {
		Installers.Stm32Service mcu = (Installers.Stm32Service) device.getService("service_stm32");
		mcu.memory.put("key", new byte[8]);
		Stm32Manager manager = weipos.getService(Stm32Manager.class);
		manager.setCallbackHandler(events);
		// clearAll empties the MCU memory held by the stub.
		manager.clearAll();
		assertTrue(mcu.memory.isEmpty());
		// An upgrade to the version already held gives MSG_NEWEST alone, as the restart test shows
		// with 2.0.0. A new version gives progress and then success, and getVersion reports it.
		mcu.upgrade("1.0.0");
		mcu.upgrade("1.1.0");
		idle();
		assertEquals("1.1.0", manager.getVersion());
		assertEquals(Arrays.asList("event " + Stm32Manager.MSG_NEWEST, "event " + Stm32Manager.MSG_PROGRESS_UPDATE,
				"event " + Stm32Manager.MSG_SUCCESS), heard);
	}

	@Test
	public void stm32EventsComeFromTheRestartedServiceAfterItsDeath() throws Exception {
		Stm32Manager manager = weipos.getService(Stm32Manager.class);
		// The handler set before the death still receives events from the restarted service.
		manager.setCallbackHandler(events);
		((Installers.Stm32Service) device.getService("service_stm32")).dead = true;
		Installers.Stm32Service restarted = (Installers.Stm32Service) device.getService("service_stm32");
		restarted.version = "2.0.0";
		// getVersion reads from the restarted stub.
		assertEquals("2.0.0", manager.getVersion());
		restarted.upgrade("2.0.0");
		idle();
		assertEquals(Arrays.asList("event " + Stm32Manager.MSG_NEWEST), heard);
	}

	@Test
	public void withoutTheirServicesCallsGiveTheirErrorValues() throws Exception {
		device.remove("service_install", "service_wposinstall", "service_stm32");
		assertFalse(((InstallManager) weipos.getService(InstallManager.class)).installPackage(packageFile("cn.pay.zip")));
		WPOSInstall install = weipos.getService(WPOSInstall.class);
		// Without its service, installSilentAsync returns PackageUtils_INSTALL_FAILED_OTHER even
		// with a null context.
		assertEquals(WPOSInstall.PackageUtils_INSTALL_FAILED_OTHER, install.installSilentAsync(null, packageFile("cn.pay.apk"), "cn.store"));
		assertNull(install.getFeature());
		assertNull(((Stm32Manager) weipos.getService(Stm32Manager.class)).getVersion());
	}
}
