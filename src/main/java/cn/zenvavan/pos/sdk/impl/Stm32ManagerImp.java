/*
 * Plugs the stm32 service into AbstractBaseImp through getServiceName, setService and getService.
 * initExt registers an event callback on the proxy. Each event arrives as an int reason and is
 * passed on as an empty message to a Handler the caller supplies, so the meaning of a reason is
 * left to that handler.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Stm32Manager;
import cn.zenvavan.service.stm32.IEventCallback;
import cn.zenvavan.service.stm32.IStm32Service;

public class Stm32ManagerImp extends AbstractBaseImp implements Stm32Manager {
	static final String SERVICE_NAME = "service_stm32";
	private IStm32Service mIStm32Service;
	/**
	 * Events that arrive while this is null are dropped.
	 */
	private Handler mHandler;

	@Override
	void initExt() {
		if (mIStm32Service != null) {
			try {
				mIStm32Service.setEventCallback(new IEventCallbackImpl());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void destory() {
	}

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		// Clearing first means a null binder leaves no stale proxy behind.
		this.mIStm32Service = null;
		if (obj != null) {
			this.mIStm32Service = IStm32Service.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return mIStm32Service;
	}

	@Override
	public void clearAll() {
		if (canInvoke()) {
			try {
				mIStm32Service.clearAll();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getVersion() {
		if (canInvoke()) {
			try {
				return mIStm32Service.getVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Null both when the service can't be invoked and when the remote call fails.
		return null;
	}

	class IEventCallbackImpl extends IEventCallback.Stub {

		@Override
		public void onEventCallback(int reason) throws RemoteException {
			if (mHandler != null) {
				// The reason becomes the message's what field and is handled on the Handler's own
				// thread.
				mHandler.sendEmptyMessage(reason);
			}
		}

	}

	@Override
	public void setCallbackHandler(Handler handler) {
		this.mHandler = handler;
	}

}
