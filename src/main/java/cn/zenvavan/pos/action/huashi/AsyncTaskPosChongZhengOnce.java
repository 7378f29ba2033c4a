/*
 * Runs HuaShi.autoChongZhengOnce on a worker thread and passes the RespCode, unchecked, to the
 * OnChongZhengResult listener on the UI thread.
 */
package cn.zenvavan.pos.action.huashi;

import android.os.AsyncTask;

import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosChongZhengOnce extends AsyncTask<Object, String, RespCode> {
    private static final String Tag = "AsyncTaskPosChongZheng";

    public AsyncTaskPosChongZhengOnce(OnChongZhengResult chongZhengResult) {
        this.chongZhengResult = chongZhengResult;
    }

    @Override
    protected void onPostExecute(RespCode respCode) {
        chongZhengResult.result(respCode);
    }

    private OnChongZhengResult chongZhengResult;
    @Override
    protected RespCode doInBackground(Object[] params) {
        HuaShi huaShi=(HuaShi)params[0];
        return huaShi.autoChongZhengOnce();
    }

    /**
     * Declared inside this class, so a listener written for the Twice task does not fit here even
     * though the method matches.
     */
    public interface OnChongZhengResult {
        void result(RespCode respCode);


    }
}
