/*
 * Holds one bank card's data for building payment messages. setIcCardData stores the IC field and
 * fills the track 2 equivalent, the account number and the sequence number from the parsed TLV
 * tags. clone makes a field-by-field copy; the fields are Strings, so changing the copy leaves the
 * original as it was.
 */
package cn.zenvavan.pay.UnionPay;

import cn.zenvavan.pay.nfc.TLV;
import cn.zenvavan.util.data.HEX;

import java.util.HashMap;

/** 银行卡信息 */
public class Card implements Cloneable {
	/** 主账号(2域) */
	public String id;
	/** 密码, 加密后为PIN块的十六进制 */
	public String pin;
	public String pan;
	/** 2磁道数据 */
	public String magneticCardData2;
	/** 3磁道数据 */
	public String magneticCardData3;
	/** IC卡数据(55域, 十六进制) */
	public String icCardData;
	/** 卡序列号(23域) */
	public String cardSerialNumber;

	/**
	 * 设置读卡得到的IC卡数据 "55域TLV,其他TLV"(十六进制); 同时从 57 取2磁道等效数据, 5A 取主账号, 5F34 取卡序列号
	 */
	public void setIcCardData(String s) {
		int i = s.indexOf(',');
		icCardData = i < 0 ? s : s.substring(0, i);
		HashMap<String, String> map = new HashMap<String, String>();
		// Field 55 and the other TLVs are parsed together once the comma is removed, but only the
		// part before the comma is kept as icCardData.
		TLV.anaTag(HEX.hexToBytes(s.replace(",", "")), map);
		String v = map.get("57");
		if (v != null) {
			magneticCardData2 = trimF(v);
		}
		v = map.get("5A");
		if (v != null) {
			pan = id = trimF(v);
		}
		v = map.get("5F34");
		if (v != null) {
			// A one-byte value such as 01 becomes the three-digit 001.
			cardSerialNumber = "0" + v;
		}
	}

	/** 去掉末尾补位的F */
	private static String trimF(String s) {
		int p = s.length();
		// Example: 6222021234567890123D2512101F becomes 6222021234567890123D2512101; a value made
		// only of Fs becomes empty.
		while (p > 0 && s.charAt(p - 1) == 'F') {
			p--;
		}
		return s.substring(0, p);
	}

	@Override
	public Card clone() {
		try {
			return (Card) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
