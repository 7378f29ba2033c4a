/*
 * Implements the Ped interface by forwarding its operations to a PED sub-service, which is looked
 * up by name through the parent WeiposImpl. Before use, most methods call checkSelf, which
 * rebuilds the sub-service reference when it is null or its binder has died, so one instance can
 * outlive a service restart. Events and PIN blocks from the service arrive on a binder thread in
 * PedEventCallback. They are posted to a main-looper Handler, whose handleMessage passes them to
 * the app's EventCallback. Remote failures are caught, and the key, MAC, DES, random and dialog
 * calls also post a failure event along that same Handler path.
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
 * 密码键盘实现
 */
final class PedImp implements Ped, Handler.Callback {
	private static final String tag = "PED_SDK";

	/**
	 * PED子服务名
	 */
	static final String SERVICE_NAME = "service_ped";

	/**
	 * PED服务系统的引用
	 */
	private IPedService mIPedService;
	/**
	 * 主消息循环绑定的Handler实例
	 */
	private Handler mHandler;
	private WeiposImpl parent;

	/**
	 * 构造一个PED
	 * 
	 * @throws DeviceStatusException
	 */
	PedImp() throws DeviceStatusException {
		Log.i("WeiPos", "PedImp @@");
		parent = (WeiposImpl) WeiposImpl.as();
		// When the parent's service check fails, mIPedService stays null and each operation
		// returns its false or null default until a later checkSelf finds the service.
		if (parent.checkWeiposService()) {//如果sdk服务检测没有问题，首先初始化sdk
			init();
		}
	}

	/**
	 * Wraps the sub-service binder and creates a Handler on the main looper with this class as its
	 * callback, so handleMessage always runs on the main thread. checkSelf calls this again after
	 * a service restart, so the binder callback is registered again here whenever an app callback
	 * is already set. mPedEventCallback is a field initializer, so it already exists when the
	 * constructor reaches this point.
	 */
	private void init() throws DeviceStatusException {
		Log.i("WeiPos", "PedImp !!");
		IWeiposService mIWeiposService = parent.getWeiposService();
		IBinder binder = null;
		try {
			binder = mIWeiposService.getService(SERVICE_NAME);//按注册名获取子服务
			if (binder != null) {//如果子服务不为空，创建子服务的aidl接口引用，子服务可以使用直接调用了
				mIPedService = IPedService.Stub.asInterface(binder);
				mHandler = null;
				mHandler = new Handler(Looper.getMainLooper(), this);
				if (mEventCallback != null) mIPedService.setEventCallback(mPedEventCallback);
			} else {
				// A null binder means PED is not offered, and the error text is chosen in Chinese
				// or English by WeiposImpl.isZh.
				if (WeiposImpl.isZh(parent.getContext()))
					parent.sendInitErr(String.format("不支持 %s能力！", "Ped"));
				else
					parent.sendInitErr(String.format(
							"Does not support the ability to %1$s !", "Ped"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}


	/**
	 * Unregisters the binder callback and drops the service reference but keeps mHandler and
	 * mEventCallback. A later operation therefore goes through checkSelf and init again and
	 * re-registers the callback if one is still set.
	 */
	@Override
	public void destory() {
		Log.d(tag, "destory");
		if( mIPedService != null ){
			try {
				mIPedService.setEventCallback(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mIPedService = null;
	}

	/**
	 * 擦除所有密钥，包括TMK,TPK,TSK
	 * 
	 * @return 是否成功
	 */
	@Override
	public boolean erase() {
		Log.d(tag, "erase");
		// On a remote failure erase returns false and also posts EVENT_ERASE with
		// RETCODE_ERR_ERASE, which arrives as onEvent(0, -1) on the main thread.
		this.checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.erase();
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(EVENT_ERASE, RETCODE_ERR_ERASE);
			}
		}
		return false;
	}

	/**
	 * 写密钥
	 * 
	 * @param srcKeyType
	 *            源密钥类型，如果新密钥是明文，则srcKeyType传PED_EXPRESS
	 * @param srcKeyIdx
	 *            源密钥索引
	 * @param dstKeyType
	 *            目标密钥类型
	 * @param dstKeyIdx
	 *            目标密钥索引，写TMK/TLK时，传目标密钥的类型
	 * @param bufIn
	 *            密钥内容，密文或者明文，目标密钥的明文。
	 * @return 是否成功
	 */
	@Override
	public boolean writeKey(int srcKeyType, int srcKeyIdx, int dstKeyType,
			int dstKeyIdx, int algthflag, byte[] bufIn, int mode,
			byte[] aucCheckBufIn) {
		Log.d(tag, "writeKey start");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				Log.d(tag, "writeKey can invoke.");
				return mIPedService.writeKey(srcKeyType, srcKeyIdx, dstKeyType,
						dstKeyIdx, algthflag, bufIn, mode, aucCheckBufIn);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(EVENT_WRITEKEY, RETCODE_ERR_WRITEKEY);
			}
		}
		return false;

	}

	@Override
	public void showTPPwdDialog(String title, int keyIdx, String expPinLenIn,
			String cardNum, int mode, long timeout) {
		Log.d(tag, "showTPPwdDialog");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				// Returns at once; the entered PIN block or an error code arrives later through
				// PedEventCallback and the Handler.
				mIPedService.showTPPwdDialog(title, keyIdx, expPinLenIn,
						cardNum, mode, timeout);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(EVENT_SHOWPWDDIALOG, RETCODE_ERR_OTHER);
			}
		}
	}

	/**
	 * Lowest ro.ota.versionCode for which showCustomPwdDialog goes ahead; also the start value of
	 * ota_int.
	 */
	private static final int MINISUPPORTOTACODE = 54;

	/**
	 * Message.what values telling handleMessage whether to call onEvent or onInputPwdFinished.
	 */
	private static final int CALLBACK_NORMAL = 0;
	private static final int CALLBACK_PWD = 1;

	@Override
	public void showCustomPwdDialog(PwdDlgConfig config) throws Exception {
		Log.d(tag, "showCustomPwdDialog:" + config);
		// A missing or blank ro.ota.versionCode ends in the exception in the else branch, before
		// any config check.
		String otaVersion = WeiposImpl.getAndroidOsSystemProperties("ro.ota.versionCode");
		if (otaVersion != null && otaVersion.trim().length() > 0) {
			int ota_int = MINISUPPORTOTACODE;
			try {
				// The value is trimmed and then parsed. "53" throws as unsupported, " 60 " gives
				// 60 and goes on, and a non-numeric value throws NumberFormatException, which the
				// catch rethrows unchanged.
				ota_int = Integer.parseInt(otaVersion.trim());
				if (ota_int < MINISUPPORTOTACODE) {
					throw new RuntimeException("This function is not supported!");
				}
			} catch (Exception e) {
				throw e;
			}
			this.checkSelf();
			// If the service is still missing after checkSelf, the method returns silently without
			// checking config.
			if (mIPedService != null) {
				if (config == null) {
					throw new RuntimeException("config is null!");
				}
				// A null pkgName is filled in on the caller's own config object.
				if (config.pkgName == null) {
					config.pkgName = parent.getPkgName();
				}
				if (config.allBtnIds == null) {
					throw new RuntimeException("allBtnIds is null!");
				}
				// Every id in allBtnIds must be non-zero, as must the cancel and OK ids below; the
				// first zero found throws.
				for (int i : config.allBtnIds) {
					if (i == 0) {
						throw new RuntimeException("allBtnIds is invaild!");
					}
				}
				if (config.titleCancel == null || config.titleOk == null) {
					throw new RuntimeException("titleCancel is null or titleOk is null!");
				}
				if (config.btnCancelId == 0 || config.btnOkId == 0) {
					throw new RuntimeException("btnCancelId or btnOkId is invaild!");
				}
				try {
					// As in showTPPwdDialog, a failure posts EVENT_SHOWPWDDIALOG.
					mIPedService.showCustomTPPwdDialog(config);
				} catch (RemoteException e) {
					e.printStackTrace();
					sendNormalEventMsg(EVENT_SHOWPWDDIALOG, RETCODE_ERR_OTHER);
				}
			}
		} else {
			throw new RuntimeException("can not get ota version!");
		}
	}

	/**
	 * Messages are dropped while no app callback is set. Returning false lets the Handler's own
	 * handleMessage run as well, which for a plain Handler does nothing.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (mEventCallback != null) {
			switch (msg.what) {
			case CALLBACK_NORMAL:
				mEventCallback.onEvent(msg.arg1, msg.arg2);
				break;
			case CALLBACK_PWD:
				mEventCallback.onInputPwdFinished((byte[]) msg.obj);
				break;
			}
		}
		return false;
	}

	/**
	 * 检查底层服务，主要考虑微pos服务被卸载的因素。
	 * 检查之后重新创建子服务
	 */
	private void checkSelf() {
		// Keeps the current reference when its binder is alive and answers a ping; otherwise
		// clears it and calls init again. Nothing is rebuilt while the parent's service check
		// fails, and a sub-service that is still missing is only logged.
		if(!parent.checkWeiposService())
			return;
		if (mIPedService != null) {
			IBinder binder = mIPedService.asBinder();
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		}
		mIPedService = null;
		init();
		if (mIPedService == null) {
			parent.logCanNotFoundSubService(getClass().getName());//提示错误
		}
	}


	/**
	 * Binder stub registered with the service. Its methods run on a binder thread and only post
	 * messages, so app callbacks never run on that thread.
	 */
	class PedEventCallback extends IEventCallback.Stub {

		@Override
		public void onEvent(int event, int retCode) throws RemoteException {
			sendNormalEventMsg(event, retCode);
		}

		@Override
		public void onInputPwdFinished(byte[] pinblk) throws RemoteException {
			//通知输入密码完成
			sendPwdEventMsg(pinblk);
		}

	}

	/**
	 * 通过消息方式发送普通事件
	 * 
	 * @param event
	 *            事件码
	 * @param retCode
	 *            返回码
	 */
	void sendNormalEventMsg(int event, int retCode) {
		// No Handler exists if init never found the service, and the event is then dropped.
		// Example: a failing erase sends what 0, arg1 0 and arg2 -1, giving onEvent(0, -1).
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = CALLBACK_NORMAL;
			msg.arg1 = event;
			msg.arg2 = retCode;
			mHandler.sendMessage(msg);

		}
	}

	/**
	 * 通过消息方式传递用户的输入密码
	 * 
	 * @param pinblk
	 *            密码块
	 */
	private void sendPwdEventMsg(byte[] pinblk) {
		// The PIN block travels as msg.obj and is cast back to byte[] in handleMessage.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = CALLBACK_PWD;
			msg.obj = pinblk;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 密码键盘事件回调接口服务对象
	 */
	private PedEventCallback mPedEventCallback = new PedEventCallback();
	

	
	/**
	 * PED事件回调接口引用对象
	 */
	private EventCallback mEventCallback;

	@Override
	public void setEventCallback(EventCallback callback) {
		// Stored before checkSelf so that an init triggered there already registers the binder
		// callback. The block below then registers it, or unregisters it when the callback is
		// null.
		mEventCallback = callback;
		this.checkSelf();

		if (mIPedService != null) {
			try {
				if (callback != null) {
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
	public byte[] getMac(byte keyIdx, byte[] dataIn, int mode) {
		Log.d(tag, "getMac");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.getMac(keyIdx, dataIn, mode);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(EVENT_GETMAC, RETCODE_ERR_OTHER);
			}
		}
		return null;
	}

	@Override
	public byte[] calcDES(byte keyIdx, byte[] dataIn, int mode) {
		Log.d(tag, "calcDES");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.calcDES(keyIdx, dataIn, mode);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(EVENT_CALCDES, RETCODE_ERR_OTHER);
			}
		}
		return null;
	}
	
	@Override
	public byte[] getRandom(int len){
		Log.d(tag, "getRandom");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.getRandom(len);
			} catch (RemoteException e) {
				e.printStackTrace();
				sendNormalEventMsg(EVENT_GETMAC, RETCODE_ERR_OTHER);
			}
		}
		return null;
	}

	@Override
	public boolean setBytesValue(String key, byte[] value) {
		Log.d(tag, "setBytesValue");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				return mIPedService.setBytesValue(key, value);
			} catch (RemoteException e) {
				// The key-value methods only log a remote failure and return false or null; they
				// post no event.
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public byte[] getBytesValue(String key) {
		Log.d(tag, "getBytesValue");
		this.checkSelf();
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
		this.checkSelf();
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
		this.checkSelf();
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
		this.checkSelf();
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
	public void setPwdDialogText(int viewId, CharSequence value) {
		Log.d(tag, "setPwdDialogText");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				mIPedService.setPwdDialogText(viewId, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setSupportbypass(byte supportbypass) {
		Log.d(tag, "setSupportbypass");
		this.checkSelf();
		if (mIPedService != null) {
			try {
				mIPedService.setSupportbypass(supportbypass);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
