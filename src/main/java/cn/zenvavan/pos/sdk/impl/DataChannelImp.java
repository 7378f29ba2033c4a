/*
 * Sends JSON request strings as UTF-8 bytes to a remote IBizManager and delivers replies and
 * server push data to caller callbacks on the main thread. The constructor registers a single push
 * callback when the parent service is available, and registed stops a second registration.
 * Binder-thread callbacks only post Messages through mHandler, and handleMessage dispatches them
 * by what. checkSelf drops a dead binder and registers again. destory unregisters and clears every
 * reference.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.DataChannel;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IBizCallback;
import cn.zenvavan.service.IBizManager;
import cn.zenvavan.service.IBizPushCallback;
import cn.zenvavan.service.IWeiposService;

import java.io.UnsupportedEncodingException;

final class DataChannelImp implements DataChannel, Handler.Callback {
	
	static final String SERVICE_NAME = "service_biz";
	/**
	 * Used both to encode outgoing requests and to decode replies and push data.
	 */
	static final String charsetName = "UTF-8";

	private WeiposImpl parent;
	
	private OnPushDataListener mOnPushDataListener;
	
	/**
	 * Set true only after registePushCallback succeeds; checkSelf resets it so that registration
	 * can run again on a new binder.
	 */
	private boolean registed = false;
	
	private IBizManager mIBizManager;
	/**
	 * Created only after a successful registration; until then replies and push data are dropped
	 * without notice.
	 */
	private Handler mHandler = null;
	
	/**
	 * Codes placed in Message.what and read back by handleMessage.
	 */
	private static final int MSG_REQ_CALLBACK = 0;
	private static final int MSG_REQ_CALLBACK_ERR = 1;
	private static final int MSG_PUSH_CALLBACK = 2;
	private static final int MSG_PUSH_CALLBACK_ERR = 3;

	protected DataChannelImp() throws DeviceStatusException {
		parent = (WeiposImpl)WeiposImpl.as();
		if(parent.checkWeiposService()){
			registerPushCallback();
		}
	}
	
	void registerPushCallback() throws DeviceStatusException {
		// Returns at once when the parent is not initialised or a callback is already registered,
		// so repeated calls from request cost nothing.
		if(!parent.isInit() || registed){
			return;
		}

		IWeiposService service = parent.getWeiposService();
		IBinder bind = null;
		try {
			bind = service.getService(SERVICE_NAME);

			if (null != bind) {
				mIBizManager = IBizManager.Stub.asInterface(bind);
				mIBizManager.registePushCallback(parent.getPkgName(), new IBizPushCallbackImpl());
				registed = true;
				mHandler = null;
				// Bound to the main looper, so listener and response callbacks run on the main
				// thread whatever binder thread delivered them.
				mHandler = new Handler(Looper.getMainLooper(), this);
			}else {
				if(WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！",
							"DataChannel"));
				}else{
					parent.sendInitErr(String.format("Does not support the ability to %1$s !",
							"DataChannel"));
				}
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	private void checkSelf(){
		if(!parent.checkWeiposService())
			return;
		//确保有效
		if (mIBizManager != null) {
			IBinder binder = mIBizManager.asBinder();
			if(binder.isBinderAlive() && binder.pingBinder()){
				return;
			}
		}
		mIBizManager = null;
		// Without this reset registerPushCallback would return early and never bind again.
		registed = false;
		registerPushCallback();
		if(mIBizManager == null){
			parent.logCanNotFoundSubService(this.getClass().getName());
		}
	}
	
	@Override
	public void setOnPushDataListener(OnPushDataListener onPushDataListener) {
		mOnPushDataListener = onPushDataListener;
	}

	@Override
	public void request(String data_josn, ResponseCallback responseCallback) {
		// A null request is ignored and responseCallback is never called.
		if(data_josn==null)
			return;
		try {
			checkSelf();
			// After checkSelf this usually returns at once; it registers only when the earlier
			// attempt did not.
			registerPushCallback();
			if(mIBizManager!=null){
				String pkgName = parent.getPkgName();

				// An encoding failure or a RemoteException lands in the catch below and reaches
				// the caller through onError.
				byte[] data = data_josn.getBytes(charsetName);
				mIBizManager.requestBiz(pkgName, data, new IBizCallbackImp(responseCallback));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(responseCallback!=null)
				responseCallback.onError(e.getMessage());
		}
	}
	
	/**
	 * One stub is made per request and holds that request's callback, so each reply goes to the
	 * caller that asked for it.
	 */
	private class IBizCallbackImp extends IBizCallback.Stub{
		ResponseCallback callback;
		IBizCallbackImp(ResponseCallback p){
			callback = p;
		}
		@Override
		public void onFinished(byte[] result) throws RemoteException {
			if(result!=null){
				try {
					String data = new String(result,charsetName);
					
					// Packed as a two-element array in the order callback, then result, which
					// handleMessage reads back by index.
					sendBizCallbackMsg(MSG_REQ_CALLBACK, new Object[]{callback,data});
					
				} catch (Exception e) {
					e.printStackTrace();
					sendError(e.getMessage());
				} 
			}else{
				// A null reply is turned into an error instead of a response.
				sendError("没有返回数据！");
			}
		}
		@Override
		public void onError(String err) throws RemoteException {
			sendError(err);
		}
		private void sendError(String err){
			sendBizCallbackMsg(MSG_REQ_CALLBACK_ERR, new Object[]{callback, err});
		}
	}
	
	class IBizPushCallbackImpl extends IBizPushCallback.Stub {
		@Override
		public void onReceiveData(byte[] data) throws RemoteException {
			String result;
			try {
				result = new String(data, charsetName);

				// Push data that arrives before mHandler exists is decoded and then dropped.
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(MSG_PUSH_CALLBACK);
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destory() {
		try {
			if(mIBizManager!=null)
				mIBizManager.unRegistePushCallback(parent.getPkgName());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mIBizManager = null;
		parent = null;
		mHandler = null;
		mOnPushDataListener = null;
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread; each branch unpacks msg.obj in the shape its sender used.
		switch (msg.what) {
		case MSG_REQ_CALLBACK://biz callback
			Object[] callbackAndResult = (Object[]) msg.obj;
			if (callbackAndResult != null) {
				ResponseCallback callback = (ResponseCallback)callbackAndResult[0]; // 回调类
				String result = (String)callbackAndResult[1]; // 业务结果
				
				if (callback != null)
					callback.onResponse(result);
			} else {
				Log.e("Weipos", "缺少回调类和结果！");
			}
			// The reference to the reply is released once it has been delivered.
			msg.obj = null;
			break;

		case MSG_REQ_CALLBACK_ERR://biz error callback
			Object[] callbackAndError = (Object[]) msg.obj;
			if (callbackAndError != null) {
				ResponseCallback callback = (ResponseCallback)callbackAndError[0]; // 回调类
				String err = (String)callbackAndError[1]; // 错误信息
				
				if (callback != null)
					callback.onError(err);
			} else {
				Log.e("Weipos", "缺少回调类和结果！");
			}
			break;
			
		case MSG_PUSH_CALLBACK://push callback
			String result = (String)msg.obj;
			if (mOnPushDataListener != null)
				mOnPushDataListener.onDataReceived(result);
			break;

		default:
			break;
		}
		// false is returned for every message.
		return false;
	}
	
	private void sendBizCallbackMsg(int what, Object obj){
		// With no handler the message, and so the callback, is lost.
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(what);
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}
}
