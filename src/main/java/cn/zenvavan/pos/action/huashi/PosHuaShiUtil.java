package cn.zenvavan.pos.action.huashi;

import android.annotation.TargetApi;
import android.text.TextUtils;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;
import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.util.LocalLogger;

import java.text.DecimalFormat;

/**
 * 华势渠道工具类
 * 
 * 包括：打印、下载密钥、签到、签退、消费、撤销消费、交易查询、预授权、预授权完成、预授权完成撤销、预授权撤销、退货、查询余额等
 *
 */
@TargetApi(3)
public class PosHuaShiUtil {

	/** 华势测试环境 */
	public static final String HuaShiConf_Test = "Channel=HuaShi\n" + "Server = 203.0.113.1:10004\n";
	/** 华势生产环境 */
	public static final String HuaShiConf_Production = "Channel=HuaShi\n" + "Server = 203.0.113.2:40004\n";
	/** 华势代理 */
	public static final String HuaShiConf_Proxy = "Channel=HuaShi\n" + "Server = 192.168.1.42:4000\n";
	/**
	 * Same string as HuaShiConf_Test.
	 */
	@Deprecated
	public static final String HuaShiConf = HuaShiConf_Test;
	
	/**下载密钥*/
	public static void downTMK(HuaShi huaShi,String authorizationCode,OnActionResultListener lis){
		// Positional params: channel, authorization code, then a trailing null slot.
		new AsyncTaskHuaShiPosDownTMK(lis).execute(new Object[] { huaShi , authorizationCode , null});
	}
	/**签到*/
	public static void sign(HuaShi huaShi,String userId,OnActionResultListener lis){
		new AsyncTaskPosHuaShiSign(lis).execute(new Object[] { huaShi , userId});
	}

	private static DecimalFormat doubleDF = new DecimalFormat("#0.00");

	/**
	 * Amount in fen to a yuan string with two decimals, e.g. 12345 -> "123.45" and 5 -> "0.05".
	 */
	private static String fen2yuan(long fen) {
		return doubleDF.format(fen / 100.0);
	}

	/**
	 * 打印冲正故障单
	 * 
	 */
	public static void printChongZhengError(Msg msg, int tradingItemType, RespCode error) {
		// The whole receipt is built before the printer is opened. A bad field or parse error is
		// logged and nothing is printed.
		try {
			// body is keyed by message field number. The receipt labels below show what each field
			// holds.
			String cardNo = msg.body.get(2);
			StringBuilder sb = new StringBuilder();
			sb.append("           冲正故障单\n\n");
			// Keeps the first 6 and last 4 digits. A card number shorter than 6 throws, and the
			// catch below handles it.
			sb.append("卡号:").append(cardNo.substring(0, 6)).append("******")
					.append(cardNo.substring(cardNo.length() - 4)).append("\n");
			// Types other than 7 and 8 print no transaction-type line.
			if (tradingItemType == 7) {
				sb.append("交易类型:").append("消费").append("\n");
			} else if (tradingItemType == 8) {
				sb.append("交易类型:").append("消费撤销").append("\n");
			}
			// Field 4 is in fen, e.g. "000000012345" prints as 123.45.
			long amount = Long.parseLong(msg.body.get(4));
			sb.append("交易金额:").append(fen2yuan(amount)).append("\n");
			sb.append("凭证号:").append(msg.body.get(11)).append("\n");
			// Optional fields are skipped when null or empty.
			if (!TextUtils.isEmpty(msg.body.get(12))) {
				sb.append("交易时间:").append(msg.body.get(12)).append("\n");
			}
			if (!TextUtils.isEmpty(msg.body.get(13))) {
				sb.append("交易日期:").append(msg.body.get(13)).append("\n");
			}
			if (!TextUtils.isEmpty(msg.body.get(32))) {
				sb.append("受理机构标识码:").append(msg.body.get(32)).append("\n");
			}
			if (!TextUtils.isEmpty(msg.body.get(37))) {
				sb.append("参考号:").append(msg.body.get(37)).append("\n");
			}
			// Terminal and merchant numbers are always printed and show "null" when absent.
			sb.append("终端号:").append(msg.body.get(41)).append("\n");
			sb.append("商户号:").append(msg.body.get(42)).append("\n");
			if(error != null){
				sb.append("失败原因:").append(error).append("\n\n");
			}
			sb.append("该笔交易冲正失败,请联系客服进行处理").append("\n");
			sb.append("\n\n\n\n");
			// 打印文字
			LatticePrinter printer = WeiposImpl.as().openLatticePrinter();

			printer.printText(sb.toString(), LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.MEDIUM,
					LatticePrinter.FontStyle.NORMAL);
			printer.submitPrint();
			// Reached only after submitPrint returns without throwing.
			LocalLogger.e(LocalLogger.LogTag_HuaShi, "chongZheng printChongZhengError-->" + sb);
		} catch (Exception e) {
			e.printStackTrace();
			LocalLogger.e(LocalLogger.LogTag_HuaShi,
					"chongZheng printChongZhengError Exception-->" + e.getLocalizedMessage());
		}
	}

	/**
	 * 冲正一次
	 * 
	 * @param channel
	 */
	public static void chongzhengOnce(HuaShi channel, AsyncTaskPosChongZhengOnce.OnChongZhengResult callback) {
		// The task receives only the channel.
		new AsyncTaskPosChongZhengOnce(callback).execute(new Object[]{channel});
	}

	/**
	 * 冲正两次
	 * 
	 * @param channel
	 * 
	 */
	public static void chongzhengTwice(HuaShi channel, AsyncTaskPosChongZhengTwice.OnChongZhengResult callback) {
		new AsyncTaskPosChongZhengTwice(callback).execute(new Object[]{channel});
	}

	/**
	 * 消费
	 * @param card
	 * @param channel
	 * @param needPayAmount 商户输入的支付金额
	 */
	public static void consume(Card card,HuaShi channel,String needPayAmount,OnActionResultListener lis) {
		// Each task reads its Object[] by position, so this order (card, channel, amount) must
		// match the task.
		new AsyncTaskPosHuaShiConsume(lis).execute(new Object[]{card,channel,needPayAmount});
	}

	/**
	 * 签退
	 * @param channel
	 * @param userId
	 * @param lis
	 */
	public static void signOut(HuaShi channel, String userId, OnActionResultListener lis){
		new AsyncTaskPosHuaShiSignOut(lis).execute(new Object[]{channel,userId});
	}

	/**
	 * 消费撤销
	 * @param card
	 * @param channel
	 * @param downData
	 * @param lis
	 */
	public static void chexiao(Card card, HuaShi channel, byte[] downData, OnActionResultListener lis) {
		new AsyncTaskPosHuaShiCheXiao(lis).execute(new Object[]{card,channel,downData});
	}

	/**
	 * 查询余额
	 * @param card
	 * @param channel
	 * @param lis
	 */
	public static void searchBalance(Card card, HuaShi channel,OnActionResultListener lis) {
		new AsyncTaskPosHuaShiBalance(lis).execute(new Object[]{card,channel});
	}

	/**
	 * 芯片卡查询余额
	 * @param pos
	 * @param channel
	 * @param icCardData
	 * @param pin
	 * @param lis
	 */
	public static void searchBalanceByIC(IPos pos, HuaShi channel, String icCardData, String pin,OnActionResultListener lis) {
		new AsyncTaskPosHuaShiBalanceByIC(lis).execute(new Object[]{pos,channel,icCardData,pin});
	}

	/**
	 * 使用微信、支付宝付款
	 * @param Zhifubao_Or_Weixin_Code
	 * @param money		商户输入的金额
	 * @param channel
	 * @param lis
	 */
	public static void doXiaoFeiByZhiFuBaoOrWeiXinCode(String Zhifubao_Or_Weixin_Code,String money, HuaShi channel,OnActionResultListener lis) {
		 // Order is code, money, channel. This differs from consume, where the channel comes
		 // before the amount.
		 new AsyncTaskPosHuaShiPayByZhiFuBaoOrWeiXin(lis).execute(new Object[] { Zhifubao_Or_Weixin_Code, money, channel });
	}

	/**
	 * 使用扫一扫扫码进行消费
	 * @param money
	 * @param tradingItemType
	 * @param channel
	 * @param lis
	 */
	public static void doXiaoFeiByScanCode(String money, int tradingItemType, HuaShi channel, 
			OnActionResultListener lis){
		// tradingItemType is boxed to Integer inside the array.
		new AsyncTaskPosHuaShiXiaoFeiByScanCode(lis).execute(new Object[] { money, tradingItemType, channel });
	}

	/**
	 * 交易查询
	 * @param amount
	 * @param orderNo
	 * @param channel
	 * @param time
	 * @param lis
	 */
	public static AsyncTaskPosHuaShiCheckResult checkResult(String amount,String orderNo,HuaShi channel,long time, OnActionResultListener lis) {
		// Unlike checkResultOnce, the started task is returned to the caller. time is passed as a
		// boxed Long.
		AsyncTaskPosHuaShiCheckResult atask = new AsyncTaskPosHuaShiCheckResult(lis);
		atask.execute(new Object[]{amount,orderNo,channel,time});
		return atask;
	}

	/**
	 * 交易查询
	 * @param amount
	 * @param orderNo
	 * @param channel
	 * @param lis
	 */
	public static void checkResultOnce(String amount,String orderNo, HuaShi channel, OnActionResultListener lis){
		AsyncTaskPosHuaShiCheckResultOnce atask = new AsyncTaskPosHuaShiCheckResultOnce(lis);
		atask.execute(new Object[]{amount,orderNo,channel});
	}

	/**
	 * 退货
	 * @param orginTradingNo	原交易单号
	 * @param amount
	 * @param huashi
	 * @param lis
	 */
	public static void refund(String orginTradingNo,String amount,HuaShi huashi,OnActionResultListener lis){
		// Order is original trading number, amount, channel.
		new AsyncTaskPosHuaShiRefund(lis).execute(new Object[]{orginTradingNo,amount,huashi});
	}

	/**
	 * 预授权
	 * @param card
	 * @param amount
	 * @param huashi
	 * @param lis
	 */
	public static void preAuth (Card card,String amount, HuaShi huashi, OnActionResultListener lis){
		// Order is card, amount, channel. This differs from consume.
		new AsyncTaskPosHuaShiPreAuth(lis).execute(new Object[]{card,amount,huashi});
	}

	/**
	 * 预授权完成
	 * @param huaShi			
	 * @param KeyPreAuthFinishAmount 预授权完成金额
	 * @param KeyExpOfDate			 有效期
	 * @param KeyPreAuthCode		 授权码
	 * @param card				 	
	 * @param KeyBatchNo			 原批次号
	 * @param KeyVoucherNo			 原凭证号
	 * @param KeyTradeDate			 原交易日期
	 * @param lis					结果回调接口
	 */
	public static void preAuthFinish(HuaShi huaShi,String KeyPreAuthFinishAmount,String KeyExpOfDate,String KeyPreAuthCode,Card card,
			String KeyBatchNo,String KeyVoucherNo,String KeyTradeDate,OnActionResultListener lis){
		// This array follows the method's parameter order.
		new AsyncPosHuaShiPreAuthFinish(lis).execute(new Object[]{huaShi,KeyPreAuthFinishAmount,KeyExpOfDate,KeyPreAuthCode,card,KeyBatchNo,KeyVoucherNo,KeyTradeDate});
	}

	/**
	 * 预授权完成撤销
	 * @param huaShi			参数实体
	 * @param KeyPreAuthCode	授权码
	 * @param KeyRefNo			检索号/参考号
	 * @param KeyPreAuthFinishCancelAmount 预授权完成撤销金额
	 * @param card				
	 * @param KeyOldBatch		原批次号
	 * @param KeyOldVoucher		原凭证号
	 * @param KeyTradeDate		原交易日期
	 * @param KeyExpOfDate		有效期
	 * @param lis				结果回调
	 */
	public static void preAuthFinishCancel(HuaShi huaShi,String KeyPreAuthCode,String KeyRefNo,
			String KeyPreAuthFinishCancelAmount,Card card,String KeyOldBatch,String KeyOldVoucher,String KeyTradeDate,
			String KeyExpOfDate,OnActionResultListener lis){
		// The array order differs from the parameter order: amount, card, auth code, ref no,
		// batch, voucher, date, expiry. The task reads it by this position.
		new AsyncPosHuaShiPreAuthFinishCancel(lis).execute(new Object[]{
				huaShi,KeyPreAuthFinishCancelAmount,card,KeyPreAuthCode,KeyRefNo,KeyOldBatch,KeyOldVoucher,KeyTradeDate,KeyExpOfDate});
	}

	/**
	 * 预授权撤销
	 * @param huaShi			参数实体
	 * @param KeyPreAuthAmount	撤销金额
	 * @param KeyPreAuthCode	授权码
	 * @param card				
	 * @param KeyOldBatch		原批次号
	 * @param KeyOldVoucher		原凭证号
	 * @param KeyTradeDate		原交易日期
	 * @param KeyExpOfDate		原有效期
	 * @param lis
	 */
	public static void preAuthCancel(HuaShi huaShi,String KeyPreAuthAmount,String KeyPreAuthCode,Card card,String KeyOldBatch,String KeyOldVoucher,
			String KeyTradeDate,String KeyExpOfDate,OnActionResultListener lis){
		// As in preAuthFinishCancel, the amount comes before the card and the auth code follows
		// the card, unlike the signature.
		new AsyncPosHuaShiPreAuthCancel(lis).execute(new Object[]{
				huaShi,KeyPreAuthAmount,card,KeyPreAuthCode,KeyOldBatch,KeyOldVoucher,KeyTradeDate,KeyExpOfDate});
	}
}
