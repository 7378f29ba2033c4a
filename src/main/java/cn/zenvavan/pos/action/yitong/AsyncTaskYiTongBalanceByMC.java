/*
 * Queries a magnetic-stripe card's balance in the background: the pin and track data go into a
 * Card, the IPos encrypts it and the YiTong channel answers with a TradingItem.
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
 * 
 */
public class AsyncTaskYiTongBalanceByMC extends AsyncTaskPos {

	public AsyncTaskYiTongBalanceByMC(OnActionResultListener calls) {
		super(calls);
	}

	@Override
	protected TradingItem doInBackground(Object... params) {
		System.out.println("====开始查余==========================");
		TradingItem r = null;
		try {
				// Argument order here is YiTong, track data, pin, IPos, unlike the IC task, which
				// takes the IPos first; a mismatch fails a cast and ends in the catch below.
				YiTong yiTong = (YiTong)params[0];
				String magneticCardData = (String)params[1];
				String pin = (String)params[2];  //密码
				IPos pos = (IPos)params[3]; //加密对象
			
			System.out.println("====开始查余==========================");
			Card card = new Card();
			card.pin = pin; //用户的密码  
			card.magneticCardData2 = magneticCardData;
			card = pos.encrypt(card);
			r = yiTong.doChaXunYuE(card);
			System.out.println("查询余额:"+r.isOK+" "+r.respCode+" "+r.result);
		} catch (Exception e) {
			r = new TradingItem(7);
			StringBuilder sb = new StringBuilder();
			sb.append("FF:C:");
			sb.append(e.getClass().getName()).append("\n");
			StackTraceElement ss[] = e.getStackTrace();
			if (ss != null) {
				// Only the first four frames are kept: a 10-frame trace adds 4 class and line
				// pairs, a 2-frame trace adds 2.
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
