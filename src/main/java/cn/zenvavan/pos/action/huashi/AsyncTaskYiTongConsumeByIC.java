/*
 * Performs a chip-card purchase from five positional params: the IC data and PIN go into a new
 * Card, the IPos encrypts it, and YiTong.doXiaoFei sends it with the amount. A failure of any kind
 * comes back as a type-7 TradingItem carrying an error RespCode.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.YiTong;

/**
 * 芯片卡消费
 */
public class AsyncTaskYiTongConsumeByIC extends AsyncTaskPos {

	public AsyncTaskYiTongConsumeByIC(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);

	}

	@Override
	protected TradingItem doInBackground(Object... params) {
		TradingItem r = null;
		try {
			IPos pos = (IPos) params[0];
			YiTong yiTong = (YiTong) params[1];
			Card card = new Card();
			card.setIcCardData((String) params[2]);
			card.pin = (String) params[3];
			String amount = (String) params[4];
			card = pos.encrypt(card);
			r = yiTong.doXiaoFei(card, amount);
			// If doXiaoFei returns null, this line throws and the catch replaces r with the error
			// item.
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
