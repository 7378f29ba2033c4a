package cn.zenvavan.pos.action.yitong;

import android.annotation.TargetApi;
import android.nfc.tech.IsoDep;

import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;

/**
 * Each helper passes its arguments to execute in exactly the index order its task reads. These
 * orders differ between tasks, so changing a signature or an execute call alone fails with
 * ClassCastException, or with TradingItem(7) where the task catches it. The key download and sign
 * tasks extend cn.zenvavan.pos.action.AsyncTaskPos and take its nested listener. The others use the
 * huashi listener, so the two listener types are not interchangeable.
 */
@TargetApi(3)
public class YiTongUtil {
	/**
	 * Channel configuration as newline-separated key=value lines naming the channel and its server
	 * address and port.
	 */
	public static final String YiTongConf = "Channel=YiTong\nServer = 203.0.113.10:6665\n";
	
	
	/**
	 * 下载密钥。如果需要换商家就需要进行下载。密钥下载时依靠NFC天线的。
	 * @param yiTong
	 * @param isoDep
	 * @param cardPin 卡的密码
	 * @param terminalNo 终端号
	 * @param merchantNo 商家号
	 * @param callback 回调
	 */
	@Deprecated
	public static void downTMKByNFC(YiTong yiTong,IsoDep isoDep,String cardPin,String terminalNo,String merchantNo,AsyncTaskPos.OnActionResultListener callback){
		(new AsyncTaskYiTongDownLoadTMK(callback)).execute(yiTong,isoDep,cardPin,terminalNo,merchantNo);
	}
	
	/**
	 * 下载密钥。
	 * @param yiTong
	 * @param cardId 商家卡
	 * @param terminalNo 终端
	 * @param merchantNo 商家号
	 * @param callback 回调
	 */
	public static void downTMKByCardId(YiTong yiTong,String cardId,String terminalNo,String merchantNo,AsyncTaskPos.OnActionResultListener callback){
		(new AsyncTaskYiTongDownLoadTMK2(callback)).execute(yiTong,cardId,terminalNo,merchantNo);
	}
	
	/**
	 * 安装密钥
	 * @param yiTong yitong对象
	 * @param isoDep
	 * @param cardPin 卡的密码
	 * @return
	 */
	public static TradingItem setupTMK(YiTong yiTong,IsoDep isoDep,String cardPin){
		// Unlike the other helpers, this runs on the calling thread and returns the result
		// directly instead of through a callback. It blocks the caller for as long as
		// yiTong.setupTMK takes.
		return yiTong.setupTMK(isoDep, cardPin);
	}
	
	/**
	 * 签到
	 * @param yiTong
	 * @param cardId
	 * @param callback
	 */
	public static void sign(YiTong yiTong,String cardId,AsyncTaskPos.OnActionResultListener callback){
		(new AsyncTaskYiTongSign(callback)).execute(yiTong,cardId);
	}
	
	/**
	 * 消费以磁卡的形式
	 * @param IPos pos
	 * @param yiTong
	 * @param mc 磁卡内容
	 * @param pwd 密码
	 * @param amount 交易金额
	 * @param callback 回调
	 */
	public static void consumeByMC(IPos pos,YiTong yiTong,String mc,String pwd,String amount,OnActionResultListener callback){
		(new AsyncTaskYiTongConsumeByMC(callback)).execute(pos,yiTong,mc,pwd,amount);
	}
	
	/**
	 *  消费以IC卡的方式
	 * @param IPos pos 用于加密的
	 * @param yiTong
	 * @param icdata IC卡数据
	 * @param pwd 密码
	 * @param amount 交易金额
	 * @param callback 回调
	 */
	public static void consumeByIC(IPos pos,YiTong yiTong,String icdata,String pwd,String amount,OnActionResultListener callback){
		(new AsyncTaskYiTongConsumeByIC(callback)).execute(pos,yiTong,icdata,pwd,amount);
	}
	
	/**
	 * 查询余额 以磁卡的形式
	 * @param yiTong
	 * @param magneticCardData 磁卡数据
	 * @param pwd 密码
	 * @param pos
	 * @param callback
	 */
	public static void searchBalanceByMC(YiTong yiTong,String magneticCardData,String pwd,IPos pos,OnActionResultListener callback){
		(new AsyncTaskYiTongBalanceByMC(callback)).execute(yiTong,magneticCardData,pwd,pos);
	}
	
	/**
	 * 查询余额以IC卡的方式
	 * @param pos 加密
	 * @param yiTong
	 * @param icCardData IC卡数据
	 * @param pwd 密码
	 * @param callback
	 */
	public static void searchBalanceByIC(IPos pos,YiTong yiTong,String icCardData,String pwd,OnActionResultListener callback){
		(new AsyncTaskYiTongBalanceByIC(callback)).execute(pos ,yiTong,icCardData,pwd);
	}
	
	/**
	 * 消费撤销,以磁卡的形式
	 * @param cardInfo
	 * @param pin
	 * @param pos
	 * @param yiTong
	 * @param downData
	 * @param callback
	 */
	public static void cheXiaoByMC(String cardInfo,String pin,IPos pos,YiTong yiTong,byte[] downData,OnActionResultListener callback){
		(new AsyncTaskYiTongCheXiaoByMC(callback)).execute(cardInfo,pin,pos,yiTong,downData);
	}
	
	/**
	 *  消费撤销,以IC卡的形式
	 * @param pos
	 * @param yiTong
	 * @param cardInfo IC卡数据
	 * @param pin 密码
	 * @param downData 下载的数据
	 * @param callback
	 */
	public static void cheXiaoByIC(IPos pos,YiTong yiTong,String cardInfo,String pin,byte[] downData,OnActionResultListener callback){
		(new AsyncTaskYiTongCheXiaoByIC(callback)).execute(pos,yiTong,cardInfo,pin,downData);
	}
	
	/**
	 * 签退
	 * @param yiTong 
	 * @param userId
	 */
	public static void signOut(YiTong yiTong,String userId,OnActionResultListener callback){
		(new AsyncTaskYiTongSignOut(callback)).execute(yiTong,userId);
	}
	

	
}
