/*
 * Runs a chip-card purchase: builds a Card from the passed IC data and PIN, has the IPos encrypt
 * it, and submits it with the amount through YiTong.doXiaoFei. Any exception instead yields a
 * type-7 TradingItem whose RespCode names the exception class and up to four stack frames.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;

/**
 * 亿通芯片卡消费
 */
public class AsyncTaskYiTongByIC extends AsyncTaskPos {

	public AsyncTaskYiTongByIC(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);

	}

	@Override
	protected TradingItem doInBackground(Object... params) {
		TradingItem r = null;
		try {
			// The params order is IPos, YiTong, IC card data, PIN, then amount; a wrong type or a
			// short array lands in the catch below.
			IPos pos = (IPos) params[0];
			YiTong yiTong = (YiTong) params[1];
			Card card = new Card();
			card.pin = (String) params[3];
			card.setIcCardData((String) params[2]);
			String amount = (String) params[4];
			card = pos.encrypt(card);
			r = yiTong.doXiaoFei(card, amount);
			System.out.println("消费:" + r.isOK + " " + r.respCode + " "
					+ r.result);
		} catch (Exception ex) {
			r = new TradingItem(7);
			StringBuilder sb = new StringBuilder();
			sb.append("FF:C:");
			sb.append(ex.getClass().getName()).append("\n");
			StackTraceElement[] ss = ex.getStackTrace();
			if (ss != null) {
				for (int i = 0; i < 4 && i < ss.length; i++) {
					sb.append("类").append(ss[i].getClassName()).append(" 行")
							.append(ss[i].getLineNumber()).append("\n");
				}
			}
			r.respCode = new RespCode(sb.toString());
		}
		return r;
	}

}
