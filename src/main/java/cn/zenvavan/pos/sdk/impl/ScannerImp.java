/*
 * Forwards each Scanner call over Binder to a remote scan service that it looks up through the
 * parent Weipos service, checking readiness and rebinding if needed before every call. The remote
 * service reports results to the single shared IScanCallbackImpl on a binder thread. That callback
 * wraps each result in a Message on a main-looper Handler, and handleMessage passes it to whatever
 * OnResultListener was stored last. Because scan, scanFilter, scanAll and setOnResultListener all
 * overwrite that one listener, a later call takes over the results of earlier scans still running.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.scan.IScanCallback;
import cn.zenvavan.service.scan.IScanService;
import cn.zenvavan.service.scan.ScanRuleBean;

/**
 * Binds the scan service obtained through WeiposImpl and delivers its results to one
 * OnResultListener on the main thread. Every call is a no-op while the Weipos service is not
 * ready or no scan service can be obtained; each call looks the scan service up again first.
 */
final class ScannerImp implements Scanner, Handler.Callback {
	/**
	 * Key passed to IWeiposService.getService to fetch the scan service binder.
	 */
	static final String SERVICE_NAME = "service_scan";

	private WeiposImpl parent;
	private Handler mHandler = null;// 主线程Handler

	/**
	 * Runs on a binder thread, so results are handed to the main thread instead of calling the
	 * listener directly; if no Handler exists yet, because no lookup has succeeded, the result is
	 * dropped.
	 */
	class IScanCallbackImpl extends IScanCallback.Stub {

		@Override
		public void onResult(int what, String info) throws RemoteException {
			if (mHandler != null) {
				Log.i("WeiPos", "IScanCallbackImpl onResult");
				// Only one message kind is sent, so handleMessage never checks msg.what; arg1
				// carries the result code and obj the text.
				Message msg = mHandler.obtainMessage(0);
				msg.arg1 = what;
				msg.obj = info;

				// 发送消息，使结果在主线程返回
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * One instance is reused for every remote call, so the service always reports to the same
	 * callback binder.
	 */
	private IScanCallbackImpl mIScanCallbackImpl = new IScanCallbackImpl();

	private IScanService mIScanService;

	/**
	 * If the Weipos service is not ready, init is skipped and mIScanService stays null until a
	 * call's checkSelf looks it up.
	 */
	protected ScannerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		// 判断Weipass是否就绪了
		if (parent.checkWeiposService()) {
			init();
		}
	}

	/**
	 * Fetches the binder and wraps it in an IScanService proxy. A missing binder is reported
	 * through sendInitErr with Chinese or English text depending on the context's locale. A
	 * RemoteException is reported with its message.
	 */
	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder iBinder = mIWeiposService.getService(SERVICE_NAME);
			if (iBinder != null) {
				mIScanService = IScanService.Stub.asInterface(iBinder);
				mHandler = null;
				// Binding to the main looper makes handleMessage run on the main thread whatever
				// thread triggered the lookup.
				mHandler = new Handler(Looper.getMainLooper(), this);
			} else {
				if(WeiposImpl.isZh(parent.getContext())){
					parent.sendInitErr(String.format("不支持 %s能力！", "scanner"));
				}else{
					parent.sendInitErr(String.format(
							"Does not support the ability to %1$s !", "scanner"));	
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private OnResultListener mOnResultListener;

	@Override
	public void scan(int type, OnResultListener listener) {
		// The listener is replaced even when the service turns out to be unavailable and no scan
		// starts.
		mOnResultListener = listener;

		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				// Null here means checkSelf's fresh lookup failed and the error was already sent
				// through sendInitErr.
				if (mIScanService != null)
					mIScanService.scan(type, mIScanCallbackImpl);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the service up again when there is none or its binder has died. A failed init leaves
	 * mIScanService null.
	 */
	private void checkSelf() {
		if (mIScanService != null) {
			// 获取接口
			IBinder iBinder = mIScanService.asBinder();
			//检测对方服务是否挂了
			if (iBinder.isBinderAlive() && iBinder.pingBinder()) {
				return;
			}
		}
		mIScanService = null;
		init(); 
	}

	@Override
	public void scanFilter(int type, ScanRuleBean[] condition,
			OnResultListener listener) {
		mOnResultListener = listener;

		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					mIScanService.scanFilter(type, condition,
							mIScanCallbackImpl);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mOnResultListener != null) {
			mOnResultListener.onResult(msg.arg1, (String) msg.obj);
		}
		// Returning false lets the Handler fall through to its own handleMessage, which does
		// nothing here since Handler is not subclassed.
		return false;
	}

	@Override
	public void destory() {
		mIScanCallbackImpl = null;
		mHandler = null;
		mIScanService = null;
		mOnResultListener = null;
		this.parent = null;
		// 清空映射
		ServiceLoader.as().clear();
	}

	@Override
	public boolean initScanpEngine() {

		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					return mIScanService.initScanpEngine();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached when the Weipos service is not ready, no scan service could be obtained, or the
		// remote call threw.
		return false;
	}

	@Override
	public void doDecode(byte[] data, int scanWidth, int scanHeight) {
		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				Log.i("WeiPos", "mIScanService:" + mIScanService + "   data:"
						+ data + " width:" + scanWidth);
				if (mIScanService != null) {
					mIScanService.doDecode(data, scanWidth, scanHeight);
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopScan() {
		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					mIScanService.stopScan();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void destoryEngine() {
		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					mIScanService.destoryEngine();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setOnResultListener(OnResultListener listener) {
		// Besides storing the listener, registers the shared callback with the service so results
		// arrive without starting a scan here.
		mOnResultListener = listener;

		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					mIScanService.setOnResultListener(mIScanCallbackImpl);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	// ////////////////////////////////////扫描全部功能
	@Override
	public void scanAll(OnResultListener listener) {
		mOnResultListener = listener;// 记住接口
		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					mIScanService.scanAll(mIScanCallbackImpl);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopScanAll() {
		try {
			if (parent.checkWeiposService()) {
				checkSelf();
				if (mIScanService != null)
					mIScanService.stopScanAll();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
