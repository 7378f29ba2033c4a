/*
 * Asks a remote network address service to fetch or initialise the network address and reports the
 * outcome on the main thread. Both requests store the caller's NetworkCallback in the single
 * mNetworkCallback field and pass the shared INetworkCallbackImp stub to the service. The stub
 * posts message 0 for success and 1 for failure, and handleMessage maps these to the stored
 * callback. A second request made before the first completes replaces the callback, so both
 * results go to the newest one.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.NetworkAddressManager;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.networkAddress.INetworkAddressService;
import cn.zenvavan.service.networkAddress.INetworkCallback;

public class NetworkAddressManagerImp implements NetworkAddressManager,
		Handler.Callback {
	private String TAG = "NetworkAddressManagerImp";
	/**
	 * 远程服务的名字
	 */
	public static String SERVICE_NAME = "service_networkAddress";

	private WeiposImpl parent;
	private INetworkAddressService mINetworkAddressService;
	private INetworkCallbackImp mINetworkCallbackImp = new INetworkCallbackImp();
	private NetworkCallback mNetworkCallback;
	private Handler mHandler = null;

	public NetworkAddressManagerImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		Log.i(TAG, "create NetworkAddressManagerImp");
		if (parent.checkWeiposService()) {
			init();
		}
	}

	private void init() {
		Log.i(TAG, "init NetworkAddressManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder b = mIWeiposService
					.getService(NetworkAddressManagerImp.SERVICE_NAME);
			if (b != null) {
				mINetworkAddressService = INetworkAddressService.Stub
						.asInterface(b);
				mHandler = null;
				mHandler = new Handler(Looper.getMainLooper(), this);
			} else {
				parent.sendInitErr(String.format("不支持 %s能力！", "NetworkAddressManager"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * Unlike the other managers, this does not check the parent service itself; each public method
	 * checks it before calling here.
	 */
	private void checkSelf() {
		if (mINetworkAddressService != null
				&& mINetworkAddressService.asBinder().isBinderAlive()
				&& mINetworkAddressService.asBinder().pingBinder()) {
			return;
		}
		mINetworkAddressService = null;
		init();
	}

	@Override
	public void destory() {
	}

	class INetworkCallbackImp extends INetworkCallback.Stub {

		@Override
		public void onSuccess() throws RemoteException {
			// Runs on a binder thread; posting to the main-looper handler makes the app callback
			// run on the main thread.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onFailed() throws RemoteException {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1);
			}
		}

	}

	@Override
	public void getNetworkAddress(NetworkCallback callback) {
		if (parent.checkWeiposService()) {
			checkSelf();
			try {
				// The callback is stored before the remote call, so a result reported while the
				// call is still running already finds it.
				mNetworkCallback = callback;
				if (mINetworkAddressService != null)
					mINetworkAddressService.getNetworkAddress(mINetworkCallbackImp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// what 0 comes from onSuccess and 1 from onFailed; the callback is read when the message
		// is handled, not when the result arrived.
		switch (msg.what) {
		case 0:
			// onSuccess
			if (mNetworkCallback != null)
				mNetworkCallback.onSuccess();
			break;
		case 1:
			if (mNetworkCallback != null)
				mNetworkCallback.onFailed();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void initNetworkAddress(NetworkCallback callback) {
		if (parent.checkWeiposService()) {
			checkSelf();
			try {
				mNetworkCallback = callback;
				if (mINetworkAddressService != null)
					mINetworkAddressService
							.initNetworkAddress(mINetworkCallbackImp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean getAccStatus() {
		// Returns false both when the status is false and when the service is unavailable or the
		// call throws, so the two cases cannot be told apart.
		if (parent.checkWeiposService()) {
			checkSelf();
			try {
				if (mINetworkAddressService != null)
					return mINetworkAddressService.getAccStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
