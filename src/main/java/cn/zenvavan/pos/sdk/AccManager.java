/*
 * Declares the account-business facade: encrypted, unencrypted and session-key-free communication
 * calls that report through CommInvokeCallback, cancellation by package name, session key update
 * and check, and device activation. Each asynchronous operation has its own callback interface,
 * which receives the service's response as a ParamMap.
 */
package cn.zenvavan.pos.sdk;

import cn.shellinfo.wall.remote.ParamMap;

public interface AccManager extends Initializer {
	/**
	 * 通讯加密
	 **/
	void commInvoke(ParamMap param, CommInvokeCallback callback, String pkgName,ParamMap sendParams);
	
	/**
	 * 通讯不加密
	 **/
	void commNoEncryptInvoke(ParamMap param, CommInvokeCallback callback,
			String pkgName);

	void cancelCommInvoke(String pkgName);
	
	public interface CommInvokeCallback{
		public void onSuccess(ParamMap response);
		public void onError(int errCode, String err);
	}

	/**
	 * 不验证SESSION_KEY
	 **/
	void noSessionKeyInvoke(ParamMap param, CommInvokeCallback callback,
			String pkgName);
	
	/**更新sessionKey**/
	void updateSessionKey(UpdateSessionKeyCallback callback);
	public interface UpdateSessionKeyCallback{
		public void onResult(ParamMap response);
	}
	
	/**是否存在SESSION_KEY**/
	boolean hadSessionKey();
	
	/**激活设备**/
	void activeDevice(ActiveDeviceCallback callback);
	public interface ActiveDeviceCallback{
		public void onSuccess(ParamMap response);
		public void onError(int errCode, String err);
	}
}
