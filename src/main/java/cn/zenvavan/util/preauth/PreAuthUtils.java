/*
 * Builds and parses a pre-authorization QR string with a fixed layout. buildPreAuthQrCode writes
 * the trade date as hex, then the card-number length in BCD, then the card number. The card number
 * is padded with F to whole 16-hex-char blocks and DES-encrypted, keyed by the trade-date bytes.
 * Expiry, auth code, 12-char amount, reference number (or the F sentinel) and an optional order
 * number follow. parsePreAuthQrCode reads the same fields back by fixed offsets into a HashMap
 * under the Key_ constants, so any change to order or widths must be made in both methods. Both
 * log intermediate values to stdout, masking card numbers through mask().
 */
package cn.zenvavan.util.preauth;

import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class PreAuthUtils {
	public final static String Key_TradeDate = "Key_TradeDate";//原交易时间
	public final static String Key_CardNo = "Key_CardNo";//卡号
	public final static String Key_ExpOfDate = "Key_ExpOfDate";//有效期
	public final static String Key_AuthCode = "Key_AuthCode";//授权码
	public final static String Key_Amount = "Key_Amount";//交易总金额
	public final static String Key_RefNo = "Key_RefNo";//原检索号
	public final static String Key_OrderNo = "Key_OrderNo";//订单号
	/*
	 * 默认的检索号值
	 */
	public final static String Default_RefNo = "FFFFFFFFFFFF";
	
	
	/**
	 * Builds one sample code with no order number and prints it.
	 */
	public static void main(String[] args) throws Exception{
		
		String qrCode = buildPreAuthQrCode("20160405", "6200000000000000000", "2312", "119959", "320740150624", "000000001100",null);
		
		System.out.println("qrCode-->"+qrCode);
	}

	// 原交易时间8，卡号长度2+n，卡号n,有效期4，授权码6，授权金额12，检索号12，订单号(可选)
	public static HashMap<String,String> parsePreAuthQrCode(String qrCode) throws Exception {
		
		HashMap<String,String> map = new HashMap<String,String>();
		
		String tmpQrCode = qrCode;
		
		// These first 16 hex chars are both the trade-date field and, as bytes, the DES key, so
		// decryption uses exactly the key the builder encrypted with.
		String tradeDate = tmpQrCode.substring(0, 16);
		byte[] key  = HEX.hexToBytes(tradeDate);
		String desTradeDate = Util.bytes2string(key);
		
		System.out
				.println("parsePreAuthQrCode  tradeDate-->" + desTradeDate);
		tmpQrCode = tmpQrCode.substring(16);
		
		map.put(Key_TradeDate, desTradeDate);
	
		
		// The length is parsed as two decimal chars, which matches the builder's BCD of the length
		// only for card numbers of at most 99 digits.
		int desCardNoLength = Integer.parseInt(tmpQrCode.substring(0, 2));
		tmpQrCode = tmpQrCode.substring(2);
		System.out.println("parsePreAuthQrCode  desCardNoLength-->"
				+ desCardNoLength);
		int cutCardNoLength = desCardNoLength;
		// Rounds the digit count up to whole 16-hex-char blocks, e.g. 19 becomes 32, while 16
		// stays 16.
		if (cutCardNoLength % 16 != 0) {
			cutCardNoLength = (cutCardNoLength / 16 + 1) * 16;
		}

		String desCardNo = tmpQrCode.substring(0, cutCardNoLength);
		System.out.println("parsePreAuthQrCode  desCardNo-->" + desCardNo);
		
		String cardNo = HEX.bytesToHex(DES.decrypt(key, HEX.hexToBytes(desCardNo)));
		System.out.println("parsePreAuthQrCode  cardNo-->" + mask(cardNo));
		// Cutting the decrypted hex back to the digit count removes the F padding.
		cardNo = cardNo.substring(0, desCardNoLength);
		
		
		
		map.put(Key_CardNo, cardNo);
		
		tmpQrCode = tmpQrCode.substring(cutCardNoLength);


		String expOfDate = tmpQrCode.substring(0, 4);
		
		map.put(Key_ExpOfDate, expOfDate);
		tmpQrCode = tmpQrCode.substring(4);
		System.out.println("parsePreAuthQrCode  expOfDate-->" + expOfDate);

		String authCode = tmpQrCode.substring(0, 6);
		map.put(Key_AuthCode, authCode);
		tmpQrCode = tmpQrCode.substring(6);
		System.out.println("parsePreAuthQrCode  authCode-->" + authCode);

		String amount = tmpQrCode.substring(0, 12);
		map.put(Key_Amount, amount);
		
		tmpQrCode = tmpQrCode.substring(12);
		System.out.println("parsePreAuthQrCode  amount-->" + amount);

		String refNo = tmpQrCode.substring(0, 12);
		
		// The all-F sentinel written when no reference number was given becomes null in the map.
		map.put(Key_RefNo, Default_RefNo.equals(refNo) ? null :refNo);
		tmpQrCode = tmpQrCode.substring(12);
		System.out.println("parsePreAuthQrCode  refNo-->" + refNo);
		
		// Whatever follows the fixed-width fields is taken as the order number; when nothing is
		// left the key is absent. Input shorter than the fixed fields throws
		// StringIndexOutOfBoundsException.
		if(tmpQrCode != null && tmpQrCode.length() != 0){
			map.put(Key_OrderNo, tmpQrCode);
		}

		System.out.println("剩余的字符串 -->" + tmpQrCode);
		return map;
	}

	/**
	 * 
	 * @param tradeDate 原交易时间
	 * @param cardNo 卡号
	 * @param expOfDate 有效期
	 * @param authCode 授权码
	 * @param amount 交易总金额
	 * @param refNo 原检索号
	 * @param orderNo 订单号
	 */
	
	public static String buildPreAuthQrCode(String tradeDate, String cardNo,
			String expOfDate, String authCode, String amount, String refNo,String orderNo)
			throws Exception {

		// 原交易时间8，卡号长度2+n，卡号n,有效期4，授权码6，授权金额12，检索号12（若无此项，默认值FFFFFFFFFFFF），订单号(可选)
		byte[] tradeDateBytes = Util.string2bytes(tradeDate);

		// The length goes in as its decimal string, e.g. 19 becomes "19".
		byte[] cardNoLengthBCD = Util.toBCD(cardNo.length()+"");
		byte[] cardNoBCD = Util.toBCD(cardNo);
		System.out.println("tradeDateBytes-->length:" + tradeDateBytes.length
				+ ",context-->" + HEX.bytesToHex(tradeDateBytes));
		System.out.println("lengthBCD-->length:" + cardNoLengthBCD.length
				+ ",context-->" + HEX.bytesToHex(cardNoLengthBCD));
		System.out.println("cardNoBCD-->length:" + cardNoBCD.length
				+ ",context-->" + mask(HEX.bytesToHex(cardNoBCD)));
		String cardNoData = HEX.bytesToHex(cardNoBCD);
		System.out.println("cardNoData-->length:" + cardNoData.length()
				+ ",context-->" + mask(cardNoData));
		// Pads to a multiple of 16 hex chars: 20 chars need 12 F's, and a remainder of 0 would
		// give 16, so it is reset to none.
		int offLength = (16-cardNoData.length()%16);
		if(offLength == 16){
			offLength = 0;
		}
		System.out.println("offLength-->" + offLength);
		for(int i = 0;i<offLength;i++){
			cardNoData += "F";
		}
		System.out.println("cardNoData-->length:" + cardNoData.length()
				+ ",context-->" + mask(cardNoData));

		
		byte[] cardResBytes = DES.encrypt(tradeDateBytes,
				HEX.hexToBytes(cardNoData));
		System.out.println("cardResBytes-->length:" + cardResBytes.length
				+ ",context-->" + HEX.bytesToHex(cardResBytes));

		StringBuilder builder = new StringBuilder();
		builder.append(HEX.bytesToHex(tradeDateBytes));
		builder.append(HEX.bytesToHex(cardNoLengthBCD));
		builder.append(HEX.bytesToHex(cardResBytes));
		builder.append(expOfDate);
		builder.append(authCode);
		builder.append(Util.checkAmount12(amount));// 转换为12位金额
		// A null or empty reference number is replaced by the sentinel, which the parser turns
		// back into null.
		builder.append((refNo != null && refNo.length() != 0) ? refNo: Default_RefNo);
		
		// The order number has no length prefix, so it works only as the last field, where the
		// parser takes the rest of the string.
		if(orderNo != null && orderNo.length() != 0){
			builder.append(orderNo);
		}

		return builder.toString();
	}

	/** 日志中的卡号只显示后4位 */
	private static String mask(String cardNo) {
		// Every digit followed by at least four more digits becomes '*', e.g. "6200123456" gives
		// "******3456".
		return cardNo.replaceAll("\\d(?=\\d{4})", "*");
	}

	public static String rightAppend(String fill, int appendLength,
			String str) {
		StringBuilder buffer = new StringBuilder(str);
		// fill may be longer than one char; an appendLength of zero or less returns str unchanged.
		for (int i = 0; i < appendLength; i++) {
			buffer.append(fill);
		}
		return buffer.toString();
	}

	/**
	 * 20160316->2016年03月16日
	 */
	public static String parseTradeDate(String tradeDate) {

		SimpleDateFormat srcSdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat dstSdf = new SimpleDateFormat("yyyy年MM月dd日");

		// If parsing fails, the stack trace is printed and the input is returned unchanged.
		try {
			java.util.Date d = srcSdf.parse(tradeDate);
			return dstSdf.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tradeDate;

	}
}
