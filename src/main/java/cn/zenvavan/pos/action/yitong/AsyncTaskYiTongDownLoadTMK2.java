/*
 * Runs the channel's downloadTMK by card number in the background, with no NFC link, and returns
 * the YiTong channel's TradingItem.
 */
package cn.zenvavan.pos.action.yitong;

import android.annotation.TargetApi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.AsyncTaskPos;

/**
 * 主密钥下载。
 * <br>
 * 
 * 
 */
@TargetApi(3)
public class AsyncTaskYiTongDownLoadTMK2 extends AsyncTaskPos {
	
	public AsyncTaskYiTongDownLoadTMK2(OnActionResultListener calls) {
		super(calls);
	}


	@Override
	public TradingItem doInBackground(Object... objects) {
		// Order is YiTong, card number, terminal number, merchant number; failures are not caught
		// here.
		YiTong yiTong = (YiTong)objects[0];
		String cardId = (String)objects[1]; //银行卡号
		String terminalNo = (String)objects[2]; //终端号
		String merchantNo = (String)objects[3]; //商户编号
		TradingItem r = yiTong.downloadTMK(cardId, terminalNo, merchantNo);
		System.out.println("TMK下载:"+ r.isOK+" "+r.respCode+" "+r.result);
		return r;
	}
}
