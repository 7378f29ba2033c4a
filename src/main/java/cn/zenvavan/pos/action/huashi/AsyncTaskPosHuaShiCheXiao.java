/*
 * Runs HuaShi.doXiaoFeiCheXiao with a card and a byte array on a worker thread and returns the
 * TradingItem for AsyncTaskPos to route by isOK.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiCheXiao extends AsyncTaskPos {
	public AsyncTaskPosHuaShiCheXiao(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... objects) {
		System.out.println("====开始消费撤销==========================");
		// params: 0 Card, 1 HuaShi, 2 byte[]; exceptions are not caught here.
		Card card = (Card) objects[0];
		HuaShi huaShi = (HuaShi) objects[1];
		byte[] downData = (byte[]) objects[2];
		TradingItem r =huaShi.doXiaoFeiCheXiao(card, downData);
		System.out.println("消费撤销:" + r.isOK + " " + r.respCode + " "+ r.result);
		return r;
	}
}
