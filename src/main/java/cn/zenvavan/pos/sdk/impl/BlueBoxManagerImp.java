/*
 * Wraps the Bluetooth box remote service, found under SERVICE_NAME through the parent WeiposImpl's
 * main service. The constructor looks it up only when the parent service is available. Each public
 * method first calls checkSelf, which rebinds when the stored interface is null or its binder is
 * dead, and then forwards the call. When the interface stays null or the call throws
 * RemoteException, int methods return -3, getSn returns an empty string and setOnInitListener does
 * nothing.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.BlueBoxManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.bluetoothbox.IBluetoothBox;

/**
 * 蓝牙小盒管理类
 */
public class BlueBoxManagerImp implements BlueBoxManager {
	public static final String TAG = "BlueBoxManagerImp";
	static final String SERVICE_NAME = "service_bluebox";
	private IBluetoothBox mIBoxService;
	private WeiposImpl parent = (WeiposImpl)WeiposImpl.as();
	
	protected BlueBoxManagerImp() throws DeviceStatusException{
		Log.i(TAG, "create BlueBoxManagerImp");
		if(parent.checkWeiposService()){
			init();
		}
	}

	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		IBinder binder = null;
		try {
			binder = mIWeiposService.getService(SERVICE_NAME);
			if(binder!=null){
				mIBoxService = IBluetoothBox.Stub.asInterface(binder);
			}else{
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！", BlueBoxManager.class.getSimpleName()));
				} else {
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", BlueBoxManager.class.getSimpleName()));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}
	/**
	 *检查服务是否正常运行中,如果服务死掉，则重新创建 
	 */
	private void checkSelf() {
		// Returning early leaves mIBoxService unchanged, so callers go on with whatever interface
		// was last stored, possibly null.
		if(!parent.checkWeiposService()){//检查是否有服务
			return;
		}
		if (mIBoxService!=null) {
			IBinder binder = mIBoxService.asBinder();
			// Both checks must pass: isBinderAlive reports local knowledge of the remote process,
			// pingBinder makes a round trip.
			if (binder.isBinderAlive() && binder.pingBinder()) {
				return;
			}
		} 
		// Cleared before the lookup so that a failed init leaves null, which every caller tests
		// before use.
		mIBoxService = null;// 让其回收
		init();
		if (mIBoxService==null) {
			parent.logCanNotFoundSubService(getClass().getName());
		}
	}
	
	@Override
	public int open() {
		checkSelf();
		if (mIBoxService != null) {
			try {
				int ret = mIBoxService.open();
				Log.d(TAG, "open:"+ret);
				return ret;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// -3 covers both an unbound service and a RemoteException; the two cases give the same
		// result.
		return -3;
	}

	@Override
	public int sendValue(String value) {
		checkSelf();
		if (mIBoxService != null) {
			try {
				int ret = mIBoxService.sendValue(value);
				Log.d(TAG, "sendValue:"+ret);
				return ret;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return -3;
	}

	@Override
	public String getSn() {
		checkSelf();
		if (mIBoxService != null) {
			try {
				String sn = mIBoxService.getSn();
				Log.d(TAG, "getSn:"+sn);
				return sn;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Empty string rather than null when the service is missing or the call fails, so callers
		// need no null check.
		return "";
	}

	@Override
	public void setOnInitListener(InitConnectCallback callback) {
		checkSelf();
		if (mIBoxService != null) {
			try {
				mIBoxService.setOnInitListener(callback);
				Log.d(TAG, "IInitConnectCallback:");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}

}
