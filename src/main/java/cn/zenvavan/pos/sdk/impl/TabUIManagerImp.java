package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.TabUIManager;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.tabui.ITabUIService;

import java.util.List;

/**
 * init reports a missing service with one fixed message, whatever the locale.
 */
public class TabUIManagerImp implements TabUIManager {
	private WeiposImpl parent;
	public static String SERVICE_NAME = "service_tab_ui";
	private ITabUIService mITabUIService;
	private String TAG = "TabUIManagerImp";

	public TabUIManagerImp() {
		Log.i(TAG, "create TabUIManagerImp");
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()) {
			init();
		}
	}

	private void init() {
		Log.i(TAG, "init UIManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mITabUIService = ITabUIService.Stub.asInterface(binder);
			} else {
				parent.sendInitErr(String.format("\u4e0d\u652f\u6301 %s\u80fd\u529b\uff01", "TabUIManager"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}

	}

	/**
	 * Has no parent check of its own. Callers run it only after checkWeiposService passes, and
	 * call the service only if it leaves a proxy.
	 */
	private void checkSelf() {
		boolean needRebind = false;
		if (mITabUIService != null && mITabUIService.asBinder().isBinderAlive()
				&& mITabUIService.asBinder().pingBinder()) {

		} else {
			needRebind = true;
		}
		if (needRebind) {
			mITabUIService = null;
			init();
		}
	}

	@Override
	public void destory() {
	}

	@Override
	public List<String> getAppCustomSet() {
		List<String> mList = null;
		// Each call looks the service up again when there is no live proxy, so a manager whose
		// first lookup failed returns null only while the service is missing.
		if (parent.checkWeiposService()) {
			checkSelf();
			try {
				if (mITabUIService != null)
					mList = mITabUIService.getAppCustomSet();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mList;
	}

	@Override
	public boolean setAppCustomSet(String pkgName) {
		// false covers both an unavailable service and a remote failure.
		boolean result = false;
		if (parent.checkWeiposService()) {
			checkSelf();
			try {
				if (mITabUIService != null)
					result = mITabUIService.setAppCustomSet(pkgName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean removeAppCustomSet(String pkgName) {
		boolean result = false;
		if (parent.checkWeiposService()) {
			checkSelf();
			try {
				if (mITabUIService != null)
					result = mITabUIService.removeAppCustomSet(pkgName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
