// Stand-in for the device's magnetic card reader ("service_magnetic"): holds the card last swiped on it until it is read; encrypts its tracks with a key of the PIN pad, which it finds through the device service.
package cn.zenvavan.stub;

import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.magnetic.IMagneticService;
import cn.zenvavan.util.data.HEX;

public class MagneticService extends IMagneticService.Stub {
	/** Package that holds the reader (connect), null when released. */
	public volatile String holder;
	/** Tracks 1 to 3 of the card swiped and not read yet, null when none is. */
	private String[] tracks;

	/** A card is swiped: its track 2 (digits and '=', without sentinels) waits for the next read. */
	public synchronized void swipe(String track2) {
		swipe(null, track2, null);
	}

	/** A card with these tracks (without sentinels, null where it has none) is swiped. */
	public synchronized void swipe(String track1, String track2, String track3) {
		tracks = new String[] {track1, track2, track3};
	}

	@Override
	public void connect(String pkgName) {
		holder = pkgName;
	}

	@Override
	public void disconnect(String pkgName) {
		if (pkgName != null && pkgName.equals(holder))
			holder = null;
	}

	/**
	 * Raw head signal: 270 bytes, track 2 in bytes 90..177 as 5-bit characters (4 data bits low
	 * first, odd parity), ';' .. '?' stored backwards from the end of its run, bits inverted and
	 * ended by two 0xFF bytes; 0xFF (no signal) elsewhere.
	 */
	@Override
	public synchronized byte[] readCard() {
		if (tracks == null || tracks[1] == null) return null;
		String s = ";" + tracks[1] + "?";
		tracks = null;
		byte[] raw = new byte[270];
		Arrays.fill(raw, (byte) 0xff);
		int n = s.length() * 5, end = (n + 7) / 8 * 8;
		for (int k = 0; k < n; k++) {
			int v = s.charAt(k / 5) - '0';
			int code = v | ((Integer.bitCount(v) + 1) & 1) << 4;
			if ((code >> (k % 5) & 1) == 1) {
				int pos = end - 1 - k;
				raw[90 + pos / 8] &= ~(0x80 >> (pos % 8));
			}
		}
		return raw;
	}

	/** Decoded tracks as records: track number, length, characters. */
	@Override
	public synchronized byte[] readCardOrg() {
		return records(null, 0);
	}

	/** Records of the tracks a card has, each as text or, with a PIN pad, as the hex of its bytes padded with zeros to whole blocks and encrypted with the PIN pad's key of that type and index. */
	private byte[] records(PedService ped, int keyIdx) {
		if (tracks == null) return null;
		ByteArrayOutputStream rs = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			if (tracks[i] == null) continue;
			byte[] t = tracks[i].getBytes(StandardCharsets.US_ASCII);
			if (ped != null) {
				t = ped.encrypt(Ped.PED_MAGNET_ENCRYPT, keyIdx, Arrays.copyOf(t, (t.length + 7) / 8 * 8));
				if (t == null) return null;
				t = HEX.bytesToHex(t).getBytes(StandardCharsets.US_ASCII);
			}
			rs.write(i + 1);
			rs.write(t.length);
			rs.write(t, 0, t.length);
		}
		tracks = null;
		return rs.toByteArray();
	}

	/** The tracks encrypted with the PIN pad's PED_MAGNET_ENCRYPT key at dstKeyIdx; null without that key. */
	@Override
	public synchronized byte[] readEncryptCard(byte dstKeyIdx) throws RemoteException {
		IWeiposService device = IWeiposService.Stub.asInterface(ServiceManager.getService("WeiposService"));
		PedService ped = device == null ? null : (PedService) device.getService("service_ped");
		return ped == null ? null : records(ped, dstKeyIdx);
	}
}
