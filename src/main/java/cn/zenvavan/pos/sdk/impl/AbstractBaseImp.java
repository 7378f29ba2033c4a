/*
 * Base for sub-service wrappers: each subclass gives a service name, stores the binder-backed
 * interface in setService, returns it from getService and does extra setup in initExt. On
 * construction, when the parent WeiposImpl reports its main service as available, the binder is
 * looked up by name; a null binder or RemoteException goes to the parent's sendInitErr. Subclass
 * calls go through canInvoke, which re-checks the parent service and repeats the lookup when the
 * stored binder is gone or dead.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;

abstract class AbstractBaseImp {
	private WeiposImpl parent = (WeiposImpl)WeiposImpl.as();
	
	abstract String getServiceName();
	abstract void setService(IBinder obj);
	abstract IInterface getService();
	abstract void initExt();
	AbstractBaseImp(){
		if(parent.checkWeiposService()){
			// This runs inside the superclass constructor, before subclass field initializers, so
			// a subclass service field with an explicit initializer would overwrite what
			// setService stored here.
			initialize();
		}
	}
	/**
	 * 获取顶层对象
	 * @return
	 */
	WeiposImpl getParent(){
		return parent;
	}
	/**
	 * 初始化对象功能
	 * @throws DeviceStatusException
	 */
	private void initialize() throws DeviceStatusException{
		IWeiposService mIWeiposService = parent.getWeiposService();
		IBinder binder = null;
		try {
			binder = mIWeiposService.getService(getServiceName());
			if(binder!=null){
				setService(binder);
				// initExt runs only after a non-null binder has been stored, so subclasses may use
				// their service field in it.
				initExt();
			}else{
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！", getClass().getName()));
				} else {
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", getClass().getName()));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	/**
	 * 检查服务是否正常运行中,如果服务死掉，则重新创建，如果失败，则返回false
	 * @return
	 */
	private boolean checkSelf() {
		if (getService()!=null) {
			IBinder binder = getService().asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return true;
			}
		} 
		// Cleared first so that a failed lookup leaves getService null, which the check below
		// relies on.
		setService(null);
		initialize();
		if (getService()!=null) {
			return true;
		} else {
			parent.logCanNotFoundSubService(getClass().getName());
			return false;
		}
	}
	/**
	 * 检查服务是否可以操作
	 * @return
	 */
	boolean canInvoke() {
		// Short-circuit: checkSelf, and any rebinding it does, runs only when the parent service
		// is available.
		boolean ret = parent.checkWeiposService() && checkSelf();
		if(!ret){
			String TAG = getClass().getSimpleName();
			Log.w(TAG, String.format("can not invoke service:%s", getServiceName()));
		}
		return ret;
	}
	private static final String err_cannot_invoke = "can not invoke service:%s";
}
