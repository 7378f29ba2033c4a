/*
 * Exposes the PIN pad operations of a remote PED service, which it looks up by name through the
 * parent's service binder. Most public calls first run checkSelf, which rebinds the service if the
 * binder is missing or dead, and then forward the call. If the service is absent or the call
 * throws RemoteException, they return false or null. Remote events reach the app's EventCallback
 * through PedEventCallback on the binder thread. Binder failures in erase, writeKey, the dialogs,
 * getMac, getRandom and calcDES are instead posted to a main-looper Handler and delivered by
 * handleMessage.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.ped.IEventCallback;
import cn.zenvavan.service.ped.IPedService;
import cn.zenvavan.service.ped.PwdDlgConfig;

/**
 * pos平台--密码键盘(PED)实现
 */
final class PedImp implements Ped, Handler.Callback {

	/**
	 * 远程服务的名字
	 */
	final static String SERVICE_NAME = "service_ped";
	private static final String tag = "PED_SDK";
	private WeiposImpl parent;
	private IPedService mIPedService;
	/**
	 * 支持showCustomPwdDialog接口的最小ota版本号
	 * */
	private static final int MINISUPPORTOTACODE = 54;
	/**
	 * Created by init only after the service binder is found; while it is null, sendNormalEventMsg
	 * and sendPwdEventMsg post nothing.
	 */
	private Handler mHandler;
	/**
	 * Message what codes: CALLBACK_NORMAL carries event and retCode in arg1 and arg2, and
	 * CALLBACK_PWD carries a PIN block array in obj.
	 */
	private static final int CALLBACK_NORMAL = 0;
	private static final int CALLBACK_PWD = 1;

	PedImp() throws DeviceStatusException {
		Log.i("WeiPos", "PedImp @@");
		parent = (WeiposImpl) WeiposImpl.as();
		// When the parent's service check fails, nothing is bound here; a later call binds it
		// through checkSelf once that check passes.
		if (parent.checkWeiposService()) {
			init();
		}
	}

	/**
	 * Resolves the binder each time it is called, so checkSelf can use it for reconnection as well
	 * as first binding; on failure mIPedService stays as the caller left it and an init error is
	 * sent.
	 */
	private void init() throws DeviceStatusException {
		Log.i("WeiPos", "PedImp !!");
		IWeiposService mIWeiposService = parent.getWeiposService();
		IBinder b = null;
		try {
			b = mIWeiposService.getService(PedImp.SERVICE_NAME);
			if (b != null) {
				mIPedService = IPedService.Stub.asInterface(b);
				mHandler = null;
				mHandler = new Handler(Looper.getMainLooper(), this);
				// The relay is registered only if the app has already set a callback, so a rebind
				// after a dead binder keeps delivering events to that callback.
				if (mEventCallback != null) mIPedService.setEventCallback(mPedEventCallback);
			} else {
				// No binder means the platform lacks this capability; the message language follows
				// isZh for the parent's context.
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(
							String.format("不支持 %s能力！", "Ped"));

				} else {
					parent.sendInitErr(String.format(
							"Does not support the ability to %1$s !",
							"Ped"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	/**
	 * 销毁服务操作,相当于断开
	 */
	@Override
	public void destory() {
		Log.d(tag, "destory");
		// The remote side is unregistered before the reference is dropped; a later call still
		// rebinds through checkSelf because the field is null.
		if (mIPedService != null) {
			try {
				mIPedService.setEventCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mIPedService = null;
	}

	/**
	 * 擦除
	 */
	@Override
	public boolean erase() {
		Log.d(tag, "erase");
		// Ensures a live binder before the call; if rebinding fails, mIPedService is null and the
		// method falls through to false.
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.erase();
			} catch (RemoteException e) {
				e.printStackTrace();
				// Reports the failure on the main thread as well as returning false, so a listener
				// sees it even if the return value is ignored.
				sendNormalEventMsg(0, -1);
			}
		}
		return false;
	}

	/**
	 * 写密钥操作
	 */
	@Override
	public boolean writeKey(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int algthflag, byte[] bufIn, int mode,
			byte[] aucCheckBufIn) {
		Log.d(tag, "writeKey start");
		checkSelf();
		if (mIPedService != null) {
			try {
				Log.d(tag, "writeKey can invoke.");
				return mIPedService.writeKey(srcKeyType, srcKeyIdx, dstKeyType,
						dstKeyIdx, algthflag, bufIn, mode, aucCheckBufIn);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(1, -2);
			}
		}
		return false;
	}

	@Override
	public void showTPPwdDialog(String title, int keyIdx, String expPinLenIn,
			String cardNum, int mode, long timeout) {
		Log.d(tag, "showTPPwdDialog");
		checkSelf(); 
		if (mIPedService != null) {
			try {
				mIPedService.showTPPwdDialog(title, keyIdx, expPinLenIn,
						cardNum, mode, timeout);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(2, -100);
			}
		}
	}

	@Override
	public void showCustomPwdDialog(PwdDlgConfig config) throws Exception {
		Log.d(tag, "showCustomPwdDialog:" + config);
		final String ota = WeiposImpl
				.getAndroidOsSystemProperties("ro.ota.versionCode");
		// The OTA version check runs before checkSelf and config validation, so an unsupported
		// device throws even when the service is unbound.
		if (ota == null || ota.trim().length() <= 0) {
			throw new RuntimeException("can not get ota version!");
		}
		try {
			// Surrounding spaces are trimmed before parsing: " 54 " gives 54 and passes, "53"
			// throws, and a non-numeric value throws NumberFormatException, which the catch
			// rethrows.
			int intOta = Integer.parseInt(ota.trim());
			if (intOta < MINISUPPORTOTACODE) {
				throw new RuntimeException("This function is not supported!");
			}
		} catch (Exception e1) {
			throw e1;
		}
		checkSelf();
		// If the service is unavailable, the config is not validated and the method returns
		// without showing anything or throwing.
		if (mIPedService != null) {
			if (config == null) {
				throw new RuntimeException("config is null!");
			}
			// Fills in the caller's own config object with the parent's package name, so the
			// caller sees this change after the call.
			if (config.pkgName == null) {
				config.pkgName = parent.getPkgName();
			}
			if (config.allBtnIds == null) {
				throw new RuntimeException("allBtnIds is null!");
			}
			// An empty allBtnIds array passes this loop; only a null array or a zero entry is
			// rejected.
			for (int id : config.allBtnIds) {
				if (id == 0) {
					throw new RuntimeException("allBtnIds is invaild!");
				}
			}
			if (config.titleCancel == null || config.titleOk == null) {
				throw new RuntimeException(
						"titleCancel is null or titleOk is null!");
			}
			if (config.btnCancelId == 0 || config.btnOkId == 0) {
				throw new RuntimeException(
						"btnCancelId or btnOkId is invaild!");
			}
			try {
				mIPedService.showCustomTPPwdDialog(config);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(2, -100);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(tag, "handleMessage: " + mEventCallback);
		// Posted failures are dropped if no app callback is set when the message is handled.
		if (mEventCallback == null)
			return false;
		switch (msg.what) {
		case CALLBACK_NORMAL:
			mEventCallback.onEvent(msg.arg1, msg.arg2);
			break;
		case CALLBACK_PWD:
			mEventCallback.onInputPwdFinished((byte[]) msg.obj);
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	/**
	 * 检测自己,避免出错
	 */
	private void checkSelf() {
		// If the parent's service is unavailable, the current reference is kept unchecked and no
		// rebind is attempted.
		if (!parent.checkWeiposService()) {
			return;
		}
		if (mIPedService != null
				&& mIPedService.asBinder().isBinderAlive()
				&& mIPedService.asBinder().pingBinder()) {
			return;
		}
		// Cleared before init so that, after a failed rebind, callers see null rather than the
		// dead proxy.
		mIPedService = null;
		init();
		if (mIPedService == null) {
			parent.logCanNotFoundSubService(this.getClass().getName());
		}
	}

	/**
	 * Runs on a binder thread and calls the app callback directly, without going through mHandler;
	 * it reads mEventCallback each time, so later setEventCallback changes take effect.
	 */
	class PedEventCallback extends IEventCallback.Stub {

		@Override
		public void onEvent(int event, int retCode) throws RemoteException {
			Log.d(tag, "PedEventCallback onEvent: ");
			if (mEventCallback != null) {
				mEventCallback.onEvent(event, retCode);
			}
		}

		@Override
		public void onInputPwdFinished(byte[] pinblk) throws RemoteException {
			if (mEventCallback != null) {
				mEventCallback.onInputPwdFinished(pinblk);
			}
		}
	};

	/**
	 * Reports local binder failures on the main thread. Event/code pairs used: erase 0/-1,
	 * writeKey 1/-2, showTPPwdDialog and showCustomPwdDialog 2/-100, getMac and getRandom 3/-100,
	 * calcDES 4/-100.
	 */
	void sendNormalEventMsg(int event, int retCode) {
		if (mHandler != null) {
			Log.d(tag, "sendNormalEventMsg: " + event + " - " + retCode);
			Message msg = mHandler.obtainMessage();
			msg.what = CALLBACK_NORMAL;
			msg.arg1 = event;
			msg.arg2 = retCode;
			mHandler.sendMessage(msg);
		}
	}

	private void sendPwdEventMsg(byte[] pinblk) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = CALLBACK_PWD;
			msg.obj = pinblk;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Instance field initializers run before the constructor body, so this relay already exists
	 * when the constructor calls init.
	 */
	private PedEventCallback mPedEventCallback = new PedEventCallback();
	private EventCallback mEventCallback;

	@Override
	public void setEventCallback(EventCallback eventCallback) {
		// Stored before checkSelf so that, if checkSelf rebinds, init sees the new callback and
		// registers the relay.
		mEventCallback = eventCallback;
		Log.d(tag, "setEventCallback: " + mEventCallback);
		checkSelf();
		if (mIPedService != null) {
			try {
				// A null callback also unregisters the relay remotely, so the service stops
				// sending events.
				if (eventCallback != null) {
					mIPedService.setEventCallback(mPedEventCallback);
				} else {
					mIPedService.setEventCallback(null);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public byte[] getMac(byte keyIdx, byte[] dataIn, int macWay) {
		Log.d(tag, "getMac");
		checkSelf();
		if (mIPedService != null) {
			try {
				// Returns null if the service is unavailable or the call fails; a failure is also
				// posted as a normal event.
				return mIPedService.getMac(keyIdx, dataIn, macWay);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(3, -100);
			}
		}
		return null;
	}

	@Override
	public byte[] calcDES(byte keyIdx, byte[] dataIn, int calcMode) {
		Log.d(tag, "calcDES");
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.calcDES(keyIdx, dataIn, calcMode);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(4, -100);
			}
		}
		return null;
	}

	@Override
	public byte[] getRandom(int randomSize) {
		Log.d(tag, "getRandom");
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.getRandom(randomSize);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(3, -100);
			}
		}
		return null;
	}

	@Override
	public boolean setBytesValue(String key, byte[] value) {
		Log.d(tag, "setBytesValue");
		checkSelf();
		if (mIPedService != null) {
			try {
				// The key/value methods report failures only through their return value; they post
				// no event.
				return mIPedService.setBytesValue(key, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public byte[] getBytesValue(String key) {
		Log.d(tag, "getBytesValue");
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.getBytesValue(key);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean setStringValue(String key, String value) {
		Log.d(tag, "setStringValue");
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.setStringValue(key, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public String getStringValue(String key) {
		Log.d(tag, "getStringValue");
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.getStringValue(key);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean removeValue(String key) {
		Log.d(tag, "removeValues");
		checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.removeValue(key);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void setPwdDialogText(int id, CharSequence text) {
		Log.d(tag, "setPwdDialogText");
		checkSelf();
		if (mIPedService != null) {
			try {
				mIPedService.setPwdDialogText(id, text);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
