/*
 * Exposes the NFC sub-service, looked up by name through the parent WeiposImpl, behind the
 * PiccManager interface. Each operation runs checkSelf to rebind a missing or dead service and
 * then forwards the call. It returns false, -1 or null when the service is absent or the remote
 * call fails. Detected tags arrive in IPiccCallbackImp on a binder thread, are posted to a
 * main-looper Handler and reach the app's IPiccCallback in handleMessage.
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

/**
 * NFC实现
 */
public class PiccManagerImp implements PiccManager, Handler.Callback {
	private final String TAG = "PiccManagerImp";

	/**
	 * NFC子服务名
	 */
	public static final String SERVICE_NAME = "service_picc";

	/**
	 * 微pos系统服务NFC子服务的引用
	 */
	private IPiccService mIPiccService;

	/**
	 * 回调接口，等待客户端初始化并传入。
	 */
	private IPiccCallback mIPiccCallback;
	/**
	 * 注册到NFC子服务的回调实现
	 */
	private IPiccCallbackImp mIPiccCallbackImp = new IPiccCallbackImp();

	private WeiposImpl parent;

	/**
	 * 主消息循环绑定的Handler实例
	 */
	private Handler mHandler = null;

	/**
	 * Unregisters from the service and clears mHandler, so any tag arriving afterwards is dropped
	 * in getTAG; mIPiccService itself is kept.
	 */
	@Override
	public void destory() {
		if (mIPiccService != null) {
			try {
				// 向系统注销监听
				mIPiccService.setPiccCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mHandler = null;
		mIPiccCallbackImp = null;
	}

	public PiccManagerImp() {
		parent = (WeiposImpl) WeiposImpl.as();
		Log.i("PiccManagerImp", "create PiccManagerImp");
		if (parent.checkWeiposService()) {
			this.init();
		}
	}

	/** ------初始化部分-------- **/
	private void init() {

		Log.i(TAG, "init PiccManagerImp");
		IWeiposService mIWeiposService = parent.getWeiposService();

		// On success a main-looper Handler is created and mIPiccCallbackImp is registered at once,
		// whether or not the app has set a callback yet. A null binder reports an
		// unsupported-capability error instead.
		try {
			IBinder binder = mIWeiposService.getService(SERVICE_NAME);
			if (binder != null) {
				mIPiccService = IPiccService.Stub.asInterface(binder);

				mHandler = null;
				mHandler = new Handler(Looper.getMainLooper(), this);
				// 向系统注册监听
				mIPiccService.setPiccCallback(mIPiccCallbackImp);
			} else {
				parent.sendInitErr(String.format("不支持 %s能力！", "PiccManager"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		if (!parent.checkWeiposService())
			return;
		// A live binder that answers a ping is kept; otherwise the reference is cleared and init
		// runs again, and a service that is still missing is only logged. Nothing happens while
		// the parent's service check fails.
		if (mIPiccService != null) {
			IBinder binder = mIPiccService.asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		}
		mIPiccService = null;
		init();
		if (mIPiccService == null) {
			parent.logCanNotFoundSubService(getClass().getName());
		}
	}

	/** ------初始化部分结束-------- **/

	@Override
	public void startDetect() {
		this.checkSelf();
		if (mIPiccService != null) {
			try {
				// Tags found after this come back through getTAG, but they reach the app only if
				// setPiccCallback was called.
				mIPiccService.detect();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stopDetect() {
		this.checkSelf();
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
		public void getTAG(Tag tag) throws RemoteException {
			// Called on a binder thread. The tag is posted as message 0 and is dropped when no
			// handler exists. mHandler is read once, as destory may clear it meanwhile.
			Handler handler = mHandler;
			if (handler != null) {
				Message msg = handler.obtainMessage(0);
				msg.obj = tag;
				handler.sendMessage(msg);
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message is treated as a tag. Exceptions thrown by the app callback are caught here
		// so they do not escape into the main looper.
		if (mIPiccCallback != null) {
			try {
				mIPiccCallback.getTAG((Tag) msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void setPiccCallback(IPiccCallback callback) {
		// Only stores the callback locally; the binder registration was already made in init.
		this.mIPiccCallback = callback;
	}

	@Override
	public boolean isCardExist() {
		this.checkSelf();
		boolean result = false;
		if (mIPiccService != null) {
			try {
				result = mIPiccService.isCardExist();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public boolean setCurrentTimeMillis(long time) {
		this.checkSelf();
		boolean result = false;
		if (mIPiccService != null) {
			try {
				result = mIPiccService.setCurrentTimeMillis(time);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public int GetNFCTagReadBlock(int tagId, byte[] outdata, int[] len) {
		this.checkSelf();
		// -1 is returned when the service is missing or the remote call fails; otherwise the
		// service's own result is passed through.
		int result = -1;
		if (mIPiccService != null) {
			try {
				result = mIPiccService.GetNFCTagReadBlock(tagId, outdata, len);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public byte[] NFCTagReadBlock(int tagId, int[] len) {
		this.checkSelf();
		// Stays null when the service is missing or the remote call fails.
		byte[] result = null;
		if (mIPiccService != null) {
			try {
				result = mIPiccService.NFCTagReadBlock(tagId, len);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public int NFCTagWriteBlock(int tagId, byte[] inData) {
		this.checkSelf();
		int result = -1;
		if (mIPiccService != null) {
			try {
				result = mIPiccService.NFCTagWriteBlock(tagId, inData);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
