/*
 * Makes one HuaShi.checkResult call for an amount and order number, with no waits or retries, and
 * returns the TradingItem for AsyncTaskPos to route; params match the polling task's first three.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiCheckResultOnce extends AsyncTaskPos {


    public AsyncTaskPosHuaShiCheckResultOnce(OnActionResultListener onActionResultListener) {
        super(onActionResultListener);
    }

    @Override
    protected TradingItem doInBackground(Object... params) {
        String amount = (String) params[0];
        String orderNo = (String) params[1];
        HuaShi huaShi = (HuaShi) params[2];
        return huaShi.checkResult(amount, orderNo);
    }


}
