// Stand-in for the device's PIN pad ("service_ped"): holds the keys written to it and does DES, MAC and ISO-0 PIN blocks with them, shows the PIN dialog (the customer is a test: enterPin, cancel, or the timeout) and keeps the key/value store.
package cn.zenvavan.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.service.ped.IEventCallback;
import cn.zenvavan.service.ped.IPedService;
import cn.zenvavan.service.ped.PwdDlgConfig;
import cn.zenvavan.util.data.HEX;

/**
 * Keys are kept by type and index (Ped.PED_*). writeKey takes bufIn plain when srcKeyType is PED_EXPRESS, else
 * decrypts it with the source key; mode 1 checks it against aucCheckBufIn, the first bytes of the key's encryption
 * of eight zero bytes. Only DES keys (8, 16 or 24 bytes, Algthflag_DES). calcDES uses the data key (PED_TDK, else
 * PED_TEK) at keyIdx, getMac the MAC key (PED_TAK), the PIN dialog the PIN key (PED_TPK).
 */
public class PedService extends IPedService.Stub {
	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final SecureRandom random = new SecureRandom();
	private final Handler main = new Handler(Looper.getMainLooper());
	private IEventCallback callback;
	/** Title of the PIN dialog on screen, null when none is. */
	public String dialogTitle;
	private List<String> pinLengths;
	private String card;
	private int pinKeyIdx, dialogs;
	private byte bypass;
	/** The app's own PIN dialog last shown, and the texts the app put on the dialog's views, by view id. */
	public PwdDlgConfig customDialog;
	public final Map<Integer, String> texts = new HashMap<Integer, String>();
	/** The service's process died: its binder no longer answers. */
	public volatile boolean dead;

	/** DES with an 8-byte key, triple DES with 16 or 24; mode as calcDES (bit 0 encrypt, bit 1 CBC from a zero IV). */
	private static byte[] crypt(byte[] key, byte[] data, int mode) {
		if (key == null || data == null || data.length % 8 != 0)
			return null;
		try {
			String alg = key.length == 8 ? "DES" : "DESede";
			Cipher c = Cipher.getInstance(alg + ((mode & 2) != 0 ? "/CBC/NoPadding" : "/ECB/NoPadding"));
			SecretKeySpec k = new SecretKeySpec(key.length == 16 ? join(key, Arrays.copyOf(key, 8)) : key, alg);
			int op = (mode & 1) != 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if ((mode & 2) != 0)
				c.init(op, k, new IvParameterSpec(new byte[8]));
			else
				c.init(op, k);
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private byte[] key(int type, int idx) {
		return keys.get(type + "/" + idx);
	}

	/** Encrypts whole blocks (ECB) with the key of that type and index; null when there is none. For the other devices' stand-ins. */
	public synchronized byte[] encrypt(int keyType, int keyIdx, byte[] data) {
		return crypt(key(keyType, keyIdx), data, Ped.DES_MODE_ENCRYPT);
	}

	private void event(int event, int retCode) {
		try {
			if (callback != null)
				callback.onEvent(event, retCode);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void setEventCallback(IEventCallback callback) {
		this.callback = callback;
	}

	@Override
	public synchronized boolean erase() {
		keys.clear();
		return true;
	}

	@Override
	public synchronized boolean writeKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algthflag, byte[] bufIn, int mode, byte[] aucCheckBufIn) {
		if (algthflag != Ped.Algthflag_DES || bufIn == null || bufIn.length != 8 && bufIn.length != 16 && bufIn.length != 24)
			return false;
		byte[] key = srcKeyType == Ped.PED_EXPRESS ? bufIn.clone() : crypt(key(srcKeyType, srcKeyIdx), bufIn, Ped.DES_MODE_DECRYPT);
		if (key == null || mode == 1 && aucCheckBufIn != null
				&& !Arrays.equals(aucCheckBufIn, Arrays.copyOf(crypt(key, new byte[8], Ped.DES_MODE_ENCRYPT), aucCheckBufIn.length)))
			return false;
		keys.put(dstKeyType + "/" + dstKeyIdx, key);
		return true;
	}

	/** Only ISO 9564 format 0 (mode 0). expPinLenIn: the PIN lengths the dialog takes, e.g. "0,6" (0: no PIN). */
	@Override
	public synchronized void showTPPwdDialog(String title, int keyIdx, String expPinLenIn, String cardNum, int mode, long timeout) {
		if (mode != Ped.MODE_ISO9564_0) {
			event(Ped.EVENT_SHOWPWDDIALOG, Ped.RETCODE_ERR_PWD_MODE);
			return;
		}
		dialogTitle = title;
		pinKeyIdx = keyIdx;
		pinLengths = Arrays.asList(expPinLenIn.split(","));
		card = cardNum;
		final int shown = ++dialogs;
		main.postDelayed(new Runnable() {
			public void run() {
				synchronized (PedService.this) {
					if (dialogs == shown && dialogTitle != null)
						close(Ped.RETCODE_ERR_PWD_OVERTIME);
				}
			}
		}, timeout);
	}

	private void close(int retCode) {
		dialogTitle = null;
		event(Ped.EVENT_SHOWPWDDIALOG, retCode);
	}

	/**
	 * The customer keys in pin and presses OK. A length the dialog does not take is refused (the dialog stays), but
	 * an empty PIN it does not take (nor bypass) ends it with RETCODE_ERR_PWD_NONE. Otherwise the dialog gives the
	 * PIN block (empty when bypassed): ISO-0 of the PIN and the card number, encrypted with the PIN key.
	 */
	public synchronized void enterPin(String pin) throws RemoteException {
		if (dialogTitle == null || !pin.isEmpty() && !pinLengths.contains(String.valueOf(pin.length())))
			return;
		if (pin.isEmpty() && bypass == 0 && !pinLengths.contains("0")) {
			close(Ped.RETCODE_ERR_PWD_NONE);
			return;
		}
		String pan = "0000" + card.substring(card.length() - 13, card.length() - 1);
		byte[] block = HEX.hexToBytes(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		for (int i = 0; i < 8; i++)
			block[i] ^= HEX.hexToBytes(pan)[i];
		block = pin.isEmpty() ? new byte[0] : crypt(key(Ped.PED_TPK, pinKeyIdx), block, Ped.DES_MODE_ENCRYPT);
		if (block == null) {
			close(Ped.RETCODE_ERR_PWD_GETPIN);
		} else {
			dialogTitle = null;
			if (callback != null)
				callback.onInputPwdFinished(block);
		}
	}

	/** The customer presses cancel. */
	public synchronized void cancel() {
		if (dialogTitle != null)
			close(Ped.RETCODE_ERR_PWD_CANCEL);
	}

	@Override
	public synchronized void showCustomTPPwdDialog(PwdDlgConfig config) {
		customDialog = config;
	}

	/** mode 101: the UnionPay ECB MAC (XOR of the 8-byte blocks, as 16 hex digits; encrypt the first 8, XOR the last 8, encrypt; the first 8 hex digits). */
	@Override
	public synchronized byte[] getMac(byte keyIdx, byte[] dataIn, int mode) {
		byte[] key = key(Ped.PED_TAK, keyIdx & 0xff), x = new byte[8];
		if (mode != 101 || key == null)
			return null;
		for (int i = 0; i < dataIn.length; i++)
			x[i & 7] ^= dataIn[i];
		byte[] h = HEX.bytesToHex(x).getBytes(StandardCharsets.US_ASCII), r = crypt(key, Arrays.copyOf(h, 8), Ped.DES_MODE_ENCRYPT);
		for (int i = 0; i < 8; i++)
			r[i] ^= h[8 + i];
		return HEX.bytesToHex(crypt(key, r, Ped.DES_MODE_ENCRYPT)).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
	}

	@Override
	public synchronized byte[] calcDES(byte keyIdx, byte[] dataIn, int mode) {
		byte[] key = key(Ped.PED_TDK, keyIdx & 0xff);
		return crypt(key != null ? key : key(Ped.PED_TEK, keyIdx & 0xff), dataIn, mode);
	}

	@Override
	public byte[] getRandom(int len) {
		byte[] r = new byte[len];
		random.nextBytes(r);
		return r;
	}

	@Override
	public synchronized boolean setBytesValue(String key, byte[] value) {
		values.put(key, value.clone());
		return true;
	}

	@Override
	public synchronized byte[] getBytesValue(String key) {
		Object v = values.get(key);
		return v instanceof byte[] ? ((byte[]) v).clone() : null;
	}

	@Override
	public synchronized boolean setStringValue(String key, String value) {
		values.put(key, value);
		return true;
	}

	@Override
	public synchronized String getStringValue(String key) {
		Object v = values.get(key);
		return v instanceof String ? (String) v : null;
	}

	@Override
	public synchronized boolean removeValue(String key) {
		return values.remove(key) != null;
	}

	@Override
	public synchronized void setPwdDialogText(int viewId, CharSequence value) {
		texts.put(viewId, String.valueOf(value));
	}

	/** Non-zero: an empty PIN is taken (bypass) even when the dialog's lengths do not list 0. */
	@Override
	public synchronized void setSupportbypass(byte supportbypass) {
		bypass = supportbypass;
	}

	/**
	 * Returns false once dead is set, whereas android.os.Binder's isBinderAlive always returns
	 * true for a local binder, since the caller's own process is alive.
	 */
	@Override
	public boolean isBinderAlive() {
		return !dead;
	}

	/**
	 * Returns false once dead is set, whereas android.os.Binder's pingBinder always returns true
	 * for a local object.
	 */
	@Override
	public boolean pingBinder() {
		return !dead;
	}
}
