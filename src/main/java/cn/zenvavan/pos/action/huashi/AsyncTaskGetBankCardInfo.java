/*
 * Polls a magnetic card reader on a worker thread until it yields bank-card decode data, the poll
 * limit is reached, the thread is interrupted or finish() is called. On the UI thread it then
 * reports either the data or a fixed timeout message to the OnGetCardNo listener. The single
 * Result instance comes from the constructor and is filled by doInBackground.
 */
package cn.zenvavan.pos.action.huashi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.zenvavan.pos.action.util.CardUtil;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

@Deprecated
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AsyncTaskGetBankCardInfo extends
		AsyncTask<Object, String, AsyncTaskGetBankCardInfo.Result> {

	private static final String Tag = "AsyncTaskGetBankCardInfo";

	public AsyncTaskGetBankCardInfo(OnGetCardNo onGetCardNo) {
		this.onGetCardNo = onGetCardNo;
		result = new Result();
	}

	@Override
	protected void onPostExecute(Result result) {
		if (result.isSuccess) {
			onGetCardNo.onSuccess(result.info);
		} else {
			onGetCardNo.onFail(result.info);
		}
	}

	private OnGetCardNo onGetCardNo;
	private Result result;
	Activity context;
	int count;
	private volatile boolean finished;
	String cardDecodeData;

	/**
	 * Stops polling at the next check, after the current sleep, also when called before
	 * doInBackground starts. Unless a card was already read, the task then reports the timeout
	 * message.
	 */
	public void finish() {
		finished = true;
	}

	@Override
	protected Result doInBackground(Object... objects) {
		context = (Activity) objects[0];
		count = 0;
		MagneticReader reader = WeiposImpl.as().openMagneticReader();
		// This first read is overwritten by the read at the top of the loop before it is ever
		// checked.
		cardDecodeData = reader.getCardDecodeData();
		do { 
			cardDecodeData=reader.getCardDecodeData();
			if(!TextUtils.isEmpty(cardDecodeData)){
				}
			if (cardDecodeData != null && CardUtil.isBankCardDecodeData(cardDecodeData)) {
				result.isSuccess = true;
				result.info = cardDecodeData;
				break;
			}
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
				break;
			}
			// The count rises once per 700 ms sleep, so 50 passes cap polling at about 35 seconds
			// plus read time.
			if(++count>=50 || finished)
				break; 
		} while (true);

		// Reached on the cap, on interrupt or after finish(), all of which leave isSuccess false.
		if (!result.isSuccess) {
			result.info = "刷卡超时!";
		}

		return result;
	}

	public interface OnGetCardNo {
		void onSuccess(String trackInfo);

		void onFail(String errMsg);
	}

	public class Result {
		public boolean isSuccess;
		public String info;

		@Override
		public String toString() {
			return "Result{" + "isSuccess=" + isSuccess + ", info='" + info
					+ '\'' + '}';
		}
	}
}
