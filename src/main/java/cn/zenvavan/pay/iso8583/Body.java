/*
 * Holds one ISO8583 message as strings indexed by field number and converts it to and from bytes.
 * The Field table passed in sets each field's type, its length rule and the compressed or ASCII
 * encoding. setField pads fixed fields so toByteArray can write them as they are. read rebuilds
 * the same string form from a response, so get returns values shaped as setField leaves them.
 */
package cn.zenvavan.pay.iso8583;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayInputStream;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.HEX;

import java.util.Arrays;
import java.util.HashMap;

/**
 * ISO8583 报文体: 消息类型, 8字节位图, 各域数据. <br>
 * 压缩格式: 消息类型、N域和变长长度为压缩BCD(左靠, 奇数位末尾补0), LLVAR长度1字节, LLLVAR长度2字节; <br>
 * 非压缩格式: 都为ASCII, B域为十六进制字符(如通联52域). AN/ANS域为单字节字符; B域的值用十六进制表示.
 */
public class Body {
	/**
	 * Indexed by field number 1-64, with slot 0 unused. A Field numbered above 64 makes the
	 * constructor throw.
	 */
	private final Field[] fields = new Field[65];
	private final String[] values = new String[65];
	private final boolean compressed;
	private String type;

	public Body(Field[] items) {
		for (Field f : items) {
			fields[f.no] = f;
		}
		// The whole table takes the first item's mode, so items must not be empty.
		compressed = items[0].compressed;
	}

	public void setType(String mti) {
		type = mti;
	}

	/** value为null时去掉该域; 定长N域左补0, AN/ANS右补空格, B域右补0 */
	public void setField(int no, String value) {
		Field f = fields[no];
		if (f == null) {
			throw new IllegalArgumentException("未定义的域:" + no);
		}
		if (value != null && f.lenDigits == 0) {
			// Fixed B lengths are in bits, four per hex character, so B64 allows 16 characters.
			// For an N6 field, "123" becomes "000123".
			int len = "B".equals(f.type) ? f.length / 4 : f.length;
			if (value.length() > len) {
				throw new IllegalArgumentException("域" + no + "超长:" + value);
			}
			StringBuilder sb = new StringBuilder(value);
			while (sb.length() < len) {
				if ("N".equals(f.type)) {
					sb.insert(0, '0');
				} else {
					sb.append("B".equals(f.type) ? '0' : ' ');
				}
			}
			value = sb.toString();
		}
		values[no] = value;
	}

	public String get(int no) {
		return values[no];
	}

	/** 把已设置的域导出到map */
	public void getFields(HashMap<Integer, String> out) {
		for (int i = 2; i < values.length; i++) {
			if (values[i] != null) {
				out.put(i, values[i]);
			}
		}
	}

	/** 域的数据(不含长度) */
	public byte[] getFieldData(int no) {
		String v = values[no];
		if (v == null) {
			return null;
		}
		String t = fields[no].type;
		if (compressed && ("B".equals(t) || "N".equals(t))) {
			return HEX.hexToBytes(v);
		}
		return Util.string2bytes(v);
	}

	private void writeNum(PayOutputStream out, String s) throws PayException {
		if (compressed) {
			out.writeBCD_c(s);
		} else {
			byte[] bs = Util.string2bytes(s);
			out.write(bs, 0, bs.length);
		}
	}

	public void toByteArray(PayOutputStream out) throws PayException {
		byte[] map = new byte[8];
		for (int i = 2; i < values.length; i++) {
			if (values[i] != null) {
				// Sets bit i-1 of the 8-byte bitmap, counted from the top bit; for example, field
				// 11 sets byte 1 with mask 0x20. Field 1 is never set, so only one bitmap is sent.
				map[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
			}
		}
		writeNum(out, type);
		out.write(map, 0, 8);
		for (int i = 2; i < values.length; i++) {
			if (values[i] == null) {
				continue;
			}
			Field f = fields[i];
			byte[] d = getFieldData(i);
			if (f.lenDigits > 0) {
				int n = "N".equals(f.type) ? values[i].length() : d.length;
				// Compressed prefixes round up to whole BCD bytes: LLVAR uses 2 digits (1 byte)
				// and LLLVAR 4 digits (2 bytes). The count is in digits for N fields and in bytes
				// for the others.
				writeNum(out, Util.to(n, compressed ? (f.lenDigits + 1) / 2 * 2 : f.lenDigits));
			}
			if ("N".equals(f.type)) {
				writeNum(out, values[i]);
			} else {
				out.write(d, 0, d.length);
			}
		}
	}

	private String readNum(PayInputStream in, int digits) throws PayException {
		return compressed ? in.readBCD_c(digits) : Util.bytes2string(in.readBytes(digits));
	}

	public void read(PayInputStream in) throws PayException {
		// Clears earlier values so that fields absent from this message read back as null.
		Arrays.fill(values, null);
		type = readNum(in, 4);
		byte[] map = in.readBytes(8);
		for (int i = 1; i < values.length; i++) {
			if ((map[(i - 1) / 8] & (0x80 >> ((i - 1) % 8))) == 0) {
				continue;
			}
			Field f = fields[i];
			if (f == null) {
				throw new PayException("未定义的域:" + i);
			}
			// Fixed B fields are read as length/8 bytes. For variable fields, n is replaced by the
			// decoded length prefix.
			int n = "B".equals(f.type) ? f.length / 8 : f.length;
			if (f.lenDigits > 0) {
				String s = readNum(in, compressed ? (f.lenDigits + 1) / 2 * 2 : f.lenDigits);
				try {
					n = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					throw new PayException("域" + i + "长度错误:" + s, e);
				}
			}
			if ("N".equals(f.type)) {
				values[i] = readNum(in, n);
			} else if ("B".equals(f.type)) {
				values[i] = compressed ? HEX.bytesToHex(in.readBytes(n)) : Util.bytes2string(in.readBytes(n * 2));
			} else {
				values[i] = Util.bytes2string(in.readBytes(n));
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MTI:").append(type).append('\n');
		for (int i = 2; i < values.length; i++) {
			String v = values[i];
			if (v == null) {
				continue;
			}
			// 含不可打印字符的域(如62域密钥)以十六进制显示
			for (int p = 0; p < v.length(); p++) {
				if (v.charAt(p) < 0x20 || v.charAt(p) > 0x7E) {
					v = "HEX:" + HEX.bytesToHex(getFieldData(i));
					break;
				}
			}
			sb.append('[').append(i).append(']').append(fields[i].label).append('=').append(v).append('\n');
		}
		return sb.toString();
	}
}
