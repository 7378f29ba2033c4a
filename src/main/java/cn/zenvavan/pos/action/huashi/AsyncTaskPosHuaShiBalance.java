/*
 * Runs a balance query for a card on a worker thread and returns its TradingItem; any exception,
 * including a bad cast of params, becomes a type 7 item whose response code carries the exception
 * text, so the listener still gets a result.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiBalance extends AsyncTaskPos {
	public AsyncTaskPosHuaShiBalance(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		System.out.println("====开始查余==========================");
		TradingItem r;
		try {
			// Unlike most tasks here, the card comes first and HuaShi second.
			Card card = (Card) params[0];
			HuaShi c = (HuaShi) params[1];
			r = c.doChaXunYuE(card);
			System.out.println("查询余额:" + r.isOK + " " + r.respCode + " "
					+ r.result);
		} catch (Exception e) {
			r = new TradingItem(7);
			StringBuilder sb=new StringBuilder();
			sb.append("FF:C:");
            sb.append(e.getClass().getName()).append("\n");
             StackTraceElement[] ss=e.getStackTrace();
             if(ss!=null){
                 for (int i = 0; i < 4&&i<ss.length; i++) {
                     sb.append("类"+ss[i].getClassName()+" 行"+ss[i].getLineNumber()).append("\n");
                 }
             }
             r.respCode=new RespCode(sb.toString());
		}
		return r;
	}
}
