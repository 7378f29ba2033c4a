/*
 * Reaches the device's UI service through a proxy fetched by name from the Weipos service, to read
 * an app's DPI setting and to manage and read stored package lists. Each query checks the Weipos
 * service and revalidates the proxy, and falls back to false or null when the service is down, no
 * proxy exists or the call fails.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.UIManager;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.ui.IUIService;

import java.util.List;

public class  UIManagerImp implements UIManager {
	private String TAG = "UIManagerImp";
	/**
	 * This initializer runs before the constructor body, so parent is already set for the service
	 * check there.
	 */
	private WeiposImpl parent = (WeiposImpl) WeiposImpl.as();
	public static String SERVICE_NAME = "service_ui";
	private IUIService mIUIService;

	public UIManagerImp(){
		Log.i(TAG, "create UIManagerImp");
		if (!parent.checkWeiposService()) {
			return;
		}
		init();
	}
	private void init(){
		Log.i(TAG, "init UIManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
        try {
        	IBinder binder = mIWeiposService.getService(SERVICE_NAME);
        	if (binder != null) {
        		mIUIService = IUIService.Stub.asInterface(binder);
        	} else {
				// Only the Chinese message is sent here, whatever the device language.
				parent.sendInitErr(String.format("不支持 %s能力！", "UIManager"));
        	}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * Unlike the queries, this does not check the Weipos service first. It keeps a binder that is
	 * alive and answers a ping. Otherwise it repeats the lookup, which leaves the proxy null if no
	 * binder is returned.
	 */
	private void checkSelf() {
		if (mIUIService != null) {
			IBinder binder = mIUIService.asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		}

		mIUIService = null;
		init();
	}
	@Override
	public void destory() {
		
	}
	@Override
	public boolean getAppDpiSet(String pkgName) {
		boolean dpiset = false;
		// Returns false without contacting the service when the Weipos service is down, or when
		// checkSelf() can obtain no proxy.
		if (!parent.checkWeiposService()) {
			return dpiset;
		}
		checkSelf();
		try {
			if (mIUIService != null)
				dpiset = mIUIService.getAppDpiSet(pkgName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dpiset;
	}

	@Override
	public boolean removeFromCustomPkgList(String pkgName) {
		boolean result = false;
		if (!parent.checkWeiposService()) {
			return result;
		}
		checkSelf();
		try {
			if (mIUIService != null)
				result =  mIUIService.removeFromCustomPkgList(pkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public boolean saveToCustomPkgList(String pkgName) {
		boolean result = false;
		if (!parent.checkWeiposService()) {
			return result;
		}
		checkSelf();
		try {
			if (mIUIService != null)
				result = mIUIService.saveToCustomPkgList(pkgName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public List<String> getFromPreference() {
		// Callers get null rather than an empty list on every failure path.
		List<String> mList=null;
		if (!parent.checkWeiposService()) {
			return mList;
		}
		checkSelf();
		try {
			if (mIUIService != null)
				mList = mIUIService.getFromPreference();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mList;
	}
}
