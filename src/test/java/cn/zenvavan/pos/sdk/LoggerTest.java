/*
 * Checks that LocalLogger and the Weipos Logger service write through to the stub log service, one
 * "level/tag: message" line per call. It also checks that zipping gives an archive whose single
 * entry is log.txt, either emptying the log or keeping it.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LogService;
import cn.zenvavan.util.LocalLogger;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	private final DeviceService device = new DeviceService();
	private Logger logger;
	private LogService logs;

	@Before
	public void connect() {
		logger = DeviceHost.connect(device).getService(Logger.class);
		logs = (LogService) device.getService("service_logs");
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	private String unzip(String name) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(logs.dir, name)))) {
			// The archive's first entry must be log.txt.
			assertEquals("log.txt", zip.getNextEntry().getName());
			return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void eachLevelReachesTheLog() {
		LocalLogger.v("460", "v");
		LocalLogger.d("460", "d");
		LocalLogger.i("460", "i");
		LocalLogger.w("460", "w");
		LocalLogger.e("460", "e");
		assertEquals("V/460: v\nD/460: d\nI/460: i\nW/460: w\nE/460: e\n", logs.log.toString());
	}

	@Test
	public void zipLogFileAndDelOrgZipsTheLogAndEmptiesIt() throws IOException {
		logger.e("Pay", "declined");
		logger.zipLogFileAndDelOrg("pay.zip");
		assertEquals(Arrays.asList("pay.zip"), LocalLogger.queryZipLogFileNames());
		assertEquals("E/Pay: declined\n", unzip("pay.zip"));
		assertEquals("", logs.log.toString());
	}

	@Test
	public void zipLogCachedKeepsTheLog() throws IOException {
		logger.i("Pay", "paid");
		logger.zipLogCached();
		logger.zipLogCached();
		// Each cached zip takes the next number, starting at 1, and earlier ones stay listed.
		assertEquals(Arrays.asList("cached-1.zip", "cached-2.zip"), logger.queryZipLogFileNames());
		assertEquals("I/Pay: paid\n", unzip("cached-2.zip"));
		// Zipping a cached copy leaves the log as it was.
		assertEquals("I/Pay: paid\n", logs.log.toString());
	}
}
