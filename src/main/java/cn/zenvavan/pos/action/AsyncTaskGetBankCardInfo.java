/*
 * Polls a magnetic card reader on a background thread until it returns data that passes the
 * bank-card check, then hands the card data or a timeout message to a callback on the UI thread.
 * Execute must be given an Activity as its first argument. doInBackground fills the shared Result,
 * which onPostExecute routes to onSuccess or onFail. finish() sets a volatile flag that the loop
 * checks after each sleep.
 */
package cn.zenvavan.pos.action;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cn.zenvavan.pos.action.util.CardUtil;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AsyncTaskGetBankCardInfo extends AsyncTask<Object, String, AsyncTaskGetBankCardInfo.Result> {
    private static final String Tag="TaskGetBankCardInfo";
    private OnGetCardNo onGetCardNo;

    /**
     * isSuccess starts false, so a Result stays a failure unless a bank card is actually read.
     */
    public class Result{
        public boolean isSuccess ;
        public String info ;

        @Override
        public String toString() {
            return "Result{" +
                    "isSuccess=" + isSuccess +
                    ", info='" + info + '\'' +
                    '}';
        }
    }

    String cardDecodeData ;

    Activity context;

    int count ;
    /**
     * Volatile because finish() writes it from another thread while the polling thread reads it.
     */
    private volatile boolean finished ;
    private Result result ;

    public interface  OnGetCardNo{
        void onSuccess(String cardNo);
        void onFail(String err);
    }
    public  AsyncTaskGetBankCardInfo(OnGetCardNo onGetCardNo) {
        this.onGetCardNo = onGetCardNo;
        result =new Result();
    }


    @Override
    protected void onPostExecute(Result result) {
        // Runs on the UI thread after doInBackground, so callbacks may touch views.
        if(result.isSuccess){
            onGetCardNo.onSuccess(result.info);
        }else {
            onGetCardNo.onFail(result.info);
        }
    }

    /**
     * Ends polling early: the next check leaves the loop after the current sleep, also when it is
     * called before doInBackground starts.
     */
    public void finish() {

        finished=true;
    }

    @Override
    protected Result doInBackground(Object... objects) {
        // The first argument must be an Activity, or this cast throws.
        context = (Activity) objects[0];
        count = 0;
        MagneticReader magneticReader = WeiposImpl.as().openMagneticReader();

        cardDecodeData=magneticReader.getCardDecodeData();

        // 轮询刷卡数据，最多 50 次，每次间隔 600ms
        while (true) {
            cardDecodeData=magneticReader.getCardDecodeData();
            if(cardDecodeData!=null&&CardUtil.isBankCardDecodeData(cardDecodeData)){
                result.isSuccess=true;
                result.info=cardDecodeData;

                break;
            }
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                // An interrupt ends polling at once, and the result then falls through to the
                // timeout text below.
                Log.i(Tag,"swpingCardTask "+this+" is finish");
                break;
            }
            // The worst case is 50 sleeps of 600 ms, about 30 seconds, before giving up.
            if (++count >= 50 || finished){
                break;
            }
        }
        // Timeout, finish() and interrupt all arrive here unsuccessful and report the same text.
        if(!result.isSuccess){
            result.info="刷卡超时!";
        }
        return result;
    }



}
