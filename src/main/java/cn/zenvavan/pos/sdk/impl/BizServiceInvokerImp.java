/*
 * Forwards BizServiceInvoker calls to its binder service, with AbstractBaseImp handling the
 * connection. request, isSubscribeService and subscribeService run only when canInvoke allows. On
 * failure they fall back to an empty RequestResult, false or no action. The callback registered in
 * initExt posts each event to a main-looper handler tagged MSG_RESPONSE or MSG_SUBSCRIBE.
 * handleMessage unpacks the event for the listener that is current at delivery.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.BizServiceInvoker;
import cn.zenvavan.service.bizInvoke.IBizInvokeCallback;
import cn.zenvavan.service.bizInvoke.IBizInvokeService;
import cn.zenvavan.service.bizInvoke.RequestInvoke;
import cn.zenvavan.service.bizInvoke.RequestResult;

/**
 * Client of "service_biz_invoke". Responses and subscription results arrive on a binder thread
 * and reach the OnResponseListener on the main thread.
 */
final class BizServiceInvokerImp extends AbstractBaseImp implements BizServiceInvoker, Handler.Callback {
	static final String SERVICE_NAME = "service_biz_invoke";
	private static final int MSG_RESPONSE = 0;
	private static final int MSG_SUBSCRIBE = 1;
	private IBizInvokeService mIBizInvokeService;
	private OnResponseListener mOnResponseListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		mIBizInvokeService = null;
		if (obj != null) {
			mIBizInvokeService = IBizInvokeService.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return mIBizInvokeService;
	}

	/**
	 * Registers the callback on every bind, so a rebound service knows it too.
	 */
	@Override
	void initExt() {
		try {
			// A RemoteException here is only printed, which leaves the service without a callback
			// until the next bind.
			mIBizInvokeService.setCallback(new BizInvokeCallbackImpl());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class BizInvokeCallbackImpl extends IBizInvokeCallback.Stub {
		@Override
		public void onResponse(String sdCode, String seqNo, byte[] result) throws RemoteException {
			// The three values travel as one Object[] in obj, and handleMessage unpacks them in
			// the same order.
			mHandler.obtainMessage(MSG_RESPONSE, new Object[] { sdCode, seqNo, result }).sendToTarget();
		}

		@Override
		public void onFinishSubscribeService(boolean result, String detail) throws RemoteException {
			// The boolean travels in arg1 as 1 or 0, and detail travels in obj.
			mHandler.obtainMessage(MSG_SUBSCRIBE, result ? 1 : 0, 0, detail).sendToTarget();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mOnResponseListener != null) {
			// Any what other than MSG_RESPONSE is read as a subscription result.
			if (msg.what == MSG_RESPONSE) {
				Object[] res = (Object[]) msg.obj;
				mOnResponseListener.onResponse((String) res[0], (String) res[1], (byte[]) res[2]);
			} else {
				mOnResponseListener.onFinishSubscribeService(msg.arg1 == 1, (String) msg.obj);
			}
		}
		// Returns false; a plain Handler then does nothing more with the message.
		return false;
	}

	/**
	 * @return the service's RequestResult, or one with code REQ_NONE when it cannot be asked
	 */
	@Override
	public RequestResult request(RequestInvoke req) {
		if (canInvoke()) {
			try {
				return mIBizInvokeService.request(req);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Built with the no-argument constructor whenever the call could not be made or threw.
		return new RequestResult();
	}

	@Override
	public void setOnResponseListener(OnResponseListener listener) {
		mOnResponseListener = listener;
	}

	@Override
	public boolean isSubscribeService(String sdCode, String servieCode) {
		if (canInvoke()) {
			try {
				return mIBizInvokeService.isSubscribeService(sdCode, servieCode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void subscribeService(String bpId, String serviceName) {
		if (canInvoke()) {
			try {
				mIBizInvokeService.subscribeService(bpId, serviceName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destory() {
		// Later events are still posted, but they find no listener and are dropped.
		mOnResponseListener = null;
	}
}
