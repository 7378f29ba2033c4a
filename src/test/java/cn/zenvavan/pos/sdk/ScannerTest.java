/*
 * Tests the Scanner against a ScannerService stub. The stub's hold method puts a code of a given
 * type in front of the reader. Results reach the listener on the main looper, so results() idles
 * the looper before returning the list. Each result is recorded as the type the listener received,
 * then the code, which may be null. The engine tests feed raw frames through doDecode instead of
 * using held codes.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.service.scan.ScanRuleBean;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.ScannerService;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private final DeviceService device = new DeviceService();
	/**
	 * Entries read "type code", for example "0 6901234567892".
	 */
	private final List<String> results = new ArrayList<String>();
	private final Scanner.OnResultListener listener = new Scanner.OnResultListener() {
		public void onResult(int type, String code) {
			results.add(type + " " + code);
		}
	};
	private Scanner scanner;
	private ScannerService held;

	@Before
	public void connect() {
		scanner = DeviceHost.connect(device).openScanner();
		// held is the stub behind this scanner and is used to present codes to it.
		held = (ScannerService) device.getService("service_scan");
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	/** Results come on the main thread. */
	private List<String> results() {
		shadowOf(Looper.getMainLooper()).idle();
		return results;
	}

	@Test
	public void scanReadsACodeOfItsType() throws Exception {
		// A bar code held before a QR scan is not delivered. Only the QR code held later completes
		// the scan.
		held.hold(Scanner.TYPE_BAR, "6901234567892");
		scanner.scan(Scanner.TYPE_QR, listener);
		assertTrue(results().isEmpty());
		held.hold(Scanner.TYPE_QR, "https://pay.example/1");
		assertEquals(Arrays.asList("0 https://pay.example/1"), results());
	}

	@Test
	public void scanAllReadsAnyCode() throws Exception {
		held.hold(Scanner.TYPE_BAR, "6901234567892");
		// scanAll picks up a code that was already being held before the call.
		scanner.scanAll(listener);
		assertEquals(Arrays.asList("0 6901234567892"), results());
	}

	@Test
	public void scanFilterReadsOnlyCodesWithAPrefix() throws Exception {
		// Judging by the results, a code passes when a rule's text sits at the rule's offset.
		// "28123456" has "28" at 0, not 2, and is dropped. "13281234" has "28" at 2 and is
		// delivered. The "wx" rule matches neither code.
		scanner.scanFilter(Scanner.TYPE_QR, new ScanRuleBean[] {new ScanRuleBean("wx", 0), new ScanRuleBean("28", 2)}, listener);
		held.hold(Scanner.TYPE_QR, "28123456");
		assertTrue(results().isEmpty());
		held.hold(Scanner.TYPE_QR, "13281234");
		assertEquals(Arrays.asList("0 13281234"), results());
	}

	@Test
	public void theEngineDecodesFramesUntilDestroyed() {
		scanner.setOnResultListener(listener);
		assertTrue(scanner.initScanpEngine());
		// The frame is padded with zeros to 16 bytes, which matches the 4 × 4 size passed to
		// doDecode.
		byte[] frame = Arrays.copyOf("6901234567892".getBytes(StandardCharsets.US_ASCII), 16);
		scanner.doDecode(frame, 4, 4);
		// An all-zero frame still produces a result: type 1 with a null code.
		scanner.doDecode(new byte[16], 4, 4);
		scanner.destoryEngine();
		// After destoryEngine, decoding produces no result at all.
		scanner.doDecode(frame, 4, 4);
		assertEquals(Arrays.asList("0 6901234567892", "1 null"), results());
	}

	@Test
	public void stopScanCancelsTheScan() throws Exception {
		scanner.scan(Scanner.TYPE_QR, listener);
		// stopScan ends the scan with a type 2 result. The code held afterwards is not delivered.
		scanner.stopScan();
		held.hold(Scanner.TYPE_QR, "https://pay.example/1");
		assertEquals(Arrays.asList("2 null"), results());
	}

	@Test
	public void aScannerWhoseServiceDiedAnswersFalseAndUsesItOnceBack() {
		// The scanner meets a dead, unregistered service and returns false. Once a new
		// ScannerService is added it looks the service up again instead of keeping the failure.
		held.dead = true;
		device.remove("service_scan");
		assertFalse(scanner.initScanpEngine());
		device.add("service_scan", ScannerService::new);
		assertTrue(scanner.initScanpEngine());
	}
}
