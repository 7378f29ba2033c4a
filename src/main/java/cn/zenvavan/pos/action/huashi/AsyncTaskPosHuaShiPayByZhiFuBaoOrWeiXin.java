/*
 * Pays with a scanned code on the background thread: index 0 holds the code string, index 1 the
 * amount string and index 2 the HuaShi handle, and doXiaoFeiByCode's TradingItem is returned
 * unchanged.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiPayByZhiFuBaoOrWeiXin extends AsyncTaskPos {
    public AsyncTaskPosHuaShiPayByZhiFuBaoOrWeiXin(OnActionResultListener onActionResultListener) {
        super(onActionResultListener);
    }

    @Override
    protected TradingItem doInBackground(Object... params) {
        String zhifubao_Or_WeiXin_code = (String) params[0];
        String amount = (String) params[1];
        HuaShi huaShi = (HuaShi) params[2];
        return huaShi.doXiaoFeiByCode(zhifubao_Or_WeiXin_code, amount);
    }
}
