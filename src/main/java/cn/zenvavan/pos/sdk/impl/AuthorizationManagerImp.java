/*
 * Forwards AuthorizationManager calls to the binder interface of its device service, with
 * AbstractBaseImp supplying the connection through setService, getService and canInvoke. Each
 * synchronous call runs only when canInvoke allows; it prints any RemoteException and then returns
 * false or null. Authorization results arrive through AuthorizeCallbackImpl on a binder thread and
 * are posted to a main-looper handler. That handler gives arg1 to whatever callback is set when
 * the message is delivered.
 */
package cn.zenvavan.pos.sdk.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.AuthorizationManager;
import cn.zenvavan.service.authorize.IAuthorizeCallback;
import cn.zenvavan.service.authorize.IAuthorizeService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Client of "service_authorize". The licence check is the device service's alone: only its answer
 * reaches AuthorizeCallback, on the main thread. A request that cannot reach the service is
 * answered with AuthorFail.
 */
final class AuthorizationManagerImp extends AbstractBaseImp implements AuthorizationManager, Handler.Callback {
	static final String SERVICE_NAME = "service_authorize";
	private IAuthorizeService mIAuthorizeService;
	private AuthorizeCallback mAuthorizeCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper(), this);

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		// Cleared first, so a null binder leaves the field null rather than keeping the previous
		// proxy.
		mIAuthorizeService = null;
		if (obj != null) {
			mIAuthorizeService = IAuthorizeService.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return mIAuthorizeService;
	}

	@Override
	void initExt() {
	}

	class AuthorizeCallbackImpl extends IAuthorizeCallback.Stub {
		@Override
		public void onResult(int result) throws RemoteException {
			// Only an int crosses threads, carried in arg1.
			mHandler.obtainMessage(0, result, 0).sendToTarget();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A result that arrives with no callback set, or after destory, is dropped.
		if (mAuthorizeCallback != null) {
			mAuthorizeCallback.getAuthorizeResult(msg.arg1);
		}
		// Returning false lets the Handler run its own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}

	@Override
	public void requestAuthorize(String appId, String theHardwareSn, String rsaPublicKey) {
		if (canInvoke()) {
			try {
				mIAuthorizeService.requestAuthorize(appId, theHardwareSn, rsaPublicKey, new AuthorizeCallbackImpl());
				// Returns here so the failure message below is posted only when the call could not
				// be made.
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// The failure goes through the same handler, so callers get it asynchronously on the main
		// thread, just like a real result.
		mHandler.obtainMessage(0, AuthorFail, 0).sendToTarget();
	}

	@Override
	public void setAuthorizeCallback(AuthorizeCallback listener) {
		mAuthorizeCallback = listener;
	}

	@Override
	public void setAuthorizeApplicationList(String providerAppId, Bitmap providerIcon, int isExcludeListMode, List<String> appList) {
		if (canInvoke()) {
			try {
				mIAuthorizeService.setAuthorizeApplicationList(providerAppId, providerIcon, isExcludeListMode, appList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean checkUserInputStaffEnter(String staffId, String carnum) {
		if (canInvoke()) {
			try {
				return mIAuthorizeService.checkUserInputStaffEnter(staffId, carnum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// false also stands for no answer, so a refusal looks the same as an unreachable service.
		return false;
	}

	@Override
	public boolean checkUserInput(String name, String password) {
		if (canInvoke()) {
			try {
				return mIAuthorizeService.checkUserInput(name, password);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean checkStaffEnterStatus() {
		if (canInvoke()) {
			try {
				return mIAuthorizeService.checkStaffEnterStatus();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean startStaffEnter(String staff_id) {
		if (canInvoke()) {
			try {
				return mIAuthorizeService.startStaffEnter(staff_id);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * The service answers a JSON string; null when there is none or it cannot be asked.
	 */
	@Override
	public JSONObject getEnterStaffInfo() {
		if (canInvoke()) {
			try {
				String info = mIAuthorizeService.getEnterStaffInfo();
				// A null answer gives null; malformed JSON is printed and also gives null.
				return info == null ? null : new JSONObject(info);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void destory() {
		// Only the callback is released. Messages still pending are delivered but dropped by
		// handleMessage.
		mAuthorizeCallback = null;
	}
}
