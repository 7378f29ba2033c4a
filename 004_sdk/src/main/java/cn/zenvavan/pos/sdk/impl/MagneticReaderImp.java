/*
 * Reads magnetic card data through a remote IMagneticService that is looked up by name from the
 * main service and connected with the package name. Every read first runs checkSelf, which rebinds
 * when the proxy is missing or its binder is dead. Raw reads are returned as bytes. The decode
 * methods turn them into track strings in one of two ways: by parsing id/length records, or by
 * unpacking 5-bit groups from fixed 88-byte blocks. Calling destory disconnects the service; a
 * later read then rebinds it through checkSelf.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.magnetic.IMagneticService;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * 磁卡读卡器接口
 */
final class MagneticReaderImp implements MagneticReader {
	/**
	 * 指定服务名称
	 */
	static final String SERVICE_NAME = "service_magnetic";
	/**
	 * Stays null while the service is unavailable; every caller checks it after checkSelf.
	 */
	private IMagneticService mIMagneticService;
	private WeiposImpl parent = null;

	/**
	 * init runs only when the main service check passes; otherwise the proxy stays null until a
	 * later checkSelf.
	 */
	protected MagneticReaderImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		// 检查设备状态
		if (parent.checkWeiposService()) {
			init();
		}
	}

	/**
	 * A null binder means the device lacks this capability, so a localized init error is sent
	 * instead of connecting. A RemoteException is reported through sendInitErr rather than thrown.
	 */
	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIMagneticService = IMagneticService.Stub.asInterface(binder);
				if (mIMagneticService != null) {
					mIMagneticService.connect(parent.getPkgName());
				}
			} else {
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！",
							"MagneticReader"));
				} else {
					parent.sendInitErr(String.format("Does not support the ability to %1$s !",
							"MagneticReader"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());

		}
	}

	/**
	 * 释放当前接口实例
	 */
	public void destory() {
		// The proxy is cleared even when disconnect fails, so the next checkSelf performs a fresh
		// init.
		if (mIMagneticService != null) {
			try {
				mIMagneticService.disconnect(parent.getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mIMagneticService = null;
		}
	}

	/**
	 * Rebinds when the proxy is null, or its binder is dead or does not answer a ping. It logs the
	 * missing sub-service if init still leaves the proxy null.
	 */
	private void checkSelf() {
		if (!parent.checkWeiposService()) {
			return;
		}
			boolean needRebind = true;
			if (mIMagneticService != null) {
				IBinder binder = mIMagneticService.asBinder();
				if (binder.isBinderAlive() && binder.pingBinder()) {
					needRebind = false;
				}
			}
			if (needRebind) {
				mIMagneticService = null;
				init();
				if (mIMagneticService == null) {
					parent.logCanNotFoundSubService(getClass()
							.getName());
				}
			}
	}

	/** {@inheritDoc} */
	public byte[] readCard() {
		return commReadCard(false);
	}

	/**
	 * Returns null when no service is bound or when the remote read throws anything. orgTrack
	 * selects readCardOrg over readCard.
	 */
	private byte[] commReadCard(boolean orgTrack) {
		byte[] result = null;
		checkSelf();
		if (mIMagneticService != null) {
			try {
				if(orgTrack)
					result = mIMagneticService.readCardOrg();
				else
					result = mIMagneticService.readCard();
			} catch (DeadObjectException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	static final char[] CS5 = "0123456789:;<=>?".toCharArray();
	static final char[] CS7 = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_"
			.toCharArray();

	private static final byte[] mask = { 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1,
			0, 0, 1 };
	private static final byte[] keys5 = new byte[mask.length];
	static {
		for (int i = 0; i < mask.length; i++)
			keys5[i] = (byte) ((mask[i] << 4) | i);
	}

	/**
	 * Checks that the bits above the low nibble equal mask at the nibble's index. For example,
	 * 0x10 passes because mask[0] is 1, while 0x00 fails. Negative bytes always fail, because n >>
	 * 4 is then negative.
	 */
	private static boolean check(int n) {
		int v = n & 0xF;
		return (n >> 4) == mask[v];
	}

	private static char getChar(int b) {
		if (check(b))
			return CS5[b & 0xF];
		return 0;
	}

	/**
	 * Returns the index of the first pair of adjacent end bytes, or 0 when there is none. A pair
	 * at index 0 also yields 0.
	 */
	private static int getDataLen(byte[] bs, byte end) {
		for (int i = 0; i < bs.length - 1; i++)
			if (bs[i] == end && bs[i + 1] == end)
				return i;
		return 0;
	}

	/**
	 * Bit k addresses byte k >> 3, counting bits from the most significant end. The first bit read
	 * becomes bit 0 of each 5-bit value. For example, start 0 and end 16 give 3 values covering
	 * bits 0–4, 5–9 and 10–14; the leftover bit 15 is dropped.
	 */
	private static byte[] getBit5(byte[] bs, int start, int end) {
		if (start <= end) {
			byte[] rs = new byte[(end - start) / 5];
			for (int i = 0; i < rs.length; i++) {
				int ii = start + i * 5;
				int v = 0;
				for (int ib = 0; ib < 5; ib++) {
					v |= ((bs[(ii + ib) >> 3] >> (7 - ((ii + ib) & 7))) & 1) << ib;
				}
				rs[i] = (byte) v;
			}
			return rs;
		} else {
			// When reading backwards, group i starts at bit start-1-5i and walks downward. With 2
			// bytes and start 16, the first group is made of bits 15, 14, 13, 12 and 11.
			byte[] rs = new byte[(start - end) / 5];
			for (int i = 0; i < rs.length; i++) {
				int ii = start - 1 - i * 5;
				int v = 0;
				for (int ib = 0; ib < 5; ib++) {
					v |= ((bs[(ii - ib) >> 3] >> (7 - ((ii - ib) & 7))) & 1) << ib;
				}
				rs[i] = (byte) v;
			}
			return rs;
		}
	}

	/**
	 * Counts the leading values that getChar accepts. It returns the full length when all of them
	 * are accepted.
	 */
	private static int getDataLen(byte[] bs) {
		int rlen = bs.length;
		for (int i = 0; i < bs.length; i++)
			if (getChar(bs[i]) == 0) {
				rlen = i;
				break;
			}
		return rlen;
	}

	private static void not(byte[] bs) {
		for (int i = 0; i < bs.length; i++)
			bs[i] = (byte) ~bs[i];
	}

	/**
	 * Trims the data at the first double 0xFF and rejects 4 or fewer bytes. It then inverts a
	 * copy, so the caller's array is left unchanged.
	 */
	private static String decodeIdByMagcardTrackBData(byte[] bs) {
		int len = getDataLen(bs, (byte) 0xFF);
		if (len <= 4)
			return null;
		bs = Arrays.copyOf(bs, len);
		not(bs);
		String rs = "";
		// Tries all 8 bit offsets reading backwards from the end. It keeps the longest run that
		// starts with ';', and each run stops at '?' or at an invalid value.
		for (int p = 0; p < 8; p++) {
			byte[] ts = getBit5(bs, bs.length * 8 - p, 0);
			if (getChar(ts[0]) == ';' && getChar(ts[1]) != 0) {
				int rlen = getDataLen(ts);
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i < rlen; i++) {
					char c = getChar(ts[i]);
					if (c == 0 || c == '?')
						break;
					sb.append(c);
				}
				if (rs.length() < sb.length())
					rs = sb.toString();
			}
		}
		// When no backward run is longer than 4 characters, the data is read forwards from bit 0
		// instead. A forward match replaces rs even if it is shorter.
		if (rs.length() <= 4) {
			byte[] ts = getBit5(bs, 0, bs.length * 8);
			if (getChar(ts[0]) == ';' && getChar(ts[1]) != 0) {
				int rlen = getDataLen(ts);
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i < rlen; i++) {
					char c = getChar(ts[i]);
					if (c == 0 || c == '?')
						break;
					sb.append(c);
				}
				System.out.println(sb);
				rs = sb.toString();
			}
		}
		// Results shorter than 4 characters are treated as no data.
		if (rs == null || rs.length() < 4)
			rs = null;
		return rs;
	}

	private static String decodeIdByMagcardData(byte[] bs) {
		// Decodes only the 88-byte block at offset 90, and returns null for input shorter than 270
		// bytes.
		if (bs.length < 270)
			return null;
		bs = Arrays.copyOfRange(bs, 90, 90 + 88);
		return decodeIdByMagcardTrackBData(bs);
	}

	/**
	 * Input under 270 bytes returns an array whose three entries are all null.
	 */
	private static String[] decode(byte[] bs) {
		String[] rs = new String[3];
		if (bs.length < 270)
			return rs;
		byte[] tbs = null;
		// Blocks are stored in reverse order: offset 2 goes to index 2, offset 90 to index 1, and
		// offset 178 to index 0.
		tbs = Arrays.copyOfRange(bs, 2, 2 + 88);
		rs[2] = decodeIdByMagcardTrackBData(tbs);
		tbs = Arrays.copyOfRange(bs, 90, 90 + 88);
		rs[1] = decodeIdByMagcardTrackBData(tbs);
		tbs = Arrays.copyOfRange(bs, 178, 178 + 88);
		rs[0] = decodeIdByMagcardTrackBData(tbs);
		return rs;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCardDecodeData() {
		byte bs[] = null;
		bs = readCard();
		if (bs != null) {
			return decodeIdByMagcardData(bs);

		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getCardDecodeThreeTrackData() {
		// Tries the record-format read first. It reads the card again only if that read returns
		// nothing, and then falls back to block decoding.
		byte bs[] = null;
		bs = readCardOrg();
		if (bs != null && bs.length > 0) {
			return decodeMagcardPos3(bs);
		}
		bs = readCard();
		if (bs != null && bs.length > 0) {
			return decode(bs);
		}
		return null;
	}

	/**
	 * Each record is an id byte (1 to 3), a length byte and the payload, decoded with the default
	 * charset. At the end of the stream the id becomes -2, which returns the result. After an
	 * exception, reading resumes from the stream's current position.
	 */
	static String[] decodeMagcardPos3(byte[] bs) {
		String[] result = new String[3];
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
		for (;;) {
			try {
				for (;;) {
					int id = bais.read() - 1;
					int len = bais.read();
					if (id < 0 || id > 2 || len < 0)
						return result;
					byte[] ts = new byte[len];
					bais.read(ts);
					result[id] = new String(ts);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Record format as in decodeMagcardPos3, but with UTF-8. A short payload read or any exception
	 * ends the parse and keeps the entries already decoded. For example, 01 02 'a' 'b' gives index
	 * 0 the value "ab".
	 */
	private String[] decodeFromTLV(byte[] bs) {
		String[] rs = new String[3];
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bs);
			for (;;) {
				int id = bais.read() - 1;
				int len = bais.read();
				if (id < 0 || id > 2 || len < 0)
					break;
				byte[] ts = new byte[len];
				if (len != bais.read(ts))
					break;
				rs[id] = new String(ts, "UTF8");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rs;
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getEncrypt3TrackData(byte dstKeyIdx) {
		checkSelf();
		if(mIMagneticService != null){
			try {
				// dstKeyIdx is passed to the service unchanged. A null reply or a RemoteException
				// yields null.
				byte[] data = mIMagneticService.readEncryptCard(dstKeyIdx);
				if(data == null)
					return null;
				return decodeFromTLV(data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] readCardOrg() {
		return commReadCard(true);
	}

}
