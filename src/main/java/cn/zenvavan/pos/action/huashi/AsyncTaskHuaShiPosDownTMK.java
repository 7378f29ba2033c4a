/*
 * Runs a TMK download with an authorization code and device number on a worker thread and returns
 * the TradingItem for AsyncTaskPos to route to the listener.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskHuaShiPosDownTMK extends AsyncTaskPos {

    public AsyncTaskHuaShiPosDownTMK(OnActionResultListener onActionResultListener) {
        super(onActionResultListener);
    }

    @Override
    protected TradingItem doInBackground(Object... objects) {
        HuaShi c = (HuaShi) objects[0];
        String authorizationCode = (String) objects[1];
        String devNo=(String) objects[2];
        TradingItem r = c.doTMKDownload(authorizationCode, devNo);
        // Reads fields of r directly, so a null result from doTMKDownload throws here.
        System.out.println("TMK下载:"+r.isOK+" "+r.respCode+" "+r.result);
        return r;
    }

}
