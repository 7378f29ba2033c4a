/*
 * Reads a bank card over an APDU device using the PBOC or the qPBOC flow and returns two
 * comma-joined TLV hex strings: field 55 tags, then extra card tags. readBankCardInfo picks which
 * flow to try first and, on any exception, runs the other; qPBOC is delegated to UnionPayCard_q.
 * The PBOC flow keeps one HashMap from tag to hex value. Terminal data goes in first, card
 * responses are merged into it, and DOL-built commands draw their values from it. doARPC later
 * rebuilds such a map from the sent and received field 55 to finish the transaction.
 */
package cn.zenvavan.nfc.cpu;

import android.nfc.tech.IsoDep;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.nfc.TLV;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/**
 * 读取卡内信息
 *
 */
public class UnionPayCard {

	/**
	 * Source of the 4-byte unpredictable number put under 9F37 for each PBOC read.
	 */
	private static final Random RAN = new SecureRandom();
	private static final String F55 = "9F26,9F27,9F10,9F37,9F36,95,9A,9C,9F02,5F2A,82,9F1A,9F03,9F33,9F34,9F35,9F1E,9F41,9F63,";
	private static final String F55_EX = "5F24,57,5A,5F34,50,9F12,4F,9F06,84,9F09,8C,8D,9F4E,9F21,9B,EFA2,50,9F61,5F20";

	/**
	 * Pads or truncates the GBK bytes to exactly 20, filling with spaces, and returns 40 hex
	 * chars. For example "ABC" gives 3 bytes then 17 spaces (0x20); if GBK is unavailable the
	 * result is all spaces.
	 */
	static final String getMerchantName20(String name) {
		byte b[] = new byte[20];
		Arrays.fill(b, (byte) 0x20);
		try {
			byte b2[] = name.getBytes("GBK");
			int len = Math.min(b.length, b2.length);
			System.arraycopy(b2, 0, b, 0, len);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return HEX.bytesToHex(b);
	}

	/**
	 * 读取银行卡信息 Amount 金额 TerminalNo 终端编号 MerchantName 商户名
	 *
	 */
	public static String readBankCardInfo(IsoDep dev, String Amount,
										  String TerminalNo, String MerchantName) throws CpuCardException,
			PayException {
		byte[] uid = dev.getTag().getId();
		// A UID of 10 or more bytes tries PBOC first. Only the first attempt's exception is
		// caught, so a failure in the fallback flow reaches the caller.
		if (uid != null && uid.length >= 10) { // 先走 pboc
			try {
				return readBankCardInfo_PBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName);
			} catch (Exception e) {
				e.printStackTrace();
				return readBankCardInfo_qPBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName);
			}
		} else { // 先走 qpboc
			try {
				return readBankCardInfo_qPBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName);
			} catch (Exception e) {
				e.printStackTrace();
				return readBankCardInfo_PBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName);
			}
		}
	}

	public static String readBankCardInfo(IsoDep dev, String Amount,
										  String TerminalNo, String MerchantName, boolean findAids,
										  String aidFix) throws CpuCardException, PayException {
		byte[] uid = dev.getTag().getId();
		if (uid != null && uid.length >= 10) { // 先走 pboc
			try {
				return readBankCardInfo_PBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName, findAids, aidFix);
			} catch (Exception e) {
				e.printStackTrace();
				return readBankCardInfo_qPBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName, findAids, aidFix);
			}
		} else { // 先走 qpboc
			try {
				return readBankCardInfo_qPBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName, findAids, aidFix);
			} catch (Exception e) {
				e.printStackTrace();
				return readBankCardInfo_PBOC(new AdpuDevIsoDep(dev), Amount,
						TerminalNo, MerchantName, findAids, aidFix);
			}
		}
	}

	/**
	 * 读取银行卡信息 Amount 金额 TerminalNo 终端编号 MerchantName 商户名
	 *
	 */
	public static String readBankCardInfo(AAdpuDev dev, String Amount,
										  String TerminalNo, String MerchantName) throws CpuCardException,
			PayException {
		// Unlike the IsoDep overloads there is no UID check here: PBOC is always tried first and
		// its exception is dropped silently.
		try {
			return readBankCardInfo_PBOC(dev, Amount, TerminalNo, MerchantName);
		} catch (Exception e) {
			return readBankCardInfo_qPBOC(dev, Amount, TerminalNo, MerchantName);
		}

	}

	public static String readBankCardInfo_qPBOC(AAdpuDev dev, String Amount,
												String TerminalNo, String MerchantName) throws CpuCardException,
			PayException {
		return UnionPayCard_q.readBankCardInfo_qPBOC(dev, Amount, TerminalNo,
				MerchantName);
	}

	public static String readBankCardInfo_qPBOC(AAdpuDev dev, String Amount,
												String TerminalNo, String MerchantName, boolean findAids,
												String aidFix) throws CpuCardException, PayException {
		return UnionPayCard_q.readBankCardInfo_qPBOC(dev, Amount, TerminalNo,
				MerchantName, findAids, aidFix);
	}

	/**
	 * code 授权码
	 */
	public static String doARPC(IsoDep dev, String sendF55, String recvF55,
								String code) throws PayException, CpuCardException {
		return doARPC(new AdpuDevIsoDep(dev), sendF55, recvF55, code);
	}

	public static String doARPC(AAdpuDev dev, String sendF55, String recvF55,
								String code) throws PayException, CpuCardException {
		// Both inputs are comma-separated TLV hex, so removing commas yields one TLV stream to
		// parse.
		String tlv = sendF55 + recvF55;
		tlv = tlv.replace(",", "");

		try {
			// The authorization code is stored as the hex of its UTF-8 bytes; for example "00"
			// becomes "3030".
			byte[] bs = code.getBytes("UTF8");
			code = HEX.bytesToHex(bs);
		} catch (Exception ex) {
		}

		System.out.println("TLV:" + tlv.length() / 2 + " bytes CODE:" + code);
		HashMap<String, String> map = new HashMap<String, String>();
		// 8A is set before parsing, so an 8A inside the TLV data would replace it.
		map.put("8A", code);
		TLV.anaTag(HEX.hexToBytes(tlv), map);
		byte[] tsi = HEX.hexToBytes(map.get("9B"));

		String ts = map.get("91");
		String cmd;
		CpuCard.CmdResult result;
		// Issuer authentication data (91) longer than 8 bytes must already hold the code at hex
		// offset 16; shorter data gets the code appended. For example, 16 hex chars plus "3030"
		// give 20 hex chars, so Lc is 0x0A in the 0082 command.
		if (ts != null) {
			if (ts.length() > 16) {
				if (ts.startsWith(code, 16) == false)
					throw new PayException("code not same");
			} else {
				ts += code;
			}
			cmd = "00820000" + HEX.toBeHex(ts.length() / 2, 1) + ts;
			result = dev.doCmd(cmd);
			result.check(0x9000);
			// Marks issuer authentication as done in the TSI that is later written back under 9B.
			tsi[0] |= 0x10;
		}

		String CDOL2 = map.get("8D");
		String gcmd = TLV.makePol(TLV.decodeDOL(HEX.hexToBytes(CDOL2)), map);
		// Second GENERATE AC with P1 0x40, data built from CDOL2 (8D) against the map. A status
		// other than 0x9000 leaves the map's 9F26/9F27/9F36/9F10 as they came from sendF55.
		cmd = "80AE4000" + HEX.toBeHex(gcmd.length() / 2, 1) + gcmd;
		result = dev.doCmd(cmd);
		if (result.code == 0x9000) {
			// Format 1 response: tag 80 and length take hex chars 0-3, then CID (1 byte), ATC (2),
			// cryptogram (8), and the rest is issuer data. The top two CID bits must be 01,
			// meaning a TC.
			if ((result.rdata[0] & 0xFF) == 0x80) {
				String ss = HEX.bytesToHex(result.rdata);
				int infoByte = result.rdata[2] & 0xFF;
				if ((infoByte >> 6) != 1)
					throw new PayException("not is TC:" + infoByte);

				map.put("9F27", ss.substring(4, 6)); // CID
				map.put("9F36", ss.substring(6, 10)); // ATC
				map.put("9F26", ss.substring(10, 26)); // 应用密文
				map.put("9F10", ss.substring(26)); // ISSDAT
			} else {
				TLV.anaTag(result.rdata, map);
			}
		}

		// 脚本
		String scriptR = null;
		String cmds = map.get("72");
		if (cmds != null) {
			ArrayList<String> list = new ArrayList<String>();
			System.out.println("ana script:" + cmds);
			// The list alternates tag, value, tag, value; every pair is also copied into the map
			// so 9F18 can be found.
			TLV.anaTag(HEX.hexToBytes(cmds), list);
			for (int i = 0; i < list.size(); i = i + 2) {
				String tag = list.get(i);
				String v = list.get(i + 1);
				map.put(tag, v);
			}
			// 9F18 is the script identifier put into the EFA2 result, defaulting to eight zeros.
			String flag = map.get("9F18");
			if (flag == null)
				flag = "00000000";
			try {
				for (int i = 0; i < 1; i++) {
					// EFA2 starts as "20" plus the identifier. A 86 command answered with SW1
					// 0x90, 0x62 or 0x63 counts as success; any other SW1 rewrites EFA2 as "1",
					// then the pair's position in the list, then the identifier. The position
					// counts all pairs, not only 86 ones, so a failing second pair (i = 2) gives
					// "12".
					map.put("EFA2", "20" + flag);
					for (i = 0; i < list.size(); i = i + 2) {
						String tag = list.get(i);
						if ("86".equals(tag) == false)
							continue;
						String v = list.get(i + 1);
						System.out.println("do script:" + v);
						CpuCard.CmdResult r = dev.doCmd(v);
						System.out.println("do script r="
								+ Integer.toHexString(r.code));
						int sw1 = (r.code >> 8) & 0xFF;
						if (sw1 == 0x90 || sw1 == 0x62 || sw1 == 0x63)
							continue;
						
						System.out.println("script code error." );
						map.put("EFA2", "1" + (i / 2 + 1) + flag);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// A script command that could not be sent failed too (sequence number unknown: 0).
				map.put("EFA2", "10" + flag);
			}
		}

		map.put("9B", HEX.bytesToHex(tsi));
		// The first list forms field 55 and the second forms the extra data; the two are joined by
		// a comma.
		String f55 = TLV.pack(map, "9F26,9F27,9F10,9F37,9F36," + "95,9A,9C,9F02,5F2A,"
				+ "82,9F1A,9F03,9F33,9F34,9F35,9F1E,9F41,9F63,");
		String ex = TLV.pack(
				map,
				"5F24,57,5A,5F34,50,9F12,4F,9F06,84,9F09,"
						+ "8C,8D,9F4E,9F21,9B,EFA2,50,9F61,5F20");
		return f55 + "," + ex;
	}

	/**
	 * 读取银行卡 MerchantName GBK 最大20字节 Amount 金额 TerminalNo 终端机号
	 */
	public static String readBankCardInfo_PBOC(AAdpuDev dev, String Amount,
											   String TerminalNo, String MerchantName) throws CpuCardException,
			PayException {

		return readBankCardInfo_PBOC(dev, Amount, TerminalNo, MerchantName,
				false, null);
	}

	public static String readBankCardInfo_PBOC(AAdpuDev dev, String Amount,
											   String TerminalNo, String MerchantName, boolean findAids,
											   String aidFix) throws CpuCardException, PayException {
		CpuCardLog.getIns().log("=============start readBankCardInfo_PBOC========");

		java.lang.System
				.out.println("=============start readBankCardInfo_PBOC========");
		// The amount is normalised by Util.checkAmount12 before being stored as 9F02, the value
		// DOLs will copy.
		Amount = Util.checkAmount12(Amount);

		HashMap<String, String> map = new HashMap<String, String>();
		// Terminal-side values are seeded here because PDOL and CDOL1 build their data by looking
		// tags up in this map.
		map.put("9F66", "60000000");
		map.put("9F02", Amount);
		map.put("9F03", "000000000000");

		try {
			map.put("9F1E", HEX.bytesToHex(TerminalNo.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		map.put("9F1A", "0156");
		map.put("5F2A", "0156");
		map.put("9F09", "0020");

		byte rand[] = new byte[4];
		RAN.nextBytes(rand);
		map.put("9F37", HEX.bytesToHex(rand));
		map.put("9C", "00");
		map.put("9A", Util.getYYMMDD());

		map.put("9F21", Util.getTime());

		map.put("9F4E", getMerchantName20(MerchantName));
		map.put("9F33", "606000");

		CpuCard.CmdResult result = null;
		byte tsi[] = new byte[2];
		byte[] aid = null;
		try {
			// Directory phase: select the payment system environment, take its one-byte SFI (88),
			// then read its records. Any exception in this block is only printed, and the default
			// AID is then used.
			byte[] ddf = dev.selectFile("1PAY.SYS.DDF01");
			TLV.anaTag(ddf, map);
			byte sfi[] = HEX.hexToBytes(map.get("88"));
			if (sfi == null) {
				throw new CpuCardException("not found SFI(88) tag");
			} else if (sfi.length != 1) {
				throw new CpuCardException("SFI ERR:" + HEX.bytesToHex(sfi));
			}
			java.lang.System.out.println("SFI>>" + HEX.bytesToHex(sfi));

			if (aidFix != null) {
				aid = HEX.hexToBytes(aidFix);
			} else {
				HashMap<String, String> aidMap = null;
				if (findAids)
					aidMap = new HashMap<String, String>();
				for (int i = 1; i < 10; i++) {
					// READ RECORD with P1 as the record number and P2 as (SFI << 3) | 4; for
					// example, SFI 1 and record 2 give 00B2020C00. Records 1 to 9 are read,
					// stopping at the first non-0x9000 status.
					String cmd = "00B2" + HEX.toBeHex(i, 1)
							+ HEX.toBeHex(4 + (sfi[0] << 3), 1) + "00";
					result = dev.doCmd(cmd);
					if (result.code != 0x9000) {
						java.lang.System.out.println("read err:");
						break;
					}
					TLV.anaTag(result.rdata, map);
					if (map.get("4F") != null) {
						aid = HEX.hexToBytes(map.get("4F"));
						// Without findAids the first AID found is used. With findAids each AID is
						// selected and its label (50) is decoded as UTF-8, and a non-empty result
						// is returned as an AID_MAP string instead of card data.
						if (findAids == false)
							break;

						byte[] sf = dev.selectFile(aid);
						TLV.anaTag(sf, map);
						if (map.get("50") != null)
							aidMap.put(HEX.bytesToHex(aid), new String(HEX
									.hexToBytes(map.get("50")), "UTF8"));
					}
				}
				if (findAids && aidMap.size() >= 1)
					return toAidMapStr(aidMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		 if (aid == null) {// 未找到 aid 时使用默认 AID
		 aid = HEX.hexToBytes("A0000003330101");
		 }

		java.lang.System.out.println("aid :" + HEX.bytesToHex(aid));
		java.lang.System.out.println("\u9009AID=============");

		byte[] sf = dev.selectFile(aid); // 选AID
		TLV.anaTag(sf, map);

		java.lang.System.out.println("\u5e94\u7528\u521d\u59cb\u5316/\u8bfb\u5e94\u7528\u6570\u636eM========");
		byte[] pdol = TLV.findByTag(sf, 0x9F38);
		// A missing PDOL becomes one zero byte, which is passed to TLV.decodeDOL in its place.
		if (pdol == null)
			pdol = new byte[1];
		java.lang.System.out.println("PDOL:" + HEX.bytesToHex(pdol));

		TLV.DolItem[] dols = TLV.decodeDOL(pdol);
		String gcmd = TLV.makePol(dols, map);

		// The PDOL data is wrapped as tag 83 and then as the GPO command; for example, 4 data
		// bytes give 8304… with Lc 06.
		gcmd = "83" + HEX.toBeHex(gcmd.length() / 2, 1) + gcmd;
		String gpo_cmd = "80A80000" + HEX.toBeHex(gcmd.length() / 2, 1) + gcmd;
		result = dev.doCmd(gpo_cmd);// GPO 应用初始化
		java.lang.System.out.println(HEX.bytesToHex(result.rdata));
		result.check(0x9000);
		// Format 1 GPO response: after the tag and length bytes, the first 2 bytes are the AIP and
		// the rest is the AFL.
		if ((result.rdata[0] & 0xFF) == 0x80) {
			String ts = HEX.bytesToHex(result.rdata).substring(4);
			map.put("82", ts.substring(0, 4)); // AIP
			map.put("94", ts.substring(4)); // AFL
		} else {
			TLV.anaTag(result.rdata, map);
		}

		TLV.printAIP(map.get("82"));

		byte[] afl = HEX.hexToBytes(map.get("94"));
		java.lang.System.out
				.println("\u8bfb\u53d6AFL\u6307\u5b9a\u7684\u8bb0\u5f55===========");
		// Each AFL entry is 4 bytes: SFI, first record, last record, then a byte this loop
		// ignores. The bound skips an incomplete trailing entry, and a failed read abandons only
		// the remaining records of that entry.
		for (int i = 0; i < afl.length - 3; i += 4) {
			int fi = afl[i];// 文件号
			int st = afl[i + 1] & 0xFF;// 起始记录号
			int end = afl[i + 2] & 0xFF;// 结束记录号
			for (int j = st; j <= end; j++) {
				try {
					java.lang.System.out
							.println("read===================" + fi + " " + j);
					byte[] rec = dev.readRecorde_unipay(fi, j);
					TLV.anaTag(rec, map);
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
		}

		java.lang.System.out.println("\u5904\u7406\u9650\u5236\uff08M\uff09================");
		byte tvr[] = new byte[5];
		tvr[2] |= 0x04;
		tvr[3] |= 0x08;

		// The card's application version 9F08 must equal the terminal's 9F09; a missing 9F08 also
		// sets the bit.
		if (!map.get("9F09").equals(map.get("9F08")))
			tvr[1] |= 0x80;

		String dat = map.get("9A");
		// Dates are compared as equal-length YYMMDD strings, so string order is date order: before
		// the effective date (5F25) sets 0x20, and after the expiry date (5F24), or no expiry,
		// sets 0x40.
		if (map.get("5F25") != null && dat.compareTo(map.get("5F25")) < 0)
			tvr[1] |= 0x20;

		String dat1 = map.get("9A");
		if (map.get("5F24") == null || dat1.compareTo(map.get("5F24")) > 0)
			tvr[1] |= 0x40;

		java.lang.System.out.println("\u6301\u5361\u4eba\u9a8c\u8bc1\uff08M M==============");
		String cvmList = map.get("8E");
		if (cvmList == null) {// 卡内无 CVM 列表时使用默认值
			cvmList = "000000000000000002031E031F00";
			map.put("8E", cvmList);
		}

		java.lang.System.out.println("CVM: " + cvmList);
		// The CVM result 9F34 is derived from the card's list or the default one.
		map.put("9F34", TLV.makeLinkPinOK(cvmList));

		java.lang.System.out.println("8C>>" + map.get("8C"));
		String CDOL1 = map.get("8C");

		map.put("95", HEX.bytesToHex(tvr));
		gcmd = TLV.makePol(TLV.decodeDOL(HEX.hexToBytes(CDOL1)), map);
		// First GENERATE AC with P1 0x80, data built from CDOL1, so TVR 95 must be in the map
		// before it. The format 1 response is parsed as in doARPC, except the top two CID bits
		// must be 10, meaning an ARQC.
		String cmd = "80AE8000" + HEX.toBeHex(gcmd.length() / 2, 1) + gcmd;
		result = dev.doCmd(cmd);
		if (result.code == 0x9000) {
			if ((result.rdata[0] & 0xFF) == 0x80) {
				String ss = HEX.bytesToHex(result.rdata);
				int infoByte = result.rdata[2] & 0xFF;
				if ((infoByte >> 6) != 2)
					throw new PayException("not is ARQC:" + infoByte);

				map.put("9F27", ss.substring(4, 6)); // CID
				map.put("9F26", ss.substring(10, 26)); // ARQC
				map.put("9F36", ss.substring(6, 10)); // ATC
				map.put("9F10", ss.substring(26)); // ISSDAT
			} else {
				TLV.anaTag(result.rdata, map);
			}
		}

		map.put("9F35", "21");
		// A default CID of 80 is used when the card returned no 9F27 at all, for example on a
		// non-0x9000 status.
		if (!map.containsKey("9F27")) {
			map.put("9F27", "80");
		}

		tsi[0] |= 0x40;
		tsi[0] |= 0x20;
		tsi[0] |= 0x08;
		map.put("9B", HEX.bytesToHex(tsi));
		String f55 = TLV.pack(map, "9F26,9F27,9F10,9F37,9F36,"
				+ "95,9A,9C,9F02,5F2A,"
				+ "82,9F1A,9F03,9F33,9F34,9F35,9F1E,9F41,9F63,");
		String ex = TLV.pack(
				map,
				"5F24,57,5A,5F34,50,9F12,4F,9F06,84,9F09,"
						+ "8C,8D,9F4E,9F21,9B,EFA2,50,9F61,5F20");
		// Field 55 only: the extra tags hold the card number, track 2 and the cardholder.
		CpuCardLog.getIns().log("=============ok========" + f55);
		return f55 + "," + ex;
	}

	/**
	 * Produces "AID_MAP:aid=label;aid=label" in HashMap order, with the trailing semicolon
	 * removed. Callers pass a non-empty map; an empty one would lose the colon instead.
	 */
	static String toAidMapStr(HashMap<String, String> aidMap) {
		StringBuilder sb = new StringBuilder();
		sb.append("AID_MAP:");
		for (String k : aidMap.keySet()) {
			sb.append(k + "=" + aidMap.get(k) + ";");
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Parses a BF0C value into a flat tag/value list and keeps each template 61 that has both an
	 * AID (4F) and a label (50), the label decoded as UTF-8. The size - 1 bound ignores a trailing
	 * tag with no value.
	 */
	public static HashMap<String, String> getBF0C_map(String bfc)
			throws UnsupportedEncodingException {
		ArrayList<String> list = new ArrayList<String>();
		TLV.anaTag(HEX.hexToBytes(bfc), list);
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < list.size() - 1; i += 2) {
			String tag = list.get(i);
			String v = list.get(i + 1);
			if ("61".equals(tag)) {
				HashMap<String, String> tmap = new HashMap<String, String>();
				TLV.anaTag(HEX.hexToBytes(v), tmap);
				String aid = tmap.get("4F");
				String label = tmap.get("50");
				if (aid != null && label != null) {
					map.put(aid, new String(HEX.hexToBytes(label), "UTF8"));
				}
			}
		}
		return map;
	}
}
