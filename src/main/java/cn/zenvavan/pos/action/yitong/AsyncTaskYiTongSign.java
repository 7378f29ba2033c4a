/*
 * Signs the given user in on the YiTong channel in the background and returns its TradingItem;
 * exceptions are not caught.
 */
package cn.zenvavan.pos.action.yitong;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.AsyncTaskPos;

/**
 * 签到
 * 
 */
public class AsyncTaskYiTongSign extends AsyncTaskPos {

	public AsyncTaskYiTongSign(OnActionResultListener calls) {
		super(calls);
	}

	@Override
	protected TradingItem doInBackground(Object... objects) {
		// Expects YiTong first, then the user id string; any further arguments are ignored.
		YiTong yiTong = (YiTong) objects[0];
		String userId = (String) objects[1];
		System.out.println("====开始签到==========================");
		TradingItem r = yiTong.doQianDao(userId); // 签到
		System.out.println("签到:" + r.isOK + " " + r.respCode + " " + r.result);
		return r;
	}
}
