/*
 * Forwards install requests and a feature string to the remote install service. installSilentAsync
 * starts an install and then blocks the calling thread until the service reports a result or 20
 * minutes pass. WPOSInstallListen connects the two threads: the service calls pre and result on
 * it, while the caller waits inside getRetCode on the same monitor.
 */
package cn.zenvavan.pos.sdk.impl;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.WPOSInstall;
import cn.zenvavan.service.WPOSInstall.IWPOSInstall;
import cn.zenvavan.service.WPOSInstall.IWPOSInstallListen;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class WPOSInstallImp extends AbstractBaseImp implements WPOSInstall {
	static final String SERVICE_NAME = "service_wposinstall";
	private IWPOSInstall service;

	@Override
	void initExt() {
	}

	@Override
	public void destory() {
	}

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		this.service = null;
		if (obj != null) {
			service = IWPOSInstall.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return service;
	}

	/**
	 * A code of 0 counts as failure, since 0 is also what the counter holds when no result
	 * arrived. Example: a result of 1 returns 1, while a timeout or a reported 0 returns
	 * PackageUtils_INSTALL_FAILED_OTHER.
	 */
	@Override
	public int installSilentAsync(Context context, String pathName,
			String installerPackageName) {
		if (!canInvoke()) {
			return PackageUtils_INSTALL_FAILED_OTHER;
		}
		if (service != null) {
			WPOSInstallListen li = new WPOSInstallListen();
			try {
				service.toAsyncInstall(pathName, installerPackageName, "", li);
				// A local call on the stub that blocks here until result() runs or the wait
				// expires.
				int ret = li.getRetCode();
				return ret == 0 ? PackageUtils_INSTALL_FAILED_OTHER : ret;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			// A separate code marks the case where no service proxy is held.
			return PackageUtils_INSTALL_FAILED_OTHER_NOSVR;
		}
		// Reached when starting the install throws.
		return PackageUtils_INSTALL_FAILED_OTHER;
	}

	class WPOSInstallListen extends IWPOSInstallListen.Stub {
		private static final String TAG = "WPOSInstall";
		AtomicInteger retCodeAtomic = new AtomicInteger();

		AtomicLong startTime = new AtomicLong();

		// set once result() has delivered a code, so getRetCode() does not wait for a missed notify
		private boolean finished = false;

		/**
		 * The stub is its own binder object.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public void pre(String path, String extRetInfo, String extOrgInfo)
				throws RemoteException {
			startTime.set(System.currentTimeMillis());
			Log.i(TAG, String.format("%s installing", path));
		}

		@Override
		public void result(String path, int retCode, String extOrgInfo,
				String extRetInfo) throws RemoteException {
			Log.i(TAG, String.format("%s ret(%d)", path, retCode));
			// Setting the flag and notifying under the lock that getRetCode holds means a result
			// that lands before the wait begins is still seen.
			synchronized (this) {
				retCodeAtomic.set(retCode);
				finished = true;
				this.notify();
			}
		}

		@Override
		public int getRetCode() throws RemoteException {
			synchronized (this) {
				// 等待20分钟
				try {
					if (!finished) {
						// A single timed wait of 20 * 60 * 1000 = 1,200,000 ms. If it ends before
						// result() has run, the stored code is still the initial 0.
						this.wait(20 * 60 * 1000);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and whatever code is stored is returned.
					e.printStackTrace();
				}
				return retCodeAtomic.get();
			}
		}

	}

	@Override
	public void setFeature(String Feature) {
		// The call is forwarded only when canInvoke allows it, so it does nothing otherwise.
		if (canInvoke()) {
			try {
				service.setFeature(Feature);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getFeature() {
		if (canInvoke()) {
			try {
				return service.getFeature();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Null when the service can't be invoked or the call throws.
		return null;
	}

}
