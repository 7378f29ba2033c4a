/*
 * Helpers for building and checking payment messages: integer and BCD encoders, date strings from
 * the current clock, PIN-block assembly, three DES-based MACs, a length-prefixed socket exchange,
 * and decoders for amounts and balance records. The MAC routines XOR the data down to 8 bytes,
 * either all at once or block by block, and then apply DES from cn.zenvavan.util.data, rethrowing
 * any failure as PayException. doNet frames each request with a two-byte big-endian length and
 * expects the reply framed the same way. The private test methods and main feed fixed inputs
 * through these routines and print the results.
 */
package cn.zenvavan.pay;

import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Calendar;

public class Util {
	/**
	 * Source of left padding for checkAmount12; at most 12 of the zeros are ever taken.
	 */
	private static final String ZEROS = "000000000000000000000000000000000";

	/**
	 * Keeps only the low 16 bits, so 300 (0x012C) gives 01 2C; toLEShort gives 2C 01.
	 */
	public static byte[] toBEShort(int i) {
		byte[] rs = new byte[2];
		rs[0] = (byte) (i >> 8);
		rs[1] = (byte) (i >> 0);
		return rs;
	}

	public static byte[] toLEShort(int i) {
		byte[] rs = new byte[2];
		rs[0] = (byte) (i >> 0);
		rs[1] = (byte) (i >> 8);
		return rs;
	}

	/**
	 * An odd len is rounded up to even so that each byte holds two digits, and adding 100000000
	 * supplies leading zeros. For example, i=123 with len=3 becomes len 4, then "0123", then bytes
	 * 01 23. This holds for len up to 8 and i from 0 to 99999999.
	 */
	public static byte[] toBCD(int i, int len) {
		len += (len & 1);
		String s = Integer.toString(100000000 + i);
		s = s.substring(s.length() - len);
		return toBCD(s);
	}

	/**
	 * p is a byte offset that is turned into a nibble index, and len counts digits read high
	 * nibble first. For example, bytes 12 34 with p=0 and len=3 give 123.
	 */
	public static int getIntFromBCD(byte[] bs, int p, int len) {
		p *= 2;
		int i = 0;
		for (int p2 = p; p2 < p + len; p2++) {
			i *= 10;
			if ((p2 & 1) == 0) {
				i += (bs[p2 / 2] >> 4) & 0xF;
			} else {
				i += (bs[p2 / 2] >> 0) & 0xF;
			}
		}
		return i;
	}

	public static byte[] toBCD(CharSequence s) {
		return toBCD(s, s.length());
	}

	/**
	 * Digits map to their own value. Any other character becomes c-'A'+10 masked to 4 bits, so 'F'
	 * gives 15. Characters past outbc are skipped, and the unused trailing nibbles are set to F,
	 * so "123" with outbc 3 gives 12 3F.
	 */
	public static byte[] toBCD(CharSequence s, int outbc) {
		byte[] rs = new byte[(outbc + 1) / 2];
		int c, z, i;
		int l = s.length();
		for (i = 0; i < l; i++) {
			c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				z = c - '0';
			} else {
				z = c - 'A' + 10 & 0xF;
			}
			if (i >= outbc) {
				continue;
			}
			if ((i & 1) == 0) {
				rs[i / 2] |= (z) << 4;
			} else {
				rs[i / 2] |= (z);
			}
		}
		for (; i < rs.length * 2; i++) {
			if ((i & 1) == 0) {
				rs[i / 2] |= 0xF << 4;
			} else {
				rs[i / 2] |= 0xF;
			}
		}
		return rs;
	}

	/**
	 * Zero-pads by way of 100000000+num, so len must be at most 9 and num must lie in 0..99999999.
	 * For example, to(7,2) gives "07".
	 */
	public static String to(int num, int len) {
		String r = Integer.toString(100000000 + num);
		return r.substring(r.length() - len);
	}

	/**
	 * Writes the lowest len decimal digits from right to left and drops any higher digits, so
	 * to(12345L,2) gives "45".
	 */
	public static String to(long num, int len) {
		char[] r = new char[len];
		while (--len >= 0) {
			r[len] = (char) ('0' + (num % 10));
			num /= 10;
		}
		return new String(r);
	}

	/**
	 * Each of Y, M, D, h, m, s must be followed by one digit that gives the field width; all other
	 * characters are copied as they are. Calendar.getInstance uses the default time zone, and the
	 * month is made 1-based.
	 */
	private static String getDateStr(long now, String format) {
		StringBuilder sb = new StringBuilder();
		int len = format.length();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		for (int i = 0; i < len; i++) {
			char ch = format.charAt(i);
			if (ch == 'Y') {
				int t = c.get(Calendar.YEAR);
				sb.append(to(t, format.charAt(++i) - '0'));
			} else if (ch == 'M') {
				int t = c.get(Calendar.MONTH) + 1;
				sb.append(to(t, format.charAt(++i) - '0'));
			} else if (ch == 'D') {
				int t = c.get(Calendar.DAY_OF_MONTH);
				sb.append(to(t, format.charAt(++i) - '0'));
			} else if (ch == 'h') {
				int t = c.get(Calendar.HOUR_OF_DAY);
				sb.append(to(t, format.charAt(++i) - '0'));
			} else if (ch == 'm') {
				int t = c.get(Calendar.MINUTE);
				sb.append(to(t, format.charAt(++i) - '0'));
			} else if (ch == 's') {
				int t = c.get(Calendar.SECOND);
				sb.append(to(t, format.charAt(++i) - '0'));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String getTime() {
		return getDateStr(System.currentTimeMillis(), "h2m2s2");
	}

	public static String getDate() {
		return getDateStr(System.currentTimeMillis(), "M2D2");
	}

	public static String getYYMMDD() {
		return getDateStr(System.currentTimeMillis(), "Y2M2D2");
	}

	/**
	 * Arrays of unequal length raise RuntimeException. xor2 makes the same check but writes the
	 * result into v1.
	 */
	public static byte[] xor(byte[] v1, byte[] v2) {
		if (v1.length != v2.length) {
			throw new RuntimeException();
		}
		int len = v1.length;
		byte[] rs = new byte[len];
		for (int i = 0; i < len; i++) {
			rs[i] = (byte) (v1[i] ^ v2[i]);
		}
		return rs;
	}

	public static void xor2(byte[] v1, byte[] v2) {
		if (v1.length != v2.length) {
			throw new RuntimeException();
		}
		int len = v1.length;
		for (int i = 0; i < len; i++) {
			v1[i] ^= v2[i];
		}
	}

	/**
	 * Maps each byte to a char in 0-255, so string2bytes(bytes2string(b)) returns b. Chars above
	 * 255 lose their high bits.
	 */
	public static String bytes2string(byte[] bs) {
		char[] cs = new char[bs.length];
		for (int p = 0; p < bs.length; p++) {
			cs[p] = (char) (bs[p] & 0xff);
		}
		return new String(cs);
	}

	public static byte[] string2bytes(String s) {
		byte[] cs = new byte[s.length()];
		for (int p = 0; p < cs.length; p++) {
			cs[p] = (byte) (s.charAt(p));
		}
		return cs;
	}

	/**
	 * XORs bs.length bytes of ps, starting at offset p, into bs in place.
	 */
	private static void xor(byte[] bs, byte[] ps, int p) {
		for (int i = 0; i < bs.length; i++) {
			bs[i] ^= ps[p + i];
		}
	}

	/**
	 * The PIN field has 16 nibbles: the two-digit PIN length, the PIN, then F padding, so PIN
	 * 123456 gives 06123456FFFFFFFF. This is XORed with 0000 followed by the 12 card digits that
	 * precede the last digit. A card part shorter than 13 characters makes substring throw.
	 */
	public static byte[] pin2pan(String pin, String cardNumber) {
		// 将卡号修正
		// 如果存在=号，则截断
		int i = cardNumber.indexOf('=');
		if (i > 0) {
			cardNumber = cardNumber.substring(0, i);
		} else {
			// 如果没有=号，但是有D作为磁道分割符也算上了。
			i = cardNumber.indexOf('D');
			if (i > 0) {
				cardNumber = cardNumber.substring(0, i);
			}
		}
		// 取去掉最后一位后的右12位
		cardNumber = cardNumber.substring(cardNumber.length() - 13,
				cardNumber.length() - 1);
		// For example, card 1234567890123456 leaves 456789012345, so the PAN field is
		// 0000456789012345.
		cardNumber = "0000" + cardNumber;
		// 计算pan
		byte[] pan = toBCD(cardNumber);
		// 组装pin块
		StringBuffer pb = new StringBuffer();
		// Lengths under 10 get a leading 0 so that the length always takes two digits.
		if (pin.length() < 10) {
			pb.append('0');
		}
		pb.append(pin.length());
		pb.append(pin);
		while (pb.length() < 16) {
			pb.append('F');
		}
		byte[] pinBlock = toBCD(pb);
		xor(pinBlock, pan, 0);
		return pinBlock;
	}

	/**
	 * 银联MAC算法
	 */
	public static byte[] yinlianMac(byte[] data, byte[] mackey)
			throws PayException { 
		// Folds the data into 8 bytes by XOR at position i mod 8 and expands them to 16 ASCII hex
		// characters. The first 8 are encrypted with the whole key, the last 8 are XORed in, and
		// the result is encrypted again with single DES under the key's first 8 bytes. The first 8
		// hex characters of that result are returned as ASCII bytes.
		try {
			byte[] rs = new byte[8];
			for (int i = 0; i < data.length; i++) {// 8字节异或
				rs[i & 7] ^= data[i];
			}
			rs = (HEX.bytesToHex(rs).getBytes("UTF8"));
			byte[] rs0 = Arrays.copyOfRange(rs, 0, 8);
			byte[] rs1 = Arrays.copyOfRange(rs, 8, 16);
			rs0 = DES.autoEncrypt(mackey, rs0);
			xor(rs0, rs1, 0);
			// mackey is reassigned to a new truncated array, so this line leaves the caller's key
			// unchanged.
			mackey = Arrays.copyOf(mackey, 8);
			rs0 = DES.encrypt(mackey, rs0);
			return HEX.bytesToHex(rs0).substring(0, 8).getBytes("UTF8");
		} catch (Exception ex) {
			throw new PayException(ex.getMessage(), ex);
		}
	}

	public static byte[] yiTongMac(byte[] data ,byte[] mackey)throws PayException{
		// Same steps as yinlianMac, except that the second encryption also uses DES.autoEncrypt
		// with the full key.
		try {
		    byte[] rs = new byte[8];
		    for (int i = 0; i < data.length; i++) {// 8字节异或
		    	rs[i & 7] ^= data[i];
		    }
		    rs = (HEX.bytesToHex(rs).getBytes("UTF8"));
		    byte[] rs0 = Arrays.copyOfRange(rs, 0, 8);
		    byte[] rs1 = Arrays.copyOfRange(rs, 8, 16);
		    rs0 = DES.autoEncrypt(mackey, rs0);
		    xor(rs0, rs1, 0);
		    rs0 = DES.autoEncrypt(mackey, rs0);
		    return HEX.bytesToHex(rs0).substring(0, 8).getBytes("UTF8");
		} catch (Exception ex) {
			    throw new PayException(ex.getMessage(), ex);
		}
	}
	  
	public static byte[] tongLianMac(byte[] data, byte[] mackey)
			throws PayException { 
		// Chains from a zero start: each 8-byte block is XORed into rs and then encrypted. A short
		// final block acts as if it were zero-padded. All 8 bytes of the result are returned, and
		// empty data gives 8 zero bytes.
		try {
			byte[] rs = new byte[8];
			for (int i = 0; i < data.length; i += 8) {
				for (int p = 0; p < 8 && i + p < data.length; p++) {
					rs[p] ^= data[i + p];
				}
				rs = DES.autoEncrypt(mackey, rs);
			}
			return rs;
		} catch (Exception ex) {
			throw new PayException(ex.getMessage(), ex);
		}
	}

	/**
	 * serv is split at its first colon into host and port, so a missing colon makes substring
	 * throw. send must fit in 16 bits. The read timeout is 20 s, the connect timeout is 40 s, and
	 * the socket is closed on every path.
	 */
	public static byte[] doNet(String serv, byte[] send) throws Exception {
		byte[] pre = toBEShort(send.length);
		pre = Arrays.copyOf(pre, 2 + send.length);
		System.arraycopy(send, 0, pre, 2, send.length);
		send = pre;
		System.out.println("AllSend:" + HEX.bytesToHex(send));
		Socket soc = null;
		System.out.println("SERV: " + serv);
		int i = serv.indexOf(':');
		try {
			soc = new Socket();
			soc.setSoTimeout(20000);
			soc.connect(new InetSocketAddress(serv.substring(0, i), Integer
					.parseInt(serv.substring(i + 1))), 40000);
			System.out.println("connect ok:" + serv);
			soc.getOutputStream().write(send);
			DataInputStream dis = new DataInputStream(soc.getInputStream());
			// The length is read as a signed short, so a reply longer than 32767 bytes gives a
			// negative length and the array allocation fails.
			int len = dis.readShort();
			System.out.println("read data len:" + len);
			byte[] rs = new byte[len];
			dis.readFully(rs);
			System.out.println("read data:" + HEX.bytesToHex(rs));
			return rs;
		} finally {
			if (soc != null) {
				soc.close();
			}
		}
	}

	/**
	 * Derives a working key by 3DES-decrypting bytes 16..32 of a fixed response under a main key,
	 * then prints tongLianMac of fixed data under that key.
	 */
	private static void tongLianMacTest() throws Exception {
		byte[] mainKey = HEX.hexToBytes("8CA64DE9C1B123A78CA64DE9C1B123A7");
		byte[] pres = HEX
				.hexToBytes("1DFDBEBAD6D71A30D0F0F5D4809E38AF2D00827B614DDA310E87DBBF36E6B873B612F8CE58C8179FDDEA8C5C623E3505");
		byte[] rdata = HEX
				.hexToBytes("303230302038540010009001333030303030303030333734313132313531303732333138303031314B3230303033303032363430323130343832304445464137463541303446343343383745303946323835353137343834423538354441453233433538364545443531353644313141393636334433444137364143");
		byte[] mak = Arrays.copyOfRange(pres, 16, 32);
		System.out.println("PRE_MAK:" + HEX.bytesToHex(mak));
		mak = DES.des3decrypt(mainKey, mak);
		System.out.println("MAK:" + HEX.bytesToHex(mak));

		byte[] mac = tongLianMac(rdata, mak);
		System.out.println(HEX.bytesToHex(mac));

	}

	/**
	 * Same flow as tongLianMacTest, using bytes 20..28 and yinlianMac.
	 */
	private static void macTest() throws Exception {
		byte[] mainKey = HEX.hexToBytes("31313131313131313131313131313131");
		byte[] pres = HEX
				.hexToBytes("E8A33D627A84428E14B9F65BBF63AA306539626BB2678F923C7E656D0000000000000000DB10D91C");
		byte[] rdata = HEX
				.hexToBytes("0210603800C022C0881116622759432518328931000000012417212507200006376227594325183289D170310100000018000000303637373737373737303535353535353535353535353535353135361610000000000000000801000002");
		byte[] mak = Arrays.copyOfRange(pres, 20, 28);
		System.out.println("PRE_MAK:" + HEX.bytesToHex(mak));
		mak = DES.des3decrypt(mainKey, mak);
		System.out.println("MAK:" + HEX.bytesToHex(mak));

		byte[] mac = yinlianMac(rdata, mak);
		System.out.println(HEX.bytesToHex(mac));

	}

	/**
	 * Prints the yinlianMac result both as text and as hex.
	 */
	private static void macTest2() throws Exception {
		byte[] key = HEX.hexToBytes("1111111111111111");
		byte[] data = HEX.hexToBytes("1111111111111111");

		byte[] mac = yinlianMac(data, key);
		System.out.println(new  String(mac));
		System.out.println(HEX.bytesToHex(mac));

	}

	/**
	 * Encrypts the pin2pan block under a fixed key and prints it.
	 */
	private static void testPin() throws Exception {
		String pin = "123456";
		String card = "4097667109076993";
		byte[] key = HEX.hexToBytes("11111111111111111111111111111111");
		byte[] rs = pin2pan(pin, card);
		rs = DES.autoEncrypt(key, rs);
		System.out.println(HEX.bytesToHex(rs));
	}

	/**
	 * Drops trailing zero bytes; an all-zero array gives an empty one.
	 */
	public static byte[] trimEnd0(byte[] bs) {
		int p = bs.length;
		while (p > 0 && bs[p - 1] == 0) {
			p--;
		}
		return Arrays.copyOf(bs, p);
	}

	/**
	 * Strips leading zeros, pads to at least 3 digits, and puts a point before the last two
	 * digits. So "000000001234" gives "12.34" and "000000000005" gives "0.05".
	 */
	public static String toAmountFromFen(String fen) {
		int p = 0;
		while (p < fen.length() && fen.charAt(p) == '0') {
			p++;
		}
		fen = fen.substring(p);
		while (fen.length() < 3) {
			fen = "0" + fen;
		}
		int len = fen.length();
		return (fen.substring(0, len - 2) + "." + fen.substring(len - 2));
	}

	/** 对网络返回的余额包进行解码 */
	public static String decodeBalancAmount(String balances) {
		// Reads fixed 20-character records: a 2-character account code, a 2-character amount code,
		// a 3-character currency, one character appended as is, and a 12-digit amount in fen. A
		// trailing piece shorter than 20 is ignored, and unknown codes add no label. For example,
		// "1002156C000000012345" gives "储蓄账户: 可用余额 人民币 C 123.45元".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < balances.length();) {
			int len = balances.length() - i;
			if (len > 20) {
				len = 20;
			}
			if (len != 20) {
				break;
			}
			String item = balances.substring(i, i + len);
			String t = item.substring(0, 2);
			String extStr = "";
			if ("10".equals(t)) {
				sb.append("储蓄账户:");
			} else if ("20".equals(t)) {
				sb.append("支票账户:");
			} else if ("30".equals(t)) {
				sb.append("信用卡账户:");
			} else if ("90".equals(t)) {
				sb.append("积分账户:");
			}
			t = item.substring(2, 4);
			if ("02".equals(t)) {
				sb.append(" 可用余额 ");
			}
			t = item.substring(4, 7);
			if ("156".equals(t)) {
				sb.append("人民币 ");
				extStr = "元";
			} else if ("999".equals(t)) {
				sb.append("积分 ");
			}
			char type = item.charAt(7);
			sb.append(type).append(" ");
			t = item.substring(8, 20);
			sb.append(toAmountFromFen(t)).append(extStr).append("\n");
			i += len;
		}
		return sb.toString();
	}

	/**
	 * Null is treated as empty and so yields twelve zeros. A non-digit or a length above 12 throws
	 * RuntimeException, and shorter values are left-padded, so "500" gives "000000000500".
	 */
	public static  String checkAmount12(String amount) {
		if(amount==null)amount="";
		if (amount.length() > 12) {
			throw new RuntimeException("Amount length too long:"
					+ amount.length());
		}
		for (int i = 0; i < amount.length(); i++) {
			char c = amount.charAt(i);
			if (c < '0' || c > '9') {
				throw new RuntimeException("Amount format err");
			}
		}
		if (amount.length() == 12) {
			return amount;
		}
		return ZEROS.substring(0, 12 - amount.length()).concat(amount);
	}

	/**
	 * Reads ASCII digit bytes, taking each byte minus '0', so bytes '0','4','2' give 42.
	 */
	public static  int readBcdInt(byte[] rs, int p, int len) {
		int n = 0;
		for (int i = 0; i < len; i++) {
			n *= 10;
			n += (rs[p + i]) - '0';
		}
		return n;
	}
	/**
	 * Reads 4 bytes big-endian from p, so 00 00 01 02 gives 258.
	 */
	public static  int readBeInt(byte[] rs, int p) {
		int n = 0;
		n |= (rs[p++] & 0xff) << 24;
		n |= (rs[p++] & 0xff) << 16;
		n |= (rs[p++] & 0xff) << 8;
		n |= (rs[p++] & 0xff) << 0;
		return n;
	}

	/**
	 * Prints the yinlianMac of a fixed message under a fixed key, and prints a fixed hex string
	 * rendered as text.
	 */
	public static void main(String args[]) throws Exception{
		String s1="0200202004C020C0981131000000015402100006376227594325183289D1703101000000180000003031303031373934383730343531303037383030303236313536C411E6435383EB852600000000000000001301000001000500";
		byte[] key =HEX.hexToBytes("40F813C137DC89F7321676516B529BEC");
		byte[] ds=HEX.hexToBytes(s1);

		System.out.println(HEX.bytesToHex(yinlianMac(ds, key)));
		System.out.println(new String(HEX.hexToBytes("3846353341423534")));
	}
}
