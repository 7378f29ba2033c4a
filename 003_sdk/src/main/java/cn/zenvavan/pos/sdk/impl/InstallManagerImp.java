/*
 * Wraps the remote install service, which it fetches by name from the parent service, and passes
 * each request on to it. The boolean result says whether the call reached the service. Results
 * come back on a binder thread into IInstallCallbackImp, which posts them to a main-looper
 * Handler; handleMessage then hands them to the callback stored by setInstallCallback. Each
 * request runs checkSelf first, and it either keeps a live service or looks it up again through
 * init, which also registers the result stub again.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.InstallManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.installer.IInstallCallback;
import cn.zenvavan.service.installer.IInstallService;

import java.util.List;

final class InstallManagerImp implements InstallManager, Handler.Callback {
	/**
	 * The lookup runs only when the parent reports its service available; otherwise
	 * mInstallService stays null until a later request's checkSelf.
	 */
	protected InstallManagerImp() throws DeviceStatusException {
		super();
		parent = (WeiposImpl) WeiposImpl.as();
		Log.i(TAG, "create InstallManagerImpl");
		if (parent.checkWeiposService()) {
			init();
		}
	}
	
	/**
	 * Binder stub the service calls with results; it puts bizCode into obj and the result into
	 * arg1 of message 0, so delivery happens on the main thread.
	 */
	class IInstallCallbackImp extends IInstallCallback.Stub{
		@Override
		public void getInstallResult(String bizCode, int installResult)
				throws RemoteException {
			// Results that arrive before init has created the handler are dropped.
			if(mHandler != null){
			    Message msg = mHandler.obtainMessage(0);
			    msg.arg1 = installResult;
			    msg.obj = bizCode;
			    mHandler.sendMessage(msg);
			}
		}
	}
	
	private void init() {
		Log.i(TAG, "init InstallManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			Log.i(TAG, "binder:"+binder);
			if (binder != null) {
				mHandler = null;		    
				// Each successful lookup builds a new main-looper Handler before it registers the
				// stub, so the stub can already post any result it receives.
				mHandler = new Handler(Looper.getMainLooper(), this);
				mInstallService = IInstallService.Stub.asInterface(binder);
				mInstallService.setInstallCallback(mInstallCallbackImp);
			} else {
				parent.sendInitErr("不支持此能力！");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	
	/**
	 * Keeps the cached proxy when its binder is alive and answers a ping; a dead or missing proxy
	 * leads to init, which may leave it null if the lookup fails.
	 */
	private void checkSelf(){
		IBinder binder=null;
		if(mInstallService!=null){
			binder=mInstallService.asBinder();
			if(!binder.isBinderAlive()||!binder.pingBinder()){
				mInstallService=null;
			}else{
				return;
			}
		}
		init();
	}
	
	@Override
	public void destory() {
		if(mInstallService!=null){
			try {
				// The service no longer holds this object; a later call's checkSelf registers again.
				mInstallService.setInstallCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mInstallService=null;
	}

	static final String SERVICE_NAME = "service_install";
	public static final String TAG = "InstallManagerImpl";
	private WeiposImpl parent;
	private IInstallService mInstallService;
	private InstallCallback mInstallCallback;
	private IInstallCallbackImp mInstallCallbackImp = new IInstallCallbackImp();
	private Handler mHandler = null;

	@Override
	public boolean downloadPackage(List<String> bizCode) {
		// Returns true once the remote call is made, not when installation finishes; false when
		// the parent service is unavailable, the lookup failed or the call threw RemoteException.
		if (parent.checkWeiposService() ) {
			checkSelf();
			if(mInstallService==null){
				return false;
			}
			try {
			    mInstallService.downloadPackage(bizCode);
			    return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public boolean onlydownloadPackage(List<String> bizCode) {
		if (parent.checkWeiposService() ) {
			checkSelf();
			if(mInstallService==null){
				return false;
			}
			try {
			    mInstallService.onlydownloadPackage(bizCode);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public boolean installPackage(String pkgName) {
		if (parent.checkWeiposService() ) {
			checkSelf();
			if(mInstallService==null){
				return false;
			}
			try {
			    mInstallService.installPackage(pkgName);
			    return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public boolean unInstallPackage(String pkgName) {
		if (parent.checkWeiposService() ) {
			checkSelf();
			if(mInstallService==null){
				return false;
			}
			try {
			    mInstallService.uninstallPackage(pkgName);
			    return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message msg){
		// With no callback set, results are discarded.
		if(mInstallCallback != null ){
		    mInstallCallback.getInstallResult((String)msg.obj,msg.arg1);
		}
		return false;
	}
	
	@Override
	public void setInstallCallback(InstallCallback install){
		mInstallCallback = install;
	}
}
