/*
 * Parses and builds EMV TLV data kept as uppercase hex. The private parse walks one level into
 * tag, offset and length records. anaTag, findByTag and decodeBF0C reuse parse, recursing into
 * constructed values by re-parsing their value range in the same array. decodeDOL and makePol turn
 * a data object list and a tag map into the concatenated values a card command needs, and pack
 * writes a map back out as TLV.
 */
package cn.zenvavan.pay.nfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import cn.zenvavan.util.data.HEX;

/**
 * EMV BER-TLV 工具, tag 与 value 均为大写十六进制.
 * <ul>
 * <li>tag: 首字节低5位全1时后续字节直到 bit8 为0; 项目私有 tag EFA0/EFA1/EFA2 (pack 原样写出) 按2字节读回.</li>
 * <li>length: 短格式或 81xx/82xxxx 长格式.</li>
 * <li>结构 tag (0x20 位) 本身存入并递归解析其内容; 私有类 (DFxx 等) 在 EMV/PBOC 中按基本 tag 用, 不递归.</li>
 * <li>tag 位置上的 00/FF 填充字节跳过; 数据不完整时停止解析, 不抛异常.</li>
 * </ul>
 */
public class TLV {
	private TLV(){}

	/** DOL 项: tag 与长度 */
	public static class DolItem {
		final String tag;
		final int len;

		DolItem(String tag, int len) {
			this.tag = tag;
			this.len = len;
		}
	}

	/** 一个 TLV 的位置: tag, 值的起点与长度 */
	private static class Item {
		String tag;
		boolean constructed;
		/**
		 * off and len locate the value inside the parsed array. No bytes are copied until value or
		 * findByTag reads them.
		 */
		int off, len;
	}

	/** 解析 data[off,end) 顶层的 TLV */
	private static ArrayList<Item> parse(byte[] data, int off, int end) {
		ArrayList<Item> items = new ArrayList<Item>();
		if (data == null) return items;
		int p = off;
		while (p < end) {
			int b = data[p] & 0xFF;
			if (b == 0x00 || b == 0xFF) { p++; continue; }
			int t = p++;
			// For tag 9F02, 0x9F has all five low bits set and 0x02 has bit 8 clear, so the tag
			// ends after two bytes.
			if ((b & 0x1F) == 0x1F) {
				while (p < end && (data[p++] & 0x80) != 0);
			} else if (b == 0xEF) {
				p++;
			}
			// A tag with no length byte after it ends parsing.
			if (p >= end) break;
			Item it = new Item();
			it.tag = HEX.bytesToHex(Arrays.copyOfRange(data, t, p));
			// Private-class tags (top two bits set), such as DF-prefixed ones, are never treated
			// as constructed, even when 0x20 is set.
			it.constructed = (b & 0x20) != 0 && (b & 0xC0) != 0xC0;
			int len = data[p++] & 0xFF;
			// Long form: 81 C8 gives 200 and 82 01 00 gives 256. A length field of more than three
			// bytes stops parsing.
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 3 || p + n > end) break;
				for (len = 0; n > 0; n--) len = (len << 8) | (data[p++] & 0xFF);
			} else if (len == 0x80) {
				break;
			}
			// A value running past end stops parsing, and only the items before it are kept.
			if (len > end - p) break;
			it.off = p;
			it.len = len;
			items.add(it);
			p += len;
		}
		return items;
	}

	private static String value(byte[] data, Item it) {
		return HEX.bytesToHex(Arrays.copyOfRange(data, it.off, it.off + it.len));
	}

	/** 解析 data 存入 map (同 tag 覆盖), 结构 tag 存入后再递归 */
	public static void anaTag(byte[] data, Map<String, String> map) {
		anaTag(data, 0, data == null ? 0 : data.length, map);
	}

	private static void anaTag(byte[] data, int off, int end, Map<String, String> map) {
		for (Item it : parse(data, off, end)) {
			map.put(it.tag, value(data, it));
			if (it.constructed) anaTag(data, it.off, it.off + it.len, map);
		}
	}

	/** 只解析顶层, 依次加入 tag, value, tag, value... (保留重复 tag) */
	public static void anaTag(byte[] data, ArrayList<String> list) {
		for (Item it : parse(data, 0, data == null ? 0 : data.length)) {
			list.add(it.tag);
			list.add(value(data, it));
		}
	}

	/** 在 data (含嵌套结构) 中找 tag (按大端读的整数), 返回值; 找不到返回 null */
	public static byte[] findByTag(byte[] data, int tag) {
		String t = Integer.toHexString(tag).toUpperCase();
		// Pads the tag to whole bytes, so 0x5 looks up "05" and 0x9F02 looks up "9F02".
		if ((t.length() & 1) == 1) t = "0" + t;
		return findByTag(data, 0, data == null ? 0 : data.length, t);
	}

	private static byte[] findByTag(byte[] data, int off, int end, String tag) {
		for (Item it : parse(data, off, end)) {
			if (it.tag.equals(tag)) return Arrays.copyOfRange(data, it.off, it.off + it.len);
			if (it.constructed) {
				byte[] rs = findByTag(data, it.off, it.off + it.len, tag);
				if (rs != null) return rs;
			}
		}
		return null;
	}

	/** 解析 DOL (tag + 1字节长度); null, 空或 00 得空数组 */
	public static DolItem[] decodeDOL(byte[] dol) {
		ArrayList<DolItem> items = new ArrayList<DolItem>();
		int p = 0;
		int end = dol == null ? 0 : dol.length;
		while (p < end) {
			int b = dol[p] & 0xFF;
			if (b == 0x00) { p++; continue; }
			int t = p++;
			if ((b & 0x1F) == 0x1F) {
				while (p < end && (dol[p++] & 0x80) != 0);
			}
			if (p >= end) break;
			// Each entry is a tag plus one length byte: 9F 02 06 gives tag 9F02 with length 6.
			items.add(new DolItem(HEX.bytesToHex(Arrays.copyOfRange(dol, t, p)), dol[p++] & 0xFF));
		}
		return items.toArray(new DolItem[items.size()]);
	}

	/**
	 * 按 DOL 依次取 map 中的值拼成十六进制串, 每项正好 len 字节: 没有的 tag 填0,
	 * 较短的值左补0, 较长的值保留左边 len 字节.
	 */
	public static String makePol(DolItem[] dol, Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (DolItem d : dol) {
			String v = map.get(d.tag);
			if (v == null) v = "";
			int n = d.len * 2;
			// With length 2, value "AB" gives "00AB", "112233" gives "1122", and a missing tag
			// gives "0000".
			for (int i = v.length(); i < n; i++) sb.append('0');
			sb.append(v.length() > n ? v.substring(0, n) : v);
		}
		return sb.toString();
	}

	private static final String[] AIP_BITS = { null, "SDA", "DDA", "持卡人验证", "终端风险管理", "发卡行认证", null, "CDA" };

	/** 打印 AIP (82) 第1字节表示的功能 */
	public static void printAIP(String aip) {
		StringBuilder sb = new StringBuilder("AIP:" + aip);
		byte[] bs = HEX.hexToBytes(aip);
		if (bs != null && bs.length > 0) {
			for (int i = 0; i < 8; i++) {
				if (AIP_BITS[i] != null && (bs[0] & (0x80 >> i)) != 0) sb.append(' ').append(AIP_BITS[i]);
			}
		}
		System.out.println(sb);
	}

	/**
	 * 联机PIN 的持卡人验证结果 (9F34, 3字节): CVM 列表 (8E, 金额X,Y 各4字节后每条规则2字节)
	 * 中第一条联机加密PIN (代码 02) 规则的2字节 + 结果 00 (联机PIN 结果未知, 由发卡行验证).
	 * 列表中没有该规则时为 020300.
	 */
	public static String makeLinkPinOK(String cvmList) {
		if (cvmList != null) {
			// Starts after the 16 hex characters of amounts X and Y and steps one 4-character rule
			// at a time. The code is the low six bits of the first byte, so rules 42 and 02 both
			// match.
			for (int i = 16; i + 4 <= cvmList.length(); i += 4) {
				if ((Integer.parseInt(cvmList.substring(i, i + 2), 16) & 0x3F) == 0x02) {
					return cvmList.substring(i, i + 4).toUpperCase() + "00";
				}
			}
		}
		return "020300";
	}

	/** 按逗号分隔的 tag 顺序, 对 map 中有的 tag 写出 tag + BER长度 + 值; 没有的 tag 和空项跳过 */
	public static String pack(Map<String, String> map, String tags) {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags.split(",")) {
			String v = map.get(tag);
			if (tag.length() == 0 || v == null) continue;
			// The byte length is half the hex length: 300 bytes writes 82012C and 200 writes 81C8.
			int len = v.length() / 2;
			sb.append(tag);
			if (len > 0xFF) {
				sb.append("82").append(String.format("%04X", len));
			} else if (len > 0x7F) {
				sb.append("81").append(String.format("%02X", len));
			} else {
				sb.append(String.format("%02X", len));
			}
			sb.append(v);
		}
		return sb.toString();
	}

	/**
	 * 解析 PPSE 的 BF0C 内容 (一个或多个 61{4F,50,87}), 把选中的 AID 存入 "4F":
	 * 优先级 (87 低4位, 1 最高) 最高者, 无 87 或为0的排最后, 同级取第一个. null 不处理.
	 */
	public static void decodeBF0C(byte[] bf0c, Map<String, String> map) {
		String aid = null;
		int best = Integer.MAX_VALUE;
		for (Item it : parse(bf0c, 0, bf0c == null ? 0 : bf0c.length)) {
			if (!"61".equals(it.tag)) continue;
			String a = null;
			// Entries without a usable 87 get 0x10, which ranks them after every priority 1-15.
			// The strict < keeps the first of equally ranked entries.
			int pri = 0x10;
			for (Item c : parse(bf0c, it.off, it.off + it.len)) {
				if ("4F".equals(c.tag)) a = value(bf0c, c);
				if ("87".equals(c.tag) && c.len > 0 && (bf0c[c.off] & 0x0F) != 0) pri = bf0c[c.off] & 0x0F;
			}
			if (a != null && pri < best) {
				aid = a;
				best = pri;
			}
		}
		if (aid != null) map.put("4F", aid);
	}

	/** map 中是否有逗号分隔的全部 tag; 打印缺少的 tag */
	public static boolean haveAllTag(Map<String, String> map, String tags) {
		StringBuilder miss = new StringBuilder();
		for (String tag : tags.split(",")) {
			// Empty items from doubled or trailing commas are ignored rather than reported as
			// missing.
			if (tag.length() > 0 && !map.containsKey(tag)) miss.append(tag).append(',');
		}
		if (miss.length() > 0) System.out.println("not found tags:" + miss);
		return miss.length() == 0;
	}
}
