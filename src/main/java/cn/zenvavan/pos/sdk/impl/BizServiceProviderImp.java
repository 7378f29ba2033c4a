/*
 * Lets a bp hand back its answer for a sequence number, through the IBizInvokeService binder.
 * AbstractBaseImp works with the overrides here to find and hold the service. response talks to
 * the service only after canInvoke agrees.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.BizServiceProvider;
import cn.zenvavan.service.bizInvoke.IBizInvokeService;

/**
 * BizServiceProvider names no service. It uses "service_biz_invoke", the service that carries a
 * BizServiceInvoker's request to the bp and so takes the bp's answer back to the caller (the key
 * WeiposImpl.openService pairs with it as well).
 */
final class BizServiceProviderImp extends AbstractBaseImp implements BizServiceProvider {
	static final String SERVICE_NAME = "service_biz_invoke";
	private IBizInvokeService mIBizInvokeService;

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		// Cleared first, so a null binder drops the old proxy instead of keeping it.
		mIBizInvokeService = null;
		if (obj != null) {
			mIBizInvokeService = IBizInvokeService.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		// Gives the current proxy, which is null until a binder has been set.
		return mIBizInvokeService;
	}

	/**
	 * Nothing is registered after binding, unlike the printers, which set an event callback here.
	 */
	@Override
	void initExt() {
	}

	/**
	 * @return the service's RESP_* code, or RESP_NONE when it cannot be asked
	 */
	@Override
	public int response(String seqNo, byte[] result) {
		if (canInvoke()) {
			try {
				// The service's code is passed through unchanged; a RemoteException falls through
				// to the RESP_NONE below.
				return mIBizInvokeService.response(seqNo, result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return RESP_NONE;
	}

	@Override
	public void destory() {
	}
}
