/*
 * Runs the channel's doTMKDownload in the background over an NFC IsoDep link, with the card pin,
 * terminal number and merchant number, and returns the channel's TradingItem.
 */
package cn.zenvavan.pos.action.yitong;

import android.annotation.TargetApi;
import android.nfc.tech.IsoDep;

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
public class AsyncTaskYiTongDownLoadTMK extends AsyncTaskPos {
	
	public AsyncTaskYiTongDownLoadTMK(OnActionResultListener calls) {
		super(calls);
	}


	@Override
	public TradingItem doInBackground(Object... objects) {
		// Order is YiTong, IsoDep, pin, terminal number, merchant number; nothing is caught, so a
		// bad cast or a channel exception escapes.
		YiTong yiTong = (YiTong)objects[0];
		IsoDep isoDep = (IsoDep)objects[1];
		String cardPin = (String)objects[2]; //卡的密码
		String terminalNo = (String)objects[3]; //终端号
		String merchantNo = (String)objects[4]; //商户编号
		TradingItem r = yiTong.doTMKDownload(isoDep, cardPin, terminalNo, merchantNo);
		System.out.println("TMK下载:"+ r.isOK+" "+r.respCode+" "+r.result);
		return r;
	}
}
