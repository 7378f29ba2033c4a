/*
 * Base CommInvokeCallback that moves success and error results onto the main looper before handing
 * them to subclass hooks. onSuccess and onError post MSG_OK or MSG_ERR, with the payload in obj
 * and the code in arg1. handleMessage unpacks them and calls onResponse, or onReciveErrCode
 * followed by onErrorResponse.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.AccManager;

public abstract class AccManagerListener implements AccManager.CommInvokeCallback, Handler.Callback{
	private Handler mHandler = null;
	public static final int RESULT_NONE=0;
	public static final int RESULT_SUCCESS=1;
	public static final int RESULT_ERR_NORMAL=1000;
	/**无网络*/
	public static final int RESULT_ERR_NOCONNECT=1001;
	/**通讯网络错误*/
	public static final int RESULT_ERR_REDIRECTION=1002;
	/**无法连接服务器*/
	public static final int RESULT_ERR_CANNOT_CONNECT_SERVER=1003;
	public static final int RESULT_ERR_INVAILD_DATA=1004;

	public abstract void onResponse(ParamMap response) throws RemoteException;
	public void onReciveErrCode(int errorCode){
		
	}
	/**网络错误**/ 
	public abstract void onErrorResponse(String message)	throws RemoteException;
	/**
	 * The Handler is bound to the main looper, whatever thread constructs the listener.
	 */
	public AccManagerListener() {
		mHandler = new Handler(Looper.getMainLooper(), this);
	}
	private static final int MSG_OK = 0;
	private static final int MSG_ERR = 1;
	
	@Override
	public void onError(int errCode,String err){
		Message msg = mHandler.obtainMessage(MSG_ERR);
		msg.obj = err;
		msg.arg1 = errCode;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onSuccess(ParamMap response){
		Message msg = mHandler.obtainMessage(MSG_OK);
		msg.obj = response;
		mHandler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case MSG_OK:
			// A RemoteException thrown by a subclass hook is printed and swallowed here.
			try {
				onResponse((ParamMap) msg.obj);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case MSG_ERR:
			String err = (String)msg.obj;
			int errCode = msg.arg1;
			try {
				// The error code is delivered before the message, and onReciveErrCode does nothing
				// unless it is overridden.
				onReciveErrCode(errCode);
				onErrorResponse(err);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		return false;
	}
}
