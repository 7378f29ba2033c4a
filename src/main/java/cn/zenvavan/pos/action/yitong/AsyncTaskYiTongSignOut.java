/*
 * Signs the given user out of the YiTong channel in the background and returns its TradingItem;
 * unlike the IC tasks, nothing is caught.
 */
package cn.zenvavan.pos.action.yitong;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.huashi.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;

/**
 * 签退
 * 
 */
public class AsyncTaskYiTongSignOut extends AsyncTaskPos {

	public AsyncTaskYiTongSignOut(OnActionResultListener calls) {
		super(calls);
	}

	@Override
	protected TradingItem doInBackground(Object... objects) {
		// Same argument order as sign-in: YiTong, then the user id.
		YiTong yiTong = (YiTong) objects[0];
		String userId = (String) objects[1];
		TradingItem r = yiTong.doQianTui(userId);
		System.out.println("签退:" + r.isOK + " " + r.respCode + " " + r.result);
		return r;
	}

}
