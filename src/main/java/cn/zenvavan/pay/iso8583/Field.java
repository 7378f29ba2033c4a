/*
 * Describes one ISO8583 field. makeItems builds the table Body uses from a compact text list, one
 * Field per semicolon-separated entry, all with the given compressed mode.
 */
package cn.zenvavan.pay.iso8583;

import java.util.ArrayList;

/** ISO8583 域定义 */
public class Field {
	public final int no;
	public final String label;
	/** N, AN, ANS 或 B */
	public final String type;
	/** 0:定长, 2:LLVAR, 3:LLLVAR */
	public final int lenDigits;
	/** 最大长度; N为位数, AN/ANS为字节数, B为位数 */
	public final int length;
	/** true:N域与长度为压缩BCD; false:ASCII */
	public final boolean compressed;

	public Field(int no, String label, String type, int lenDigits, int length, boolean compressed) {
		this.no = no;
		this.label = label;
		this.type = type;
		this.lenDigits = lenDigits;
		this.length = length;
		this.compressed = compressed;
	}

	/**
	 * 解析 "域号:名称,类型;" 格式的定义, 类型如 N6, AN12, ANS8, B64, LLVAR-N19, LLLVAR-ANS512
	 */
	public static Field[] makeItems(String format, boolean compressed) {
		ArrayList<Field> rs = new ArrayList<Field>();
		for (String item : format.split(";")) {
			if (item.trim().length() == 0) {
				continue;
			}
			int i = item.indexOf(':');
			// The label is everything between the first ':' and the last ','.
			int j = item.lastIndexOf(',');
			String t = item.substring(j + 1).trim();
			int lenDigits = 0;
			if (t.startsWith("LLLVAR-")) {
				lenDigits = 3;
			} else if (t.startsWith("LLVAR-")) {
				lenDigits = 2;
			}
			// Without a '-', indexOf gives -1 and the whole type is kept; "LLVAR-N19" becomes
			// "N19".
			t = t.substring(t.indexOf('-') + 1);
			int k = 0;
			// The letters before the first digit are the type: "ANS512" gives type ANS and length
			// 512.
			while (!Character.isDigit(t.charAt(k))) {
				k++;
			}
			rs.add(new Field(Integer.parseInt(item.substring(0, i).trim()), item.substring(i + 1, j).trim(),
					t.substring(0, k), lenDigits, Integer.parseInt(t.substring(k)), compressed));
		}
		return rs.toArray(new Field[rs.size()]);
	}
}
