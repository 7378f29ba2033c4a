// Stand-ins for the device's card readers and secure elements: the contactless reader ("service_picc"), the PSAM slots ("service_psam"), the ESAM ("service_esam") and the gas (logic) card reader ("service_gascard"); each answers from the card or chip it holds.
package cn.zenvavan.stub;

import android.nfc.Tag;
import android.os.RemoteException;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import cn.zenvavan.service.gasCard.IGasCardService;
import cn.zenvavan.service.picc.IPiccCallback;
import cn.zenvavan.service.picc.IPiccService;
import cn.zenvavan.service.sam.IEsamService;
import cn.zenvavan.service.sam.IPsamService;
import cn.zenvavan.service.sam.SamResult;
import cn.zenvavan.util.data.HEX;

public final class CardServices {
	private CardServices() {
	}

	/** The contactless reader: tells of a tag entering its field while detecting; the tag's 16-byte blocks are kept by number. */
	public static class PiccService extends IPiccService.Stub {
		private Tag tag;
		private final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
		private boolean detecting;
		private IPiccCallback callback;
		/** The reader's clock as last set. */
		public long clock;

		/** A tag enters the field with blank blocks. */
		public synchronized void present(Tag tag) throws RemoteException {
			this.tag = tag;
			blocks.clear();
			if (detecting && callback != null)
				callback.getTAG(tag);
		}

		/** The tag leaves the field. */
		public synchronized void remove() {
			tag = null;
		}

		@Override
		public synchronized void setPiccCallback(IPiccCallback callback) {
			this.callback = callback;
		}

		@Override
		public synchronized void detect() throws RemoteException {
			detecting = true;
			if (tag != null && callback != null)
				callback.getTAG(tag);
		}

		@Override
		public synchronized void stopDetect() {
			detecting = false;
		}

		@Override
		public synchronized boolean isCardExist() {
			return tag != null;
		}

		@Override
		public synchronized boolean setCurrentTimeMillis(long time) {
			clock = time;
			return true;
		}

		/** 0 and the block in outdata, its length in len[0]; -1 without a tag. */
		@Override
		public synchronized int GetNFCTagReadBlock(int tagId, byte[] outdata, int[] len) {
			byte[] b = NFCTagReadBlock(tagId, len);
			if (b == null)
				return -1;
			System.arraycopy(b, 0, outdata, 0, Math.min(b.length, outdata.length));
			return 0;
		}

		@Override
		public synchronized byte[] NFCTagReadBlock(int tagId, int[] len) {
			if (tag == null)
				return null;
			byte[] b = blocks.containsKey(tagId) ? blocks.get(tagId) : new byte[16];
			len[0] = b.length;
			return b.clone();
		}

		/** 0 once written (padded or cut to 16 bytes), -1 without a tag. */
		@Override
		public synchronized int NFCTagWriteBlock(int tagId, byte[] inData) {
			if (tag == null)
				return -1;
			blocks.put(tagId, Arrays.copyOf(inData, 16));
			return 0;
		}
	}

	/**
	 * Two PSAM slots; a card is known by the files (FIDs or AIDs, hex) it has. Answers to the selected slot's card
	 * while an app holds it: GET CHALLENGE (00 84 00 00 Le) Le random bytes; SELECT (00 A4 P1 P2 Lc data) 9000 when
	 * the card has the file, else 6A82; other instructions 6D00. No card: no answer (null).
	 */
	public static class PsamService extends IPsamService.Stub {
		private final Map<Integer, Set<String>> cards = new HashMap<Integer, Set<String>>();
		private final SecureRandom random = new SecureRandom();
		public String holder, baud;
		public int slot = 1;

		public synchronized void insert(int slot, String... files) {
			cards.put(slot, new HashSet<String>(Arrays.asList(files)));
		}

		@Override
		public synchronized void connect(String pkgName) {
			holder = pkgName;
		}

		@Override
		public synchronized void disconnect(String pkgName) {
			if (pkgName != null && pkgName.equals(holder))
				holder = null;
		}

		@Override
		public synchronized SamResult doCommand(byte[] cmd) {
			Set<String> card = cards.get(slot);
			if (holder == null || card == null || cmd.length < 4)
				return null;
			SamResult r = new SamResult();
			r.sw = 0x6D00;
			if (cmd[1] == (byte) 0x84 && cmd.length == 5) {
				r.data = new byte[cmd[4] & 0xff];
				random.nextBytes(r.data);
				r.sw = 0x9000;
			} else if (cmd[1] == (byte) 0xA4 && cmd.length >= 5) {
				String file = HEX.bytesToHex(Arrays.copyOfRange(cmd, 5, Math.min(cmd.length, 5 + (cmd[4] & 0xff))));
				r.sw = card.contains(file) ? 0x9000 : 0x6A82;
			}
			return r;
		}

		@Override
		public synchronized void setBaund(String baund) {
			baud = baund;
		}

		@Override
		public synchronized void setSelectSlot(byte slot) {
			this.slot = slot;
		}
	}

	/**
	 * The ESAM: its own RSA key pair (the public key, X.509, is what getReqWebServerParam hands the web server), the
	 * device SN code and uid. dataDecrypt: RSA/ECB/PKCS1Padding with its private key. clearAllFile wipes all of it
	 * and makes a new key pair. The SN and the web server's key are issued only by the activation server, a licence
	 * server that nothing here plays, so they stay null and the ESAM is never initialised.
	 */
	public static class EsamService extends IEsamService.Stub {
		private KeyPair keys = newKeys();
		private byte[] uid;
		private String snCode;
		public boolean enabled = true;
		public int storeType = 0;

		private static KeyPair newKeys() {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024);
				return g.generateKeyPair();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void connect(String pkgName) {
		}

		@Override
		public void disconnect(String pkgName) {
		}

		@Override
		public byte[] getSN() {
			return null;
		}

		@Override
		public synchronized byte[] dataDecrypt(byte[] data) {
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
				return c.doFinal(data);
			} catch (GeneralSecurityException e) {
				return null;
			}
		}

		@Override
		public synchronized String getDeviceSNCode() {
			return snCode;
		}

		@Override
		public synchronized boolean saveDeviceSNCode(String code) {
			if (code == null || code.isEmpty())
				return false;
			snCode = code;
			return true;
		}

		@Override
		public synchronized boolean saveUid(byte[] uid) {
			this.uid = uid;
			return uid != null;
		}

		@Override
		public synchronized void clearAllFile() {
			uid = null;
			snCode = null;
			keys = newKeys();
		}

		@Override
		public synchronized byte[] getReqWebServerParam() {
			return keys.getPublic().getEncoded();
		}

		@Override
		public void saveSNAndWebServerPublicKey(byte[] data) {
		}

		@Override
		public byte[] getWebServerPublicKey() {
			return null;
		}

		@Override
		public boolean isEnable() {
			return enabled;
		}

		@Override
		public boolean isInit() {
			return false;
		}

		@Override
		public int getStoreType() {
			return storeType;
		}
	}

	/**
	 * The gas card reader with its logic card: 57 bytes of card information, 64 blocks of 16 bytes, a user password
	 * and an administrator password (6 bytes each, verify takes either) and 3 tries. Status 0 is success, -1 failure.
	 * A wrong password costs a try, a right one restores them; none left locks the card. Writes go only to blocks 12-15, 24-27,
	 * 36-39, 48-51 and 60-63; a new password (block 28 administrator, 32 user) needs a password verified.
	 */
	public static class GasCardService extends IGasCardService.Stub {
		private boolean open, found, verified;
		private byte[] info, userPwd, adminPwd;
		/** The card's blocks; null while no card is inserted. */
		public byte[][] blocks;
		private int tries;

		public synchronized void insert(String info, byte[] userPwd, byte[] adminPwd) {
			this.info = Arrays.copyOf(info.getBytes(), 57);
			this.userPwd = userPwd;
			this.adminPwd = adminPwd;
			blocks = new byte[64][16];
			tries = 3;
		}

		@Override
		public synchronized int open() {
			open = true;
			return 0;
		}

		@Override
		public synchronized int close() {
			open = found = verified = false;
			return 0;
		}

		@Override
		public synchronized int check() {
			found = open && blocks != null;
			verified = false;
			return found ? 0 : -1;
		}

		@Override
		public synchronized byte[] readCardInfo(int idx, int size) {
			if (!found || idx < 1 || size < 1 || size > 0x20 || idx + size - 1 > 57)
				return null;
			return Arrays.copyOfRange(info, idx - 1, idx - 1 + size);
		}

		@Override
		public synchronized int verify(byte[] pwd) {
			if (!found || tries == 0)
				return -1;
			verified = Arrays.equals(pwd, userPwd) || Arrays.equals(pwd, adminPwd);
			tries = verified ? 3 : tries - 1;
			return verified ? 0 : -1;
		}

		@Override
		public synchronized int write(byte[] pwd, int idx, byte[] data) {
			int sector = idx / 4;
			if (verify(pwd) != 0 || idx < 0 || sector > 15 || sector == 0 || sector % 3 != 0 || data.length != 16)
				return -1;
			blocks[idx] = data.clone();
			return 0;
		}

		@Override
		public synchronized int Logic_ReadPWDegree(byte[] outData) {
			if (!found)
				return -1;
			outData[0] = (byte) tries;
			return 0;
		}

		@Override
		public synchronized int Logic_ModifyPW(int pwLen, byte[] pwData) {
			if (!verified || pwData.length != 6 || pwLen != 28 && pwLen != 32)
				return -1;
			if (pwLen == 28)
				adminPwd = pwData.clone();
			else
				userPwd = pwData.clone();
			return 0;
		}
	}
}
