/*
 * Requests and releases a lock through the remote SDK lock service. It looks the service up by
 * name at construction when the parent service is available. Each call runs checkSelf to reuse a
 * live proxy or repeat the lookup, and calls are silently dropped when that yields no proxy.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.SdkLockManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.pos3.ILockService;

final class SdkLockManagerImp implements SdkLockManager  {
	final static String SERVICE_NAME = "service_sdk_lock";
	private ILockService mILockService = null;
	private WeiposImpl parent;

	protected SdkLockManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()) {
			init();
		}
	}

	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mILockService = ILockService.Stub.asInterface(binder);
			} else {
				parent.sendInitErr("不支持此能力！");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		IBinder binder = null;
		if (mILockService != null) {
			binder = mILockService.asBinder();
			if (!binder.isBinderAlive() || !binder.pingBinder()) {
				mILockService = null;
			} else {
				return;
			}
		}
		init();
	}
	
	@Override
	public void reqLock(long timeout){
		if (parent.checkWeiposService()) {
			try {
				checkSelf();
				if (mILockService != null)
					mILockService.reqLock(timeout);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void releaseLock(){
		if (parent.checkWeiposService()) {
			try {
				checkSelf();
				if (mILockService != null)
					mILockService.releaseLock();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nothing is registered with the service here, so there is nothing to release; the proxy stays
	 * cached.
	 */
	@Override
	public void destory() {
	}

}
