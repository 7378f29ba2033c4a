/*
 * Runs HuaShi.doXiaoFei for a card and amount on a worker thread and returns its TradingItem to
 * AsyncTaskPos for routing by isOK.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiConsume extends AsyncTaskPos {
	public AsyncTaskPosHuaShiConsume(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object[] objects) {
		Card card=(Card)objects[0];
		HuaShi huaShi=(HuaShi)objects[1];
		// Any object's toString is taken as the amount; a null here throws.
		String amount= objects[2].toString();
        TradingItem r = huaShi.doXiaoFei(card,amount);
		System.out.println("消费:"+r.isOK+" "+r.respCode+" "+r.result);
		return r;
	}
}
