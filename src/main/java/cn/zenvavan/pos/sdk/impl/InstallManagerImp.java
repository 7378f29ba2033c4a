/*
 * Drives package download, install and uninstall through the install remote service and relays its
 * results to the app's InstallCallback. When the parent WeiposImpl's service is available, the
 * constructor looks the service up under SERVICE_NAME, creates a main-looper Handler and registers
 * the inner Stub as the remote callback. Results arrive on a binder thread, are posted as message
 * 0 with the result in arg1 and the business code in obj, and handleMessage passes them on on the
 * main thread. Each download, install or uninstall call runs checkSelf first, which rebinds and
 * registers again when the binder is dead, and returns false if the service is still missing or
 * throws.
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

/**
 *安装管理器
 *
 */
final class InstallManagerImp implements InstallManager,Handler.Callback{

	public static final String TAG = "InstallManagerImpl";
	private WeiposImpl parent = (WeiposImpl)WeiposImpl.as();
	
	static final String SERVICE_NAME = "service_install";
	private Handler mHandler = null;
	private IInstallService mInstallService;
	private InstallCallback mInstallCallback;
	/**
	 * The stub instance that init hands to the service as its result callback.
	 */
	private IInstallCallbackImp mInstallCallbackImp = new IInstallCallbackImp();
	protected InstallManagerImp() throws DeviceStatusException{
		Log.i(TAG, "create InstallManagerImpl");
		if(parent.checkWeiposService()){
			init();
		}
	}

	private void init() {
		Log.i(TAG, "init InstallManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			Log.i(TAG, "binder:"+binder);

			if(binder!=null){
				mHandler = null;
				// A new main-looper Handler is made on each successful lookup, so results are
				// always delivered on the main thread.
				mHandler = new Handler(Looper.getMainLooper(), this);
				mInstallService = IInstallService.Stub.asInterface(binder);
				// Registration repeats on every rebind, because a restarted service has lost the
				// earlier callback.
				mInstallService.setInstallCallback(mInstallCallbackImp);
			}else{
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！", InstallManager.class.getSimpleName()));
				} else {
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", InstallManager.class.getSimpleName()));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	/**
	 * 检查服务是否正常运行中,如果服务死掉，则重新创建
	 */
	private void checkSelf() {
		// Returning early leaves mInstallService unchanged, so callers go on with whatever
		// interface was last stored, possibly null.
		if(!parent.checkWeiposService()){//检查是否有服务
			return;
		}
		if (mInstallService!=null) {
			IBinder binder = mInstallService.asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		} 
		// Cleared before the lookup so that a failed init leaves null, which every caller tests
		// before use.
		mInstallService = null;// 让其回收
		init();
		if (mInstallService==null) {
			parent.logCanNotFoundSubService(getClass().getName());
		}
	}
	
	@Override
	public boolean downloadPackage(List<String> bizCode) {
		checkSelf();
		if(mInstallService!=null){
			try {
				mInstallService.downloadPackage(bizCode);
				// true only means the request reached the service without a RemoteException; the
				// outcome arrives later through getInstallResult.
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean installPackage(String pkgName) {
		checkSelf();
		if(mInstallService!=null){
			try {
				mInstallService.installPackage(pkgName);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Called by the service on a binder thread, so it only posts a message and leaves the app
	 * callback to the main thread.
	 */
	class IInstallCallbackImp extends IInstallCallback.Stub{
		
		@Override
		public void getInstallResult(String bizCode, int result)
				throws RemoteException {
			 // Until a successful lookup has created the handler, results are dropped here.
			 if(mHandler != null){
				 Message msg = mHandler.obtainMessage(0);
				 msg.arg1 = result;
				 msg.obj = bizCode;
				 mHandler.sendMessage(msg);
			 }
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// With no callback set, the result is consumed and discarded.
		if(mInstallCallback != null){
			mInstallCallback.getInstallResult((String)msg.obj, msg.arg1);
		}
		return false;
	}

	@Override
	public void setInstallCallback(InstallCallback callback) {
		mInstallCallback = callback;
		// The new stub is the one that the next successful init registers with the service.
		mInstallCallbackImp = new IInstallCallbackImp();
	}

	@Override
	public boolean unInstallPackage(String pkgName) {
		checkSelf();
		if(mInstallService!=null){
			try {
				mInstallService.uninstallPackage(pkgName);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean onlydownloadPackage(List<String> bizCode) {
		checkSelf();
		if(mInstallService!=null){
			try {
				mInstallService.onlydownloadPackage(bizCode);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public void destory() {
		// Removes the InstallManager entry and unregisters the callback. A later call's checkSelf
		// binds again and registers it anew.
		if(mInstallService!=null){
			try {
				mInstallService.setInstallCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mInstallService = null;
		ServiceLoader.as().remove(InstallManager.class);
	}

	@Override
	public boolean installPackageForPath(String path) {
		checkSelf();
		if(mInstallService!=null){
			try {
				// Unlike the other operations, this returns the service's own boolean rather than
				// true for a call that got through.
				return mInstallService.installPackageForPath(path);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

}
