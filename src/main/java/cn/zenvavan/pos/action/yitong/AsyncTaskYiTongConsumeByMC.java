/*
 * Runs a purchase for a magnetic-stripe card in the background and returns the YiTong channel's
 * TradingItem; exceptions are not caught here.
 */
package cn.zenvavan.pos.action.yitong;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.huashi.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;

public class AsyncTaskYiTongConsumeByMC extends AsyncTaskPos {

	public AsyncTaskYiTongConsumeByMC(OnActionResultListener calls) {
		super(calls);
	}

	@Override
	protected TradingItem doInBackground(Object[] objects) {
		IPos pos = (IPos)objects[0];
		YiTong yiTong = (YiTong) objects[1];
		Card card = new Card();
		card.magneticCardData2 = (String)objects[2];
		card.pin = (String) objects[3]; //用户的密码
		// toString accepts any amount object, unlike the IC task's String cast, but a null fifth
		// argument throws NullPointerException.
		String amount = objects[4].toString(); //获取需要扣款的金额
		card = pos.encrypt(card);
		TradingItem r = yiTong.doXiaoFei(card, amount);
		System.out.println("消费:"+r.isOK+" "+r.respCode+" "+r.result);
		
		System.out.println("消费:"+r.isOK+" "+r.respCode+" "+r.result);
		return r;
	}

}
