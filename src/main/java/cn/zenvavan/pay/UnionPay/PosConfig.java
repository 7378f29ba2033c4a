/*
 * Parses terminal settings text into a map once, in the constructor.
 */
package cn.zenvavan.pay.UnionPay;

import java.util.HashMap;

/** 终端配置, 每行 "键 = 值" */
public class PosConfig {
	private final HashMap<String, String> map = new HashMap<String, String>();

	public PosConfig(String text) {
		for (String line : text.split("\n")) {
			int i = line.indexOf('=');
			// Lines with no '=', or with '=' first, are skipped. Keys and values are trimmed, so a
			// trailing \r is removed, and a repeated key keeps its last value.
			if (i > 0) {
				map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
	}

	/** 没有该项时返回null */
	public String getConfig(String key) {
		return map.get(key);
	}
}
