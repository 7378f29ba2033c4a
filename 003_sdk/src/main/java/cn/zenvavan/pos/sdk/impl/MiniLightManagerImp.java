/*
 * Wraps a remote camera-light service so callers can switch a red and a white light in four
 * combinations. The constructor fetches the service binder by name from the parent service and
 * wraps it in an IMiniLightService proxy. Each light method first calls checkSelf, which rebuilds
 * the proxy if its binder has died. It then forwards the call, or logs an error when no proxy is
 * available.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.MiniLightManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.light.IMiniLightService;

final class MiniLightManagerImp implements MiniLightManager {
	/**
	 * Key passed to the parent service's getService to find the light binder.
	 */
	static final String SERVICE_NAME  = "service_mini_camera_light";
	
	private WeiposImpl parent;
	private IMiniLightService mIMinilightService;
	
	MiniLightManagerImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		if(parent.checkWeiposService()){
			init();
		}
	}

	/**
	 * Leaves mIMinilightService unchanged when the binder is null or the lookup throws. The
	 * failure is only reported through sendInitErr, in Chinese or English by locale.
	 */
	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = null;
			binder = mIWeiposService.getService(MiniLightManagerImp.SERVICE_NAME);
			if (binder != null) {
				mIMinilightService = IMiniLightService.Stub.asInterface(binder);
			} else {
				// 该情况下提示硬件不支持本功能
				if(WeiposImpl.isZh(parent.getContext())){
					parent.sendInitErr(String.format("不支持 %s能力！", "MiniLightManager"));
				}else{
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", "MiniLightManager"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	
	/**
	 * Keeps the proxy only when its binder is alive and answers a ping; otherwise it drops the
	 * proxy and runs init again. If the parent service check fails, it returns at once and the
	 * current proxy, possibly null, is used as is.
	 */
	private void checkSelf() {
		if(!parent.checkWeiposService()) return;
		if(mIMinilightService != null){
			IBinder ib = mIMinilightService.asBinder();
			if(ib.isBinderAlive() && ib.pingBinder()) return;
		}
		mIMinilightService = null;
		this.init();
		if(mIMinilightService == null)
			parent.logCanNotFoundSubService(this.getClass().getName());
	}

	@Override
	public void destory() {
	}


	@Override
	public void closeRedOpenWhite() {
		// A RemoteException from the forwarded call is only printed, so the caller gets no signal
		// that the light did not change.
		checkSelf();
		if (mIMinilightService != null) {
			try {
				mIMinilightService.closeRedOpenWhite();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK",
					"摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	@Override
	public void openRedCloseWhite() {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				mIMinilightService.openRedCloseWhite();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK",
					"摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	@Override
	public void openRedAndWhite() {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				mIMinilightService.openRedAndWhite();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK",
					"摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	@Override
	public void closeRedAndWhite() {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				mIMinilightService.closeRedAndWhite();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK",
					"摄像头灯光服务未准备好，请稍后再试！");
		}
	}

}
