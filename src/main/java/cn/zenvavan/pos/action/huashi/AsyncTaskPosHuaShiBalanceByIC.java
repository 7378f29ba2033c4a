/*
 * Builds a card from IC data and PIN data, has the IPos encrypt it, then runs a balance query with
 * it on a worker thread. Failures become a type 7 item with the same exception text format as the
 * card balance task.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiBalanceByIC extends AsyncTaskPos {
    public AsyncTaskPosHuaShiBalanceByIC(OnActionResultListener onActionResultListener) {
        super(onActionResultListener);
    }

    @Override
    protected TradingItem doInBackground(Object... params) {
        TradingItem r = null;
        try {
            IPos pos = (IPos) params[0];
            HuaShi huaShi = (HuaShi) params[1];
            // params: 0 IPos, 1 HuaShi, 2 IC card data, 3 PIN data; pin and IC data are both set
            // before encrypt so it sees the complete card.
            Card card = new Card();
            String PinData = (String) params[3];
            card.pin = PinData;
            String IcCardData = (String) params[2];
            card.setIcCardData(IcCardData);
            // The query uses the card returned by encrypt, not the one built above.
            card = pos.encrypt(card);
            r = huaShi.doChaXunYuE(card);
            System.out.println("查询余额:" + r.isOK + " " + r.respCode + " " + r.result);
        } catch (Exception ex) {
            r = new TradingItem(7);
            StringBuilder sb = new StringBuilder();
            sb.append("FF:C:");
            sb.append(ex.getClass().getName()).append("\n");
            StackTraceElement[] ss = ex.getStackTrace();
            if (ss != null) {
                for (int i = 0; i < 4 && i < ss.length; i++) {
                    sb.append("类" + ss[i].getClassName() + " 行" + ss[i].getLineNumber()).append("\n");
                }
            }
            r.respCode = new RespCode(sb.toString());

        }
        return r;
    }
}
