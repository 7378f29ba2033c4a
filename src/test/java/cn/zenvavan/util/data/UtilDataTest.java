package cn.zenvavan.util.data;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

public class UtilDataTest {
	static byte[] h(String s) {
		return HEX.hexToBytes(s);
	}

	@Test
	public void hexIsUpperCaseAndTakesOddLength() {
		assertEquals("0AFF", HEX.bytesToHex(new byte[] { 0x0A, (byte) 0xFF }));
		assertArrayEquals(new byte[] { 0x62, 0x12, (byte) 0xD0 }, h("6212D"));
		assertNull(HEX.hexToBytes(null));
	}

	@Test
	public void paramsBinRoundTrip() throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("MainKey", "31313131313131313131313131313131");
		map.put("商户名", "测试");
		LEDataOutputStream dos = new LEDataOutputStream();
		dos.writeObject(map);
		byte[] bs = dos.toByteArray();
		assertArrayEquals(new byte[] { 2, 0, 0, 0 }, java.util.Arrays.copyOf(bs, 4));
		assertEquals(map, new LEDataInputStream2(bs).readObject());
		try {
			new LEDataInputStream2(null).readObject();
			fail();
		} catch (IOException expected) {
		}
	}
}
