/*
 * Controls the red and white camera fill lights through a remote IMiniLightService that is looked
 * up by name from the main service. Every public call runs checkSelf first, which rebinds when
 * needed, and then forwards to the proxy. When the proxy is still null, an error is logged and
 * nothing else happens. The status getters return -1 when the service is unavailable or the remote
 * call fails. Unlike the magnetic reader, no connect or disconnect call is made.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.MiniLightManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.light.IMiniLightService;

/**
 * 摄像头补光灯控制接口
 *
 */
final class MiniLightManagerImp implements MiniLightManager {
	/**
	 * 指定服务名称
	 */
	static final String SERVICE_NAME = "service_mini_camera_light";
	private IMiniLightService mIMinilightService;
	/**
	 * Initialized at declaration, so it is already set when the constructor body runs init.
	 */
	private WeiposImpl parent = (WeiposImpl) WeiposImpl.as();

	/**
	 * When the main service check fails at construction, the proxy stays null until a later
	 * checkSelf.
	 */
	MiniLightManagerImp() {
		// 开始绑定服务
		if (parent.checkWeiposService()) {
			init();
		}
	}

	/**
	 * Only obtains the proxy. A missing binder triggers a localized "capability not supported"
	 * init error, and a RemoteException is reported through sendInitErr.
	 */
	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIMinilightService = IMiniLightService.Stub
						.asInterface(binder);
			} else {
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！",
							"MiniLightManager"));
				} else {
					parent.sendInitErr(String.format("Does not support the ability to %1$s !",
							"MiniLightManager"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * Rebinds when the proxy is null, or its binder is dead or does not answer a ping. Does
	 * nothing while the main service check fails.
	 */
	private void checkSelf() {
		if (!parent.checkWeiposService()) {
			return;
		}
			boolean needRebind = true;
			if (mIMinilightService != null) {
				IBinder binder = mIMinilightService.asBinder();
				if (binder.isBinderAlive() && binder.pingBinder()) {
					needRebind = false;
				}
			}
			if (needRebind) {
				mIMinilightService = null;
				init();
				if (mIMinilightService == null) {
					parent.logCanNotFoundSubService(getClass()
							.getName());
				}
			}
	}

	/**
	 * 释放当前接口实例
	 */
	public void destory() {

	}

	/** {@inheritDoc} */
	@Override
	public void closeRedOpenWhite() {
		// This pattern repeats in each public method: a RemoteException is printed and swallowed,
		// so the caller cannot tell whether the light changed.
		checkSelf();
		if (mIMinilightService != null) {
			try {
				mIMinilightService.closeRedOpenWhite();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	/** {@inheritDoc} */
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
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	/** {@inheritDoc} */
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
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	/** {@inheritDoc} */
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
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getRedStutas() {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				// The value comes straight from the service; -1 is returned only on the failure
				// paths below.
				return mIMinilightService.getRedStutas();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public void setRedStutas(int status) {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				// status is forwarded unchanged; no range check is made on this side.
				mIMinilightService.setRedStutas(status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
	}
	/** {@inheritDoc} */
	@Override
	public int getWhiteStutas() {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				return mIMinilightService.getWhiteStutas();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public void setWhiteStutas(int status) {
		checkSelf();
		if (mIMinilightService != null) {
			try {
				mIMinilightService.setWhiteStutas(status);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("Weipos_SDK", "摄像头灯光服务未准备好，请稍后再试！");
		}
		
	}
}
