package cn.zenvavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenvavan.pos.sdk.Logger;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LogService;

@RunWith(RobolectricTestRunner.class)
public class LocalLoggerTest {
	private final DeviceService device = new DeviceService();

	@After
	public void tearDown() {
		DeviceHost.release();
	}

	@Test
	public void writesThroughTheSdkLoggerAndListsTheExportedZips() {
		Logger logger = (Logger) DeviceHost.connect(device).getService(Logger.class);
		LocalLogger.i(LocalLogger.LogTag_HuaShi, "sign in");
		LocalLogger.w("461", "no paper");
		LogService logs = (LogService) device.getService("service_logs");
		assertEquals("I/460: sign in\nW/461: no paper\n", logs.log.toString());
		assertTrue(LocalLogger.queryZipLogFileNames().isEmpty());
		logger.zipLogFileAndDelOrg("20161201.zip");
		assertEquals(Arrays.asList("20161201.zip"), LocalLogger.queryZipLogFileNames());
	}
}
