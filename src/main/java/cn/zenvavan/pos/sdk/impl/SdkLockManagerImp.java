/*
 * Connects to the remote lock service "service_sdk_lock". The proxy is looked up in the
 * constructor when the parent reports its main service ready. reqLock and releaseLock each run
 * checkSelf first, so a dead proxy is replaced before the call goes out. Failed remote calls are
 * only printed, while lookup failures go to sendInitErr.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.SdkLockManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.sdk.ILockService;

final class SdkLockManagerImp implements SdkLockManager {
	private WeiposImpl parent;
	final static String SERVICE_NAME = "service_sdk_lock";
	private ILockService mILockService = null;

	protected SdkLockManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()) {
			init();
		}
	}

	/**
	 * A null binder is reported as an unsupported capability, in the language isZh selects.
	 */
	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mILockService = ILockService.Stub.asInterface(binder);
			} else {
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format(
							"\u4e0d\u652f\u6301 %s\u80fd\u529b\uff01", "SdkLockManager"));
				} else {
					parent.sendInitErr(String.format(
							"Does not support the ability to %1$s !", "SdkLockManager"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}

	}

	/**
	 * Rebinds when the proxy is null, dead or fails a ping. It logs when a fresh lookup still
	 * finds nothing.
	 */
	private void checkSelf() {
		if (!parent.checkWeiposService()) {
			return;
		}
		boolean needRebind = false;
		if (mILockService != null && mILockService.asBinder().isBinderAlive()
				&& mILockService.asBinder().pingBinder()) {

		} else {
			needRebind = true;
		}
		if (needRebind) {
			mILockService = null;
			init();
			if (mILockService == null) {
				parent.logCanNotFoundSubService(this.getClass().getName());
			}
		}
	}

	@Override
	public void reqLock(long timeout) {
		checkSelf();
		if (mILockService != null) {
			try {
				mILockService.reqLock(timeout);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void releaseLock() {
		checkSelf();
		if (mILockService != null) {
			try {
				mILockService.releaseLock();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destory() {

	}

}
