/*
 * Wraps the device's sonar service, fetched by name from the Weipos service, behind the Sonar
 * interface. Each public operation first runs checkSelf to revalidate or re-fetch the proxy, then
 * forwards the call, printing any RemoteException instead of throwing it. Data the service reports
 * reaches ISonarCallbackImpl, is posted as message 0 to a Handler on the main looper, and is
 * passed to the OnReceiveListener in handleMessage, so listener calls run on the main thread.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.sonar.ISonarCallback;
import cn.zenvavan.service.sonar.ISonarService;

final class SonarImp implements Sonar, Handler.Callback {
	static final String SERVICE_NAME = "service_sonar";
	private Handler mHandler = null;

	/**
	 * Binder stub the service calls with incoming bytes. It only forwards them to mHandler, and
	 * drops them while mHandler is null, as after destory or before any lookup has succeeded.
	 */
	class ISonarCallbackImpl extends ISonarCallback.Stub {

		@Override
		public void onReceive(byte[] data) throws RemoteException {
			if (SonarImp.this.mHandler != null) {
				Message msg = SonarImp.this.mHandler.obtainMessage(0);
				msg.obj = data;
				SonarImp.this.mHandler.sendMessage(msg);
			}
		}
	};

	private WeiposImpl parent = null;
	private ISonarCallbackImpl mISonarCallbackImpl = new ISonarCallbackImpl();
	private ISonarService mISonarService;
	private Sonar.OnReceiveListener mOnReceiveListener;

	/**
	 * If the Weipos service is unavailable, the object is still built with no proxy, and a later
	 * checkSelf retries the lookup.
	 */
	protected SonarImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (!parent.checkWeiposService()) {
			return;
		}
		init();
	}

	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mISonarService = ISonarService.Stub.asInterface(binder);

				mHandler = null;
				mHandler = new Handler(Looper.getMainLooper(), this);
				// No listener is set at construction, so registration waits for
				// setOnReceiveListener. On a reconnect from checkSelf, this line registers the
				// callback again with the new proxy.
				if (mOnReceiveListener != null) mISonarService.setSonarCallback(mISonarCallbackImpl);
			} else {
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！",
							"Sonar"));
				} else {
					parent.sendInitErr(String.format(
							"Does not support the ability to %1$s !",
							"Sonar"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		if (!parent.checkWeiposService()) {
			return;
		}

		if (mISonarService != null) {
			IBinder binder = mISonarService.asBinder();
			// A proxy is kept only if its binder is both alive and answers a ping. Otherwise it is
			// discarded and looked up again.
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		}

		mISonarService = null;
		init();

		if (mISonarService == null) {
			parent.logCanNotFoundSubService(getClass().getName());
		}
	}

	@Override
	public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
		// The listener is stored before checkSelf, so a reconnect inside checkSelf already sees it
		// and registers the callback.
		this.mOnReceiveListener = onReceiveListener;

		checkSelf();
		if (mISonarService != null) {
			try {
				mISonarService.setSonarCallback(this.mISonarCallbackImpl);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void send(byte[] data) {
		checkSelf();
		if (mISonarService != null) {
			try {
				mISonarService.send(data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void init(int runtype) {
		checkSelf();
		if (mISonarService != null) {
			try {
				mISonarService.init(runtype);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void pause() {
		checkSelf();
		if (mISonarService != null) {
			try {
				mISonarService.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void resume() {
		checkSelf();
		if (mISonarService != null) {
			try {
				mISonarService.resume();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void release() {
		checkSelf();
		if (mISonarService != null) {
			try {
				mISonarService.release();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mOnReceiveListener != null) {
			mOnReceiveListener.onReceive((byte[]) msg.obj);
		}
		return false;
	}

	@Override
	public void destory() {
		mHandler = null;
		mISonarCallbackImpl = null;
		mISonarService = null;
		mOnReceiveListener = null;
		parent = null;
	}
}
