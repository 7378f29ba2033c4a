package cn.zenvavan.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowIsoDep;

import android.nfc.tech.IsoDep;

@RunWith(RobolectricTestRunner.class)
public class CpuCardBizTest {
	@Test
	public void cardEncryptsEachBlockAndErrorsCarryTheStatusWord() throws Exception {
		IsoDep isoDep = ShadowIsoDep.newInstance();
		shadowOf(isoDep).setTransceiveResponseQueue(new ArrayDeque<byte[]>(Arrays.asList(
				cn.zenvavan.util.data.HEX.hexToBytes("11223344556677889000"),
				cn.zenvavan.util.data.HEX.hexToBytes("88776655443322119000"))));
		byte[] rs = CpuCardBiz.desEncrypt(isoDep, "1234567812345678".getBytes());
		assertTrue(isoDep.isConnected());
		assertEquals("11223344556677888877665544332211", HEX.bytesToHex(rs));

		shadowOf(isoDep).setTransceiveResponseQueue(new ArrayDeque<byte[]>(Arrays.asList(
				cn.zenvavan.util.data.HEX.hexToBytes("6982"))));
		try {
			CpuCardBiz.desEncrypt(isoDep, "12345678".getBytes());
			fail();
		} catch (CpuCardException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("6982"));
		}
	}
}
