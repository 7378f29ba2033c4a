/*
 * Base for POS operations run as an AsyncTask. A subclass does the work in the background and
 * yields a TradingItem. onPostExecute hands that item to the listener given at construction,
 * calling success when isOK is true and fail otherwise.
 */
package cn.zenvavan.pos.action;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;

/**
 * Pos 操作的异步任务(Asynchronous task)
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public abstract class AsyncTaskPos extends AsyncTask<Object,String,TradingItem> {
    protected String TAG;

    public interface OnActionResultListener{
         void success(TradingItem tradingItem);
         void fail(TradingItem tradingItem);
    }


    protected  OnActionResultListener onActionResultListener;

    @Override
    protected void onPostExecute(TradingItem tradingItem) {
        try {
            if(tradingItem.isOK){
                onActionResultListener.success(tradingItem);
            }else{
                onActionResultListener.fail(tradingItem);
            }
        }catch (Exception e) {
            // If the listener throws, a fresh TradingItem of the same type is sent to fail
            // instead. Its respCode text is "FF:C:", then the exception class name, then at most
            // four stack frames. If success threw, fail is still called.
            e.printStackTrace();
            TradingItem t = new TradingItem(tradingItem.type);
            StringBuilder s = new StringBuilder();

            s.append("FF:C:");
            s.append(e.getClass().getName()).append("\n");
            StackTraceElement[] ss = e.getStackTrace();
            if (ss != null) {
                for (int i = 0; (i < 4) && (i < ss.length); i++) {
                    s.append("类" + ss[i].getClassName() + " 行" + ss[i].getLineNumber() + "\n");
                }
            }
            t.respCode = new RespCode(s.toString());
            onActionResultListener.fail(t);
        }
    }

    public AsyncTaskPos(OnActionResultListener onActionResultListener) {

        // getClass() gives the runtime subclass, so TAG names the concrete task.
        this.TAG = this.getClass().getName();

        this.onActionResultListener=onActionResultListener;
    }
}
