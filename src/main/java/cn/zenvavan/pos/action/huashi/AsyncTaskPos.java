/*
 * Base for the tasks here that return a TradingItem: subclasses do the work in doInBackground, and
 * this class, on the UI thread, passes the item to the listener's success when isOK is true and to
 * fail otherwise.
 */
package cn.zenvavan.pos.action.huashi;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;

@SuppressLint("NewApi")
public abstract class AsyncTaskPos extends AsyncTask<Object, String, TradingItem> {

    /**
     * getClass() is resolved at run time, so each subclass gets its own class name here.
     */
    protected String TAG = this.getClass().getName();
    protected OnActionResultListener onActionResultListener = null;

    @Override
    protected void onPostExecute(TradingItem tradingItem) {
        try {
            if (tradingItem.isOK) {
                onActionResultListener.success(tradingItem);
            } else {
                onActionResultListener.fail(tradingItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TradingItem r=new TradingItem(tradingItem.type);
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
            onActionResultListener.fail(r);
        }
    }

    public AsyncTaskPos(OnActionResultListener onActionResultListener) {
        this.onActionResultListener = onActionResultListener;
    }
}
