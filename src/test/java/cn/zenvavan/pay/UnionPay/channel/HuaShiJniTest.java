/*
 * Checks HuaShiJni's key storage. init sets the directory, setKey(index, data) verifies a key and
 * saves it as key<index>.bin, and decrypt(index, data) uses the saved file, so init has to come
 * before the other two calls. Keys are compared only by check value, never by their bytes.
 */
package cn.zenvavan.pay.UnionPay.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.Files;
import cn.zenvavan.util.data.HEX;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HuaShiJniTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The check value is the first four bytes (eight hex digits) of eight zero bytes encrypted
	 * under the key, so two keys can be matched without printing them.
	 */
	private static String check(byte[] key) throws Exception {
		return HEX.bytesToHex(DES.autoEncrypt(key, new byte[8])).substring(0, 8);
	}

	/** TestPay.testKey 的下发主密钥, 校验值 40826A58; 再解密 Util.macTest 的 PIK, 校验值 6539626B */
	@Test
	public void setKeyWritesTheFileWangPos3ReadsBack() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		HuaShiJni.init(dir);
		// The 20 bytes are a 16-byte key part followed by the four-byte check value 40826A58,
		// which setKey has to match.
		HuaShiJni.setKey(1, HEX.hexToBytes("228F59A263766B322A8C58A562756A3D40826A58"));
		// 同 WangPos3.loadHuasShiKeyInFile: 跳过首字节, 用保存密钥解密
		byte[] rs = Files.readFile(dir + "key1.bin");
		// The file holds one leading byte followed by 16 encrypted bytes.
		assertEquals(17, rs.length);
		byte[] key = DES.autoDecrypt(HEX.hexToBytes("67CB721DF8DF6614D2CC080D993FFA27"), Arrays.copyOfRange(rs, 1, rs.length));
		assertEquals("31313131313131313131313131313131", HEX.bytesToHex(key));
		assertEquals("40826A58", check(key));

		// decrypt works under the key saved for index 1, so it needs a successful setKey first.
		byte[] pik = HuaShiJni.decrypt(1, HEX.hexToBytes("E8A33D627A84428E14B9F65BBF63AA30"));
		assertEquals("6539626B", check(pik));
	}

	@Test
	public void wrongCheckValueIsRefusedAndNothingWritten() throws Exception {
		HuaShiJni.init(tmp.getRoot().getPath() + "/");
		try {
			// Only the last byte of the check value differs from the first test, so the refusal
			// comes from the check alone.
			HuaShiJni.setKey(1, HEX.hexToBytes("228F59A263766B322A8C58A562756A3D40826A59"));
			fail();
		} catch (IllegalArgumentException e) {
		}
		assertFalse(new File(tmp.getRoot(), "key1.bin").exists());
		try {
			// No key1.bin was written, so decrypt fails on the missing file.
			HuaShiJni.decrypt(1, new byte[8]);
			fail();
		} catch (java.io.FileNotFoundException e) {
		}
	}
}
