/*
 * Reverses a purchase for an IC card in the background: the card built from pin and IC data is
 * encrypted by the IPos, then sent to the YiTong channel together with the caller's downData
 * bytes, returning the channel's TradingItem or an error item.
 */
package cn.zenvavan.pos.action.yitong;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;
import cn.zenvavan.pos.action.huashi.AsyncTaskPos;
import cn.zenvavan.pos.action.huashi.OnActionResultListener;

public class AsyncTaskYiTongCheXiaoByIC extends AsyncTaskPos {

	public AsyncTaskYiTongCheXiaoByIC(OnActionResultListener calls) {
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
			card = pos.encrypt(card);
			// downData is read only after encryption; a missing fifth argument or a value that is
			// not a byte[] still lands in the catch and yields TradingItem(7).
			byte[] downData = (byte[])params[4];
			r = yiTong.doXiaoFeiCheXiao(card, downData);
			System.out.println("退款:"+r.isOK+" "+r.respCode+" "+r.result);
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
