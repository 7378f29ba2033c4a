/*
 * Tests the PSAM, ESAM and gas card managers against CardServices stubs on a fresh stub device per
 * test. PSAM commands are sent to a card placed in one slot, and the checks cover both the
 * response data and the status words. The ESAM tests encrypt with the public key the ESAM exports,
 * then check what the ESAM will and will not decrypt or store. The gas card is inserted with a
 * name and two passwords, then opened, checked, read and written.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import cn.zenvavan.service.sam.SamResult;
import cn.zenvavan.stub.CardServices;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.util.data.HEX;

@RunWith(RobolectricTestRunner.class)
public class SecureElementsTest {
	/**
	 * The user and admin passwords the stub gas card is inserted with. Writes are made with USER.
	 */
	private static final byte[] USER = "123456".getBytes(), ADMIN = "888888".getBytes();
	private final DeviceService device = new DeviceService();
	private Weipos weipos;

	@Before
	public void connect() {
		weipos = DeviceHost.connect(device);
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	@Test
	public void apdusGoToTheCardInTheSelectedSlot() {
		CardServices.PsamService slots = (CardServices.PsamService) device.getService("service_psam");
		// The card sits only in slot 2, so doCommand returns null until setSelectSlot(SLOT2) is
		// called.
		slots.insert(2, "3F00");
		PsamManager psam = weipos.openPsamManager();
		psam.setBaund("38400");
		assertNull(psam.doCommand(HEX.hexToBytes("0084000008")));
		psam.setSelectSlot(PsamManager.SLOT2);
		SamResult challenge = psam.doCommand(HEX.hexToBytes("0084000008"));
		assertEquals(0x9000, challenge.sw);
		// The challenge answer carries 8 bytes of data with a 9000 status word.
		assertEquals(8, challenge.data.length);
		assertEquals(0x9000, psam.doCommand(HEX.hexToBytes("00A40000023F00")).sw);
		// Selecting a file that is not on the card gives status 6A82.
		assertEquals(0x6A82, psam.doCommand(HEX.hexToBytes("00A40000023F01")).sw);
		// The baud string set through setBaund is passed through to the stub unchanged.
		assertEquals("38400", slots.baud);
	}

	/** Encrypts for the ESAM with the public key that it hands the web server. */
	private static byte[] encryptFor(EsamManager esam, byte[] secret) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// getReqWebServerParam returns the public key in X.509 form. The ESAM decrypts with its
		// matching private key.
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(esam.getReqWebServerParam())));
		return rsa.doFinal(secret);
	}

	@Test
	public void theEsamTakesNoSNFromOutsideAndDecryptsWithItsOwnKeys() throws Exception {
		EsamManager esam = weipos.getService(EsamManager.class);
		byte[] sent = encryptFor(esam, "work key".getBytes());
		// The SN passed in from outside is not stored: isInit stays false, getSN is null and the
		// device is not activated. Decryption still works with the ESAM's own keys.
		esam.saveSNAndWebServerPublicKey(HEX.hexToBytes("0857503132333435364B4559"));
		assertFalse(esam.isInit());
		assertNull(esam.getSN());
		assertFalse(weipos.<OperationManager.DeviceManager>getOperationModule(OperationManager.DeviceManager.class).isActivatedDevice());
		assertEquals("work key", new String(esam.dataDecrypt(sent)));
		assertTrue(esam.isEnable());
		assertEquals(EsamManager.STORE_TYPE_ESAM, esam.getStoreType());
	}

	@Test
	public void clearAllFileWipesTheEsam() throws Exception {
		EsamManager esam = weipos.getService(EsamManager.class);
		byte[] sent = encryptFor(esam, "work key".getBytes());
		assertTrue(esam.saveDeviceSNCode("SN0001"));
		assertEquals("SN0001", esam.getDeviceSNCode());
		// clearAllFile removes both the stored SN and the keys, so the earlier ciphertext no
		// longer decrypts and null comes back.
		esam.clearAllFile();
		assertNull(esam.getDeviceSNCode());
		assertNull(esam.dataDecrypt(sent));
	}

	private GasCardManager gasCard() {
		CardServices.GasCardService reader = (CardServices.GasCardService) device.getService("service_gascard");
		reader.insert("中石化加油卡", USER, ADMIN);
		GasCardManager card = weipos.getService(GasCardManager.class);
		// open and check both return 0 on success.
		assertEquals(0, card.open());
		assertEquals(0, card.check());
		return card;
	}

	@Test
	public void aGasCardIsReadAndWritten() {
		GasCardManager card = gasCard();
		byte[] data = "0000012345FUEL01".getBytes();
		// Reading 18 bytes from offset 1 returns the card name: 6 CJK characters of 3 UTF-8 bytes
		// each.
		assertEquals("中石化加油卡", new String(card.readCardInfo(1, 18), StandardCharsets.UTF_8));
		assertEquals(0, card.write(USER, 12, data));
		// Block 12 can be written, but block 16 is refused with -1. The stub keeps the written
		// bytes at blocks[12].
		assertEquals(-1, card.write(USER, 16, data));
		assertArrayEquals(data, ((CardServices.GasCardService) device.getService("service_gascard")).blocks[12]);
	}
}
