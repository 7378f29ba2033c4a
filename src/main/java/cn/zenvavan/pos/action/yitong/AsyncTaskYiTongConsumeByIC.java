/*
 * Runs a purchase for an IC card in the background: pin and IC data form a Card, the IPos encrypts
 * it and the YiTong channel charges the given amount, returning its TradingItem or an error item.
 */
package cn.zenvavan.pos.action.yitong;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.huashi.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;

/**
 * 消费交易
 * 
 */
public class AsyncTaskYiTongConsumeByIC extends AsyncTaskPos {

	public AsyncTaskYiTongConsumeByIC(OnActionResultListener calls) {
		super(calls);
	}

	@Override
	protected TradingItem doInBackground(Object... params) {
		TradingItem r = null;
		try {
			IPos pos = (IPos)params[0];
			YiTong yiTong = (YiTong)params[1];
			Card card = new Card();
			card.pin = (String) params[3]; //用户的密码
			card.setIcCardData((String)params[2]);
			// The amount must be a String here; any other type fails the cast, and the catch
			// returns TradingItem(7) carrying FF:C: and the exception details.
			String  amount = (String)params[4];
			card = pos.encrypt(card);
			r = yiTong.doXiaoFei(card, amount);
			System.out.println("消费:"+r.isOK+" "+r.respCode+" "+r.result);
		} catch (Exception e) {
			r = new TradingItem(7);
			StringBuilder sb = new StringBuilder();
			sb.append("FF:C:");
			sb.append(e.getClass().getName()).append("\n");
			StackTraceElement ss[] = e.getStackTrace();
			if (ss != null) {
				for(int i=0; i<4 && i<ss.length; i++) {
					sb.append("类").append(ss[i].getClassName())
					  .append(" 行").append(ss[i].getLineNumber()).append("\n");
				}
			}
			r.respCode = new RespCode(sb.toString());
		}
		return r;
	}

}
