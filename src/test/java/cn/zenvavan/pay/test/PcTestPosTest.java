/*
 * Tests PcTestPos, the JVM terminal used by channel tests. It reads a PosConfig, installs work
 * keys under its main key and encrypts card data. It also stores parameters in WorkDir, so a new
 * instance with the same config sees them. pos() builds every instance on the same temporary
 * WorkDir.
 */
package cn.zenvavan.pay.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.HEX;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PcTestPosTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PcTestPos pos(String channel) throws Exception {
		// Keys and values have spaces around the equals sign. getBatchNo later returning 000002
		// shows that these spaces are trimmed.
		return new PcTestPos(new PosConfig("Channel=" + channel + "\nTerminalNo = 77777770 \nBatchNo = 000002\n"
				+ "MainKey = 31313131313131313131313131313131\nWorkDir = " + tmp.getRoot() + "\n"));
	}

	@After
	public void clearProperties() {
		// The property applies to the whole JVM, so it is cleared to keep it from reaching other
		// tests.
		System.clearProperty("pay.TerminalNo");
	}

	/** Util.macTest 的62域: PIK 校验值 6539626B, MAK 校验值 DB10D91C (主密钥 31×16) */
	@Test
	public void workKeysDecryptUnderTheMainKeyAndEncryptThePin() throws Exception {
		PcTestPos pos = pos("HuaShi");
		// The 40 bytes are two 20-byte parts: the first is the PIK and the second the MAK, and
		// each ends with the check value asserted below.
		byte[] f62 = HEX.hexToBytes("E8A33D627A84428E14B9F65BBF63AA306539626BB2678F923C7E656D0000000000000000DB10D91C");
		HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
		keys.put("PIK", Arrays.copyOf(f62, 20));
		keys.put("MAK", Arrays.copyOfRange(f62, 20, 40));
		pos.setWorkKey(keys);
		// Encrypting eight zero bytes under each installed key reproduces its check value. This
		// shows that setWorkKey decrypted the keys under the main key.
		assertEquals("6539626B", HEX.bytesToHex(pos.encrypt(new byte[8], "PIK")).substring(0, 8));
		assertEquals("DB10D91C", HEX.bytesToHex(pos.encrypt(new byte[8], "MAK")).substring(0, 8));

		Card c = new Card();
		c.pin = "123456";
		c.magneticCardData2 = "6227594325183289=17031010000001800000";
		// encrypt returns a new Card. Track 2's separator becomes D, and the pin becomes the hex
		// PIN block under the PIK, which decrypts to Util.pin2pan of the PIN and the changed
		// track. The card passed in keeps its clear PIN.
		Card e = pos.encrypt(c);
		assertEquals("6227594325183289D17031010000001800000", e.magneticCardData2);
		assertArrayEquals(Util.pin2pan("123456", e.magneticCardData2), pos.decrypt(HEX.hexToBytes(e.pin), "PIK"));
		assertEquals("123456", c.pin);
	}

	@Test
	public void propertiesOverrideConfigAndParamsPersist() throws Exception {
		// The property is set before construction, so it takes precedence over the config's
		// TerminalNo.
		System.setProperty("pay.TerminalNo", "T0000001");
		PcTestPos pos = pos("YiTong");
		assertEquals("T0000001", pos.getTerminalNo());
		assertEquals("000002", pos.getBatchNo());
		assertEquals("000001", pos.getNumber());
		// The batch number plus one, in six digits, turns 000002 into 000003, and the second
		// instance reads it back. That instance's trace number also continues from 000001 to
		// 000002.
		pos.setParam("BatchNo", Util.to(Long.parseLong(pos.getBatchNo()) + 1, 6));
		pos = pos("YiTong");
		assertEquals("000003", pos.getBatchNo());
		assertEquals("000002", pos.getNumber());
	}
}
