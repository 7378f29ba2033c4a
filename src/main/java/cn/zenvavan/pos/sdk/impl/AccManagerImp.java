/*
 * Bridges the AccManager calls to the remote account-business service found under SERVICE_NAME.
 * Each asynchronous call wraps the caller's callback in a fresh binder stub, LEDListenerImp,
 * UpdateSessionKeyCallbackImp or ActiveDeviceCallbackImp. The stub passes results on only when the
 * callback is non-null, so a null callback makes the call fire-and-forget. Every public call first
 * checks the parent service, then runs checkSelf to keep or rebuild the proxy, and returns quietly
 * when no proxy is available. Stub methods run on the binder thread the service calls in on, not
 * on the caller's thread.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.pos.sdk.AccManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.acc.IAccService;
import cn.zenvavan.service.acc.IActiveDeviceCallback;
import cn.zenvavan.service.acc.ILEDListener;
import cn.zenvavan.service.acc.IUpdateSessionKeyCallback;

final class AccManagerImp implements AccManager {
	final static String SERVICE_NAME = "service_acc_biz";
	private IAccService mIAccService;
	private WeiposImpl parent;

	/**
	 * Package-private constructor; the lookup happens only if the parent service is available,
	 * otherwise the first call's checkSelf does it.
	 */
	AccManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()) {
			init();
		}
	}

	/**
	 * Reports lookup failures through parent.sendInitErr rather than by throwing: "This capability
	 * is not supported!" when the binder is null, or the exception message on RemoteException; the
	 * proxy then stays as it was.
	 */
	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIAccService = IAccService.Stub.asInterface(binder);
			} else {
				parent.sendInitErr("不支持此能力！");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	
	/**
	 * A cached proxy whose binder is dead or fails the ping is dropped and init retried; a live
	 * one is kept without a new lookup.
	 */
	private void checkSelf(){
		IBinder binder=null;
		if(mIAccService!=null){
			binder=mIAccService.asBinder();
			if(!binder.isBinderAlive()||!binder.pingBinder()){
				mIAccService=null;
			}else{
				return;
			}
		}
		init();
	}

	/**
	 * Nothing registered with the service is kept here, so nothing is undone; the proxy stays
	 * cached.
	 */
	@Override
	public void destory() {
	}

	/**
	 * One stub per call carries that call's callback, so results of overlapping calls reach their
	 * own callers.
	 */
	class LEDListenerImp extends ILEDListener.Stub {

		@Override
		public void onSuccess(ParamMap response) throws RemoteException {
			if (callback != null) {
				callback.onSuccess(response);
			}
		}

		private CommInvokeCallback callback;

		LEDListenerImp(CommInvokeCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onError(int errCode, String err) throws RemoteException {
			if (callback != null) {
				callback.onError(errCode,err);
			}
		}

	}

	@Override
	public void commInvoke(ParamMap param, CommInvokeCallback callback,
			String pkgName, ParamMap sendParams) {
		if (parent.checkWeiposService()) {
			// checkSelf runs first, so a manager whose first init failed looks the service up
			// again.
			checkSelf();
			if(mIAccService==null){
				return;
			}
			try {
				// A RemoteException here is printed and not passed to the callback.
				mIAccService.commInvoke(param, new LEDListenerImp(callback),
						pkgName, sendParams);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void commNoEncryptInvoke(ParamMap param, CommInvokeCallback callback, String pkgName) {
		if (parent.checkWeiposService()) {
			checkSelf();
			if(mIAccService==null){
				return;
			}
			try {
				mIAccService.commNoEncryptInvoke(param, new LEDListenerImp(callback),
						pkgName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cancelCommInvoke(String pkgName) {
		if (parent.checkWeiposService()) {
			checkSelf();
			if(mIAccService==null){
				return;
			}
			try {
				mIAccService.cancelCommInvoke(pkgName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	class UpdateSessionKeyCallbackImp extends IUpdateSessionKeyCallback.Stub{
		private UpdateSessionKeyCallback callback;
		UpdateSessionKeyCallbackImp(UpdateSessionKeyCallback callback){
			this.callback=callback;
		}
		@Override
		public void onResult(ParamMap response) throws RemoteException {
			if(callback!=null){
				callback.onResult(response);
			}
		}
	}

	@Override
	public void updateSessionKey(UpdateSessionKeyCallback callback) {
		if (parent.checkWeiposService()) {
			checkSelf();
			if(mIAccService==null){
				return;
			}
			try {
				mIAccService.updateSessionKey(new UpdateSessionKeyCallbackImp(callback));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean hadSessionKey() {
		if (parent.checkWeiposService()) {
			checkSelf();
			if(mIAccService==null){
				return false;
			}
			try {
				// false covers both "no session key" and each failure path: parent service
				// unavailable, proxy missing, or RemoteException.
				return mIAccService.hadSessionKey();
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	class ActiveDeviceCallbackImp extends IActiveDeviceCallback.Stub{
		private ActiveDeviceCallback callback;
		ActiveDeviceCallbackImp(ActiveDeviceCallback callback) {
			this.callback=callback;
		}

		@Override
		public void onError(int errCode, String err)
				throws RemoteException {
			if(callback!=null){
				callback.onError(errCode, err);
			}
		}

		@Override
		public void onSuccess(ParamMap response)
				throws RemoteException {
			if(callback!=null){
				callback.onSuccess(response);
			}
		}
	}
	
	@Override
	public void activeDevice(ActiveDeviceCallback callback) {
		if (parent.checkWeiposService()) {
			checkSelf();
			if(mIAccService==null){
				return;
			}
			try {
				mIAccService.activeDevice(new ActiveDeviceCallbackImp(callback));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void noSessionKeyInvoke(ParamMap param, CommInvokeCallback callback,
			String pkgName) {
		if (parent.checkWeiposService()) {
			checkSelf();
			if(mIAccService==null){
				return;
			}
			try {
				mIAccService.noSessionKeyInvoke(param, new LEDListenerImp(callback),
						pkgName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
