/*
 * Prints POS sales slips and prepares terminal data for them: print lays out a cardholder copy and
 * a merchant copy, each filled by printPosXiaoPiaoMainContext from the TradingItem result map
 * through the Song-font helpers that wrap Printer.printText. transTime4Pos turns the MMddHHmmss
 * stamp into the slip's date line, and isCanUseSwing4Huashi screens track 2 data by one digit.
 */
package cn.zenvavan.pos.action.huashi;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pos.action.util.CardUtil;
import cn.zenvavan.pos.posImpl.WangPos;
import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.Printer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@TargetApi(3)
public class PosUtil {

	/**
	 * Starts the card-read task with the Context as its only parameter and returns the started
	 * task to the caller.
	 */
	public static AsyncTaskGetBankCardInfo swipingCard(Context context,AsyncTaskGetBankCardInfo.OnGetCardNo listener) {
		AsyncTaskGetBankCardInfo task = new AsyncTaskGetBankCardInfo(listener);
		task.execute(new Object[] { context});
		return task;
	}
	
	/**
	 * Shared by every transTime4Pos call; sourceSdf expects a four-digit year in front of the
	 * ten-digit MMddHHmmss input.
	 */
	private static SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyyMMddHHmmss");
	private static SimpleDateFormat outSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
/**
	 * huashi/yitong 终端时间处理
	 * @param tmp	MMddHHmmss
	 */
	public static String transTime4Pos(String tmp){
		try {
			Calendar c = Calendar.getInstance();
			// The input has no year, so the current one is prefixed; "0229183141" becomes the year
			// plus that string, and under default lenient parsing a non-leap year rolls Feb 29
			// over to 03/01 18:31:41.
			Date d = sourceSdf.parse(c.get(Calendar.YEAR)+tmp);
			c.setTime(d);
			c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
			// A parsed time more than 50065408 ms ahead of now is returned as the raw input; past
			// or nearer times are formatted with outSdf.
			if(c.getTimeInMillis() - System.currentTimeMillis() > 50065408){
				return tmp;
			}
			return outSdf.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			return tmp;
		}
	}
	public static void main(String[] args) {
		String tmp = "0229183141";
		System.out.println(transTime4Pos(tmp));
	}
	
	/**
	 * 打印小票主体内容
	 * 
	 * @param mPrinter
	 * @param tradingItem
	 */
	private static void printPosXiaoPiaoMainContext(Printer mPrinter,TradingItem tradingItem,WangPos pos) {
		// A key missing from the map prints as the text null through concatenation, except for the
		// card number and amount used below.
		HashMap<String, String> result = tradingItem.result;
		printLine(mPrinter);
		printSongMediumNormalLeft(mPrinter,
				"商户号:" + result.get("CardAcceptorIdentificationCode") + "\n" + "终端号:" + result.get("CardAcceptorTerminalIdentification") + "\n" 
						+ "操作员:" + pos.getOperator() +"\n" + "发卡行:" + result.get("ISS_NO") +"\n" + "收单行:" + result.get("ACQ_NO") +"\n");
		String cardNo = result.get("PrimaryAccountNumber");
		// Joined date-then-time to form the MMddHHmmss string that transTime4Pos expects.
		String time = result.get("LocalDateOfTransaction") + result.get("LocalTimeOfTransaction"); 
		String shijian = transTime4Pos(time);
		// Shows only the first and last four digits, e.g. 6222021234567890 prints as
		// 6222******7890; a null or under-four-character number throws.
		printSongEXLargeNormalLeft(mPrinter, "卡号(CARD NO):" + "\n" + cardNo.substring(0, 4) + "******"
				+ cardNo.substring(cardNo.length() - 4, cardNo.length()));
		String autorzation = result.get("AuthorizationIdentificationResponseCode");
		printSongMediumNormalLeft(mPrinter,
				"交易类型(TRANS TYPE):" + "\n" + "消费/SALE" + "\n" + "批次号:" + result.get("BatchNumber") + " 有效期:" + result.get("DateOfExpired") + "\n" 
				+ "凭证号:" + result.get("SystemTraceAuditNumber") + ((TextUtils.isEmpty(autorzation) ? "" : " 授权码:" + autorzation)) + "\n"
				+ "参考号:" + result.get("RetrievalReferenceNumber") +"\n" + "日期/时间:" + "\n" + shijian
				);
		// A missing or non-numeric amount throws NumberFormatException after the lines above have
		// already gone to the printer.
		long amount = Long.parseLong(result.get("AmounOfTransactions"));
		printSongEXLargeNormalLeft(mPrinter, "金额:" + "RMB" + CardUtil.fen2yuan(amount));
		printLine(mPrinter);
	}

	/**
	 * 打印小票
	 * 
	 * @param mPrinter
	 * @param tradingItem
	 * @param pos
	 */
	@Deprecated
	public static void print(Printer mPrinter,TradingItem tradingItem,WangPos pos){
		HashMap<String, String> result = tradingItem.result;
		// 打印标题
		printSongMediumNormalCenter(mPrinter, "银联POS签购单");
		printLine(mPrinter);
		printSongMediumNormalLeft(mPrinter,"商户名称 " + pos.getMerchantName());
		printSongMediumNormalLeft(mPrinter, "持卡人存根  CARDHOLDER COPY");

		// Both copies share this block, so they carry identical transaction data under different
		// headers.
		printPosXiaoPiaoMainContext(mPrinter,tradingItem,pos);
		
		printSongMediumNormalLeft(mPrinter,"本人确认以上交易，同意将其记入本卡帐户\n"+"I ACKNOWLEDGE SATISFACTORY RECEIPT OF RELATIVE GOODS/SERVICES\n\n\n\n\n\n\n\n");

		printSongMediumNormalCenter(mPrinter, "银联POS商户联");
		printLine(mPrinter);
		printSongMediumNormalLeft(mPrinter,"商户名称 " + pos.getMerchantName());
		printSongMediumNormalLeft(mPrinter, "商户存根  MERCHANT COPY");

		printPosXiaoPiaoMainContext(mPrinter,tradingItem,pos);
		
		printSongMediumNormalLeft(mPrinter, "\n\n\n\n\n\n");
	}
	
	/**
	 * 打印一条线
	 */
	public static void printLine(Printer mPrinter){
		printSongMediumNormalLeft(mPrinter, "──────────────────────────");
	}
	/**
	 * 打印普通的文字，宋体，中号字号，常规，左对齐
	 * 
	 * @param mPrinter 打印机
	 * @param context 文字内容
	 * 
	 */
	public static void printSongMediumNormalLeft(Printer mPrinter,String context) {
		mPrinter.printText(context, Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.NORMAL,
				IPrint.Gravity.LEFT);
	}
	public static void printSongMediumNormalCenter(Printer mPrinter,String context) {
		mPrinter.printText(context, Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.NORMAL,
				IPrint.Gravity.CENTER);
	}
	public static void printSongMediumNormalRight(Printer mPrinter,String context) {
		mPrinter.printText(context, Printer.FontFamily.SONG, Printer.FontSize.MEDIUM, Printer.FontStyle.NORMAL,
				IPrint.Gravity.RIGHT);
	}
	public static void printSongEXLargeNormalLeft(Printer mPrinter,String context) {
		mPrinter.printText(context, Printer.FontFamily.SONG, Printer.FontSize.EXTRALARGE, Printer.FontStyle.NORMAL,
				IPrint.Gravity.LEFT);
	}
	public static void printSongSmallNormalCenter(Printer mPrinter,String context) {
		mPrinter.printText(context, Printer.FontFamily.SONG, Printer.FontSize.SMALL, Printer.FontStyle.NORMAL,
				IPrint.Gravity.CENTER);
	}
	
	/**
	 * 判断该磁卡是否能用于刷卡
	 * @param receiveTrackData2 二磁道数据
	 */
	public static boolean isCanUseSwing4Huashi(String receiveTrackData2){
		int t = receiveTrackData2.indexOf("=");
		int index = t + 5;
		// Reads the character five places after '=', e.g. "1234=25121010" has '=' at 4, so
		// position 9 gives 1 and the method returns true; a 2 or 6 returns false, a missing '='
		// reads position 4, and a non-digit throws.
		int a = Integer.parseInt(receiveTrackData2.substring(index, index+1));
		return a!= 2 && a!=6;
	}
}
