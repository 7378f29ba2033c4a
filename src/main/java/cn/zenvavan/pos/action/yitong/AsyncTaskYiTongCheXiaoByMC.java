/*
 * Reverses a purchase for a magnetic-stripe card in the background, encrypting the card through
 * the IPos and passing it with downData to the YiTong channel.
 */
package cn.zenvavan.pos.action.yitong;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.huashi.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;

public class AsyncTaskYiTongCheXiaoByMC extends AsyncTaskPos {

	public AsyncTaskYiTongCheXiaoByMC(OnActionResultListener calls) {
		super(calls);
	}

	@Override
	protected TradingItem doInBackground(Object... objects) {
		System.out.println("====开始消费撤销==========================");
		// Order is track data, pin, IPos, YiTong, downData; with no try block here, a wrong cast
		// or a short array throws out of doInBackground instead of becoming an error TradingItem.
		String cardInfo = (String) objects[0];
		String pin = (String) objects[1];
		IPos pos = (IPos)objects[2];
		YiTong yiTong = (YiTong) objects[3];
		byte[] downData = (byte[]) objects[4];
		Card card = new Card();
		card.pin = pin; //用户的密码
		card.magneticCardData2 =cardInfo;
		card = pos.encrypt(card);
		TradingItem r = yiTong.doXiaoFeiCheXiao(card, downData);
		System.out.println("消费撤销:"+r.isOK+" "+r.respCode+" "+r.result);
		return r;
	}
}
