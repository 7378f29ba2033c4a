package cn.zenvavan.nfc.cpu;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import cn.zenvavan.pay.PayException;

public class CpuCardTest {
	@Test
	public void checkThrowsWithTheStatusWord() throws CpuCardException {
		new CpuCard.CmdResult(0x9000, new byte[0]).check(0x9000);
		try {
			new CpuCard.CmdResult(0x6A82, new byte[0]).check(0x9000);
			fail();
		} catch (CpuCardException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("6A82"));
		}
		// a signed AFL byte (SFI >= 16) and 0x80+id keep only their low bytes
		assertEquals("F8", HEX.toBeHex((byte) 0xF8, 1));
		assertEquals("85", HEX.toBeHex(0x80 + 5, 1));
		assertEquals("3F00", HEX.toBeHex(0x3F00, 2));
	}

	@Test
	public void des3CbcChainsOverEcb() throws Exception {
		byte[] key = HEX.hexToBytes("49454D4B41455242214E4143554F5946");
		byte[] iv = HEX.hexToBytes("0102030405060708");
		byte[] data = HEX.hexToBytes("00000000000000001122334455667788");
		byte[] c = DES.des3encrypt(key, iv, data);
		byte[] b1 = data.clone();
		for (int i = 0; i < 8; i++) b1[i] ^= iv[i];
		byte[] c1 = DES.des3encrypt(key, Arrays.copyOf(b1, 8));
		for (int i = 0; i < 8; i++) b1[8 + i] ^= c1[i];
		byte[] c2 = DES.des3encrypt(key, Arrays.copyOfRange(b1, 8, 16));
		assertArrayEquals(c1, Arrays.copyOf(c, 8));
		assertArrayEquals(c2, Arrays.copyOfRange(c, 8, 16));
		assertArrayEquals(data, DES.des3decrypt(key, iv, c));
	}

	/** DA.main on its own card data: the keys and hashes check out, then the issuer certificate (12/26) has expired. */
	@Test
	public void daEndsAtIssuerCertificateExpiry() throws Exception {
		try {
			DA.main(new String[0]);
			fail("the issuer certificate expires 12/26");
		} catch (PayException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("发卡行证书已经失效"));
		}
	}
}
