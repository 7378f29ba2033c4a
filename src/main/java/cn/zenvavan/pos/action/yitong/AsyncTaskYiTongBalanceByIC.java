/*
 * Queries an IC card's balance in the background: it fills a Card with the pin and IC data, lets
 * the IPos encrypt it and sends the result to the YiTong channel, returning the channel's
 * TradingItem or an error item.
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
 * 查询余额
 * 
 */
public class AsyncTaskYiTongBalanceByIC extends AsyncTaskPos {

	public AsyncTaskYiTongBalanceByIC(OnActionResultListener calls) {
		super(calls);
	}

	/**
	 * params[0]IPos类的实例,以便加密
	 * params[1]YiTong类的实例
	 * params[2]IC卡数据的字符串
	 * params[3]用于输入的pin码,即密码(下标3) 
	 * */
	@Override
	protected TradingItem doInBackground(Object... params) {
		TradingItem r = null;
		try {
			IPos pos = (IPos)params[0];
			YiTong yiTong = (YiTong)params[1];
			Card card = new Card();
			card.pin = (String) params[3]; //用户的密码
			card.setIcCardData((String)params[2]);
			// The card returned by encrypt replaces the local one, so the pin set above is
			// encrypted before the query is sent.
			card = pos.encrypt(card);
			r = yiTong.doChaXunYuE(card);
			System.out.println("查询余额:"+r.isOK+" "+r.respCode+" "+r.result);
		} catch (Exception e) {
			// Any failure, such as a bad cast or too few params, yields TradingItem(7) with the
			// text built below as its respCode.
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
