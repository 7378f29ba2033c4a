/*
 * Asks service_biz_provider for the providers of a service type and starts one of them.
 * getAllServiceProvider makes the binder call on the caller's thread and queues the list, with the
 * type in arg1, to a main-looper Handler. Failures of either call are queued the same way as
 * MSG_ERROR with the exception text. handleMessage then picks onGetProviders or onError by the
 * message's what.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.ServiceManager;
import cn.zenvavan.service.bizProvider.IServiceProviderService;

import java.util.List;
import java.util.Map;

/**
 * Client of "service_biz_provider". Provider lists and errors reach the EventCallback on the main
 * thread.
 */
final class ServiceManagerImp extends AbstractBaseImp implements ServiceManager, Handler.Callback {
	static final String SERVICE_NAME = "service_biz_provider";
	/**
	 * Message codes for mHandler; handleMessage treats any what other than MSG_PROVIDERS as an
	 * error.
	 */
	private static final int MSG_PROVIDERS = 0;
	private static final int MSG_ERROR = 1;
	private IServiceProviderService mIServiceProviderService;
	private EventCallback mEventCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		// Reset first, so a null binder leaves no stale proxy behind.
		mIServiceProviderService = null;
		if (obj != null) {
			mIServiceProviderService = IServiceProviderService.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return mIServiceProviderService;
	}

	@Override
	void initExt() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		if (mEventCallback != null) {
			if (msg.what == MSG_PROVIDERS) {
				// The list is cast unchecked to maps of String to Object. arg1 carries back the
				// serviceType that was asked for, so one callback can tell replies apart.
				mEventCallback.onGetProviders((List<Map<String, Object>>) msg.obj, msg.arg1);
			} else {
				mEventCallback.onError((String) msg.obj);
			}
		}
		return false;
	}

	@Override
	public void setEventCallback(EventCallback cb) {
		mEventCallback = cb;
	}

	@Override
	public void getAllServiceProvider(int serviceType) {
		// When canInvoke fails nothing is queued, so the callback hears neither a list nor an
		// error.
		if (canInvoke()) {
			try {
				List<?> list = mIServiceProviderService.getAllServiceProvider(serviceType);
				// The result goes through the Handler even on the main thread, so onGetProviders
				// always runs after this method returns, never inside it.
				mHandler.obtainMessage(MSG_PROVIDERS, serviceType, 0, list).sendToTarget();
			} catch (RemoteException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_ERROR, e.getMessage()).sendToTarget();
			}
		}
	}

	@Override
	public void invokeService(int serviceType, String providerId, Map<String, String> initParams, String invoker) {
		if (canInvoke()) {
			try {
				// No message is sent on success; only a failure reaches the callback.
				mIServiceProviderService.invokeService(serviceType, providerId, initParams, invoker);
			} catch (RemoteException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_ERROR, e.getMessage()).sendToTarget();
			}
		}
	}

	@Override
	public void destory() {
		// Queued messages stay in the Handler; handleMessage drops them once the callback is null.
		mEventCallback = null;
	}
}
