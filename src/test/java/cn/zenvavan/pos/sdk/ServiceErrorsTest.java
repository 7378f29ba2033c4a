/*
 * Builds a stub device with one named service removed, or marks a running stub dead. It then
 * checks what each SDK manager returns and which error text reaches the init listener.
 * connectWithout registers that listener on the WeiposImpl right after connecting. firstError
 * idles the main looper, because errors are posted there. The restart tests show that calls made
 * after a death go to the replacement stub, which DeviceService hands out under the same name.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LatticePrinterService;
import cn.zenvavan.stub.PedService;

/** What the SDK does when a device lacks a service, or when a service's process has died. */
@RunWith(RobolectricTestRunner.class)
public class ServiceErrorsTest {
	/** Errors the app's init listener heard. */
	private final List<String> errors = new ArrayList<String>();

	@After
	public void release() {
		DeviceHost.release();
	}

	/**
	 * Each call makes its own DeviceService, so removing a service affects only the Weipos built
	 * here.
	 */
	private Weipos connectWithout(final String name) {
		DeviceService device = new DeviceService();
		device.remove(name);
		Weipos weipos = DeviceHost.connect(device);
		((WeiposImpl) weipos).setOnInitListener(new Weipos.OnInitListener() {
			public void onInitOk() { }
			public void onError(String error) { errors.add(error); }
			public void onDestroy() { }
		});
		return weipos;
	}

	private String firstError() {
		shadowOf(Looper.getMainLooper()).idle();
		// Throws if no error was posted, which fails the test.
		return errors.get(0);
	}

	@Test
	public void aPrinterWithoutItsServiceReportsIt() {
		Printer printer = connectWithout("service_print").openPrinter();
		printer.cutting();
		// The missing service shows up as -1 from queryPrinterState, while cutting fails silently.
		assertEquals(-1, printer.queryPrinterState());
		// Managers word this error differently: the printer names its implementation class, the
		// Ped its short name, and the PiccManager uses Chinese text. Each test pins the exact
		// string.
		assertEquals("Does not support the ability to cn.zenvavan.pos.sdk.impl.PrinterImp !", firstError());
	}

	@Test
	public void aPedWithoutItsServiceFails() {
		Ped ped = connectWithout("service_ped").openPed();
		assertFalse(ped.writeKey(Ped.PED_EXPRESS, 0, Ped.PED_TMK, 2, Ped.Algthflag_DES, new byte[16], 0, null));
		assertNull(ped.calcDES((byte) 2, new byte[8], Ped.DES_MODE_ENCRYPT));
		assertEquals("Does not support the ability to Ped !", firstError());
	}

	@Test
	public void aPiccManagerWithoutItsServiceNamesIt() {
		PiccManager picc = connectWithout("service_picc").openPiccManager();
		assertFalse(picc.isCardExist());
		assertNull(picc.NFCTagReadBlock(4, new int[1]));
		assertEquals("不支持 PiccManager能力！", firstError());
	}

	@Test
	public void aLoggerWithoutItsServiceWritesTheLocalFile() throws Exception {
		Logger logger = connectWithout("service_logs").getService(Logger.class);
		logger.e("Pay", "offline");
		// Without the log service the entry is appended to Android/log/otherlog under external
		// storage, and the line ends with tag and message.
		byte[] log = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Android/log/otherlog").toPath());
		assertTrue(new String(log, StandardCharsets.UTF_8).endsWith(",Pay,offline\n"));
		assertNull(logger.queryZipLogFileNames());
	}

	@Test
	public void aLoggerWithoutItsServiceOrALogFolderDropsTheEntry() throws Exception {
		Weipos weipos = connectWithout("service_logs");
		// A plain file named Android blocks creating the log folder. The test passes as long as
		// e() does not throw.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android").createNewFile());
		Logger logger = weipos.getService(Logger.class);
		logger.e("Pay", "offline");
	}

	@Test
	public void aPedWhoseServiceDiedUsesTheRestartedOne() throws Exception {
		DeviceService device = new DeviceService();
		Ped ped = DeviceHost.connect(device).openPed();
		final List<Integer> pinBlocks = new ArrayList<Integer>();
		ped.setEventCallback(new Ped.EventCallback() {
			public void onEvent(int event, int retCode) { }
			public void onInputPwdFinished(byte[] pinblk) { pinBlocks.add(pinblk.length); }
		});
		assertTrue(ped.setStringValue("k", "v"));
		((PedService) device.getService("service_ped")).dead = true;
		// The value stored before the death is not in the restarted service, so it reads back as
		// null.
		assertNull(ped.getStringValue("k"));
		// Key writes and PIN entry after the death go to the restarted service.
		assertTrue(ped.writeKey(Ped.PED_EXPRESS, 0, Ped.PED_TPK, 3, Ped.Algthflag_DES, new byte[8], 0, null));
		ped.showTPPwdDialog("请输入密码", 3, "4", "6222021234567890123", Ped.MODE_ISO9564_0, 30000L);
		((PedService) device.getService("service_ped")).enterPin("1234");
		// The PIN block is posted to the main looper. The stub produces 8 bytes for the PIN
		// "1234".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(8), pinBlocks);
	}

	@Test
	public void aPrinterWhoseServiceDiedUsesTheRestartedOne() {
		DeviceService device = new DeviceService();
		Printer printer = DeviceHost.connect(device).openPrinter();
		printer.printText("A", Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.NORMAL, IPrint.Gravity.LEFT);
		LatticePrinterService first = (LatticePrinterService) device.getService("service_print");
		first.dead = true;
		printer.printText("B", Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.NORMAL, IPrint.Gravity.LEFT);
		printer.cutting();
		// "A" stays unprinted in the dead service's pending buffer. Only "B", sent after the
		// death, reaches the new service's paper.
		assertEquals("A", first.pending.toString());
		assertEquals(Arrays.asList("B"), ((LatticePrinterService) device.getService("service_print")).paper);
	}
}
