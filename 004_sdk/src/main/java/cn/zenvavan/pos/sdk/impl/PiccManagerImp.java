/*
 * Exposes contactless card detection from a remote PICC service, which it looks up by name through
 * the parent's service binder. init always registers one IPiccCallbackImp stub with the service.
 * Each detected Tag arrives on a binder thread, is posted to a main-looper Handler, and
 * handleMessage passes it to the app's IPiccCallback. The query methods run checkSelf first and
 * return false or -1 when the service is missing or a remote call fails.
 */
package cn.zenvavan.pos.sdk.impl;

import android.nfc.Tag;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.PiccManager;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.picc.IPiccCallback;
import cn.zenvavan.service.picc.IPiccService;

public class PiccManagerImp implements PiccManager, Handler.Callback {

	private final String TAG = "PiccManagerImp";
	/**
	 * 远程服务的名字
	 */
	public static final String SERVICE_NAME = "service_picc";

	private WeiposImpl parent;
	private IPiccService mIPiccService;
	private IPiccCallback mIPiccCallback;
	/**
	 * The single stub registered with the remote service; destory unregisters it and sets this
	 * field to null.
	 */
	private IPiccCallbackImp mIPiccCallbackImp = new IPiccCallbackImp();
	private Handler mHandler = null;

	public PiccManagerImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		Log.i(TAG, "create PiccManagerImp");
		if (parent.checkWeiposService()) {
			init();
		}
	}

	@Override
	public void destory() {
		if (mIPiccService != null) {
			try {
				mIPiccService.setPiccCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mHandler = null;
		mIPiccCallbackImp = null;
	}

	private void init() {
		Log.i(TAG, "init PiccManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder b = mIWeiposService.getService(PiccManagerImp.SERVICE_NAME);
			if (b != null) {
				mIPiccService = IPiccService.Stub.asInterface(b);
				mHandler = null;
				mHandler = new Handler(Looper.getMainLooper(), this);
				// Registration happens on every successful bind, including rebinds from checkSelf,
				// so detection keeps reporting after reconnection.
				mIPiccService.setPiccCallback(mIPiccCallbackImp);
			} else {
				parent.sendInitErr(String.format("不支持 %s能力！", "PiccManager"));
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * Rebinds through init when the binder is missing or dead, but only while the parent's service
	 * check passes.
	 */
	private void checkSelf() {
		if (!parent.checkWeiposService())
			return;
		if (mIPiccService != null && mIPiccService.asBinder().isBinderAlive()
				&& mIPiccService.asBinder().pingBinder()) {
			return;
		}
		mIPiccService = null;
		init();
		if (mIPiccService == null) {
			parent.logCanNotFoundSubService(this.getClass().getName());
		}
	}

	@Override
	public void startDetect() {
		checkSelf();
		if (mIPiccService != null) {
			try {
				mIPiccService.detect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stopDetect() {
		checkSelf();
		if (mIPiccService != null) {
			try {
				mIPiccService.stopDetect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	class IPiccCallbackImp extends IPiccCallback.Stub {

		@Override
		public void getTAG(Tag mTag) throws RemoteException {
			// Read once, as destory may clear mHandler meanwhile.
			Handler handler = mHandler;
			if (handler != null) {
				Message msg = handler.obtainMessage(0);
				msg.obj = mTag;
				handler.sendMessage(msg);
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// The message what is not checked; every message is treated as carrying a Tag in obj, and
		// the app callback is read when the message is handled.
		if (mIPiccCallback != null) {
			try {
				// Exceptions from the app's callback are caught so they do not propagate through
				// the main looper.
				mIPiccCallback.getTAG((Tag) msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void setPiccCallback(IPiccCallback mIPiccCallback) {
		this.mIPiccCallback = mIPiccCallback;
	}

	@Override
	public boolean isCardExist() {
		// Starts false so that a missing service or a RemoteException reports that no card is
		// present.
		boolean iscard = false;
		checkSelf();
		if (mIPiccService != null)
			try {
				iscard = mIPiccService.isCardExist();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		return iscard;

	}

	@Override
	public boolean setCurrentTimeMillis(long cutTime) {
		boolean isOk = false;
		checkSelf();
		if (mIPiccService != null)
			try {
				isOk = mIPiccService.setCurrentTimeMillis(cutTime);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		return isOk;
	}

	@Override
	public int GetNFCTagReadBlock(int BlockNumber, byte[] datain,
			int[] datainSize) {
		// -1 is returned when the service is unavailable or the remote call throws; otherwise the
		// service's own return code is passed through.
		int iRet = -1;
		checkSelf();
		if (mIPiccService != null)
			try {
				iRet = mIPiccService.GetNFCTagReadBlock(BlockNumber, datain,
						datainSize);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		return iRet;
	}

}
