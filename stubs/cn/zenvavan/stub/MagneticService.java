// Stand-in for the device's magnetic card reader ("service_magnetic"): holds the card last swiped on it until it is read.
package cn.zenvavan.stub;

import java.util.Arrays;

import cn.zenvavan.service.magnetic.IMagneticService;

public class MagneticService extends IMagneticService.Stub {
	/** Package that holds the reader (connect), null when released. */
	public volatile String holder;
	private String track2;

	/** A card is swiped: its track 2 (digits and '=', without sentinels) waits for the next read. */
	public synchronized void swipe(String track2) {
		this.track2 = track2;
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
		if (track2 == null) return null;
		String s = ";" + track2 + "?";
		track2 = null;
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

	/** Decoded tracks as records: track number, length, characters (only track 2 here). */
	@Override
	public synchronized byte[] readCardOrg() {
		if (track2 == null) return null;
		byte[] t = track2.getBytes();
		track2 = null;
		byte[] rs = new byte[t.length + 2];
		rs[0] = 2;
		rs[1] = (byte) t.length;
		System.arraycopy(t, 0, rs, 2, t.length);
		return rs;
	}

	/** Encrypting needs the PED's keys, which this stand-in does not hold: no data. */
	@Override
	public byte[] readEncryptCard(byte dstKeyIdx) {
		return null;
	}
}
