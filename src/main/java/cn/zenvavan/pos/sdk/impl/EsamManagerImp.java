/*
 * Provides the ESAM module service through AbstractBaseImp's lookup and health check: the binder
 * is wrapped as IEsamService, initExt connects with the parent's package name right after binding,
 * and destory disconnects with it. Each remote call is gated by canInvoke and returns null, false
 * or 0 when the service cannot be reached or throws RemoteException. The SN bytes and the SN code
 * string are cached after the first successful read; saveDeviceSNCode and setSnCode update the
 * code cache, and clearAllFile empties both.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.EsamManager;
import cn.zenvavan.service.sam.IEsamService;

final class EsamManagerImp extends AbstractBaseImp implements EsamManager {

	/**
	 * Cache of the device SN code; null means it has not been read yet or was cleared.
	 */
	private String snCode;
	private byte[] sn;
	static final String SERVICE_NAME = "service_esam";
	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}
	private IEsamService mIEsamService;
	@Override
	void setService(IBinder obj) {
		// Reset first so that setService(null) from the base health check clears the interface.
		mIEsamService = null;
		if(obj!=null){
			mIEsamService = IEsamService.Stub.asInterface(obj);
		}

	}
	@Override
	IInterface getService() {
		return mIEsamService;
	}
	@Override
	void initExt() {
		try {
			// initExt runs after every successful lookup, so a rebind after the service died
			// connects again.
			mIEsamService.connect(getParent().getPkgName());
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	@Override
	public byte[] getSN() {
		// A null result from the service leaves the cache empty, so the next call asks again.
		if(sn == null && canInvoke()){
			try {
				sn = mIEsamService.getSN();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return sn;
	}
	@Override
	public byte[] dataDecrypt(byte[] data) {
		if(canInvoke()){
			try {
				return mIEsamService.dataDecrypt(data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	@Override
	public String getDeviceSNCode() {
		if(snCode == null && canInvoke()){
			try {
				snCode = mIEsamService.getDeviceSNCode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return snCode;
	}
	@Override
	public boolean saveDeviceSNCode(String snCode) {
		if(canInvoke()){
			try {
				boolean tag = mIEsamService.saveDeviceSNCode(snCode);
				if(tag){
					this.snCode = snCode;
				}else{
					// A failed save clears the cache, so the next getDeviceSNCode reads the value
					// back from the service.
					this.snCode = null;
				}
				return tag;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public boolean saveUid(byte[] uid) {
		if(canInvoke()){
			try {
				return mIEsamService.saveUid(uid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void clearAllFile() {
		if(canInvoke()){
			try {
				mIEsamService.clearAllFile();
				// The caches are cleared only after the remote call returns normally; on
				// RemoteException they keep their old values.
				snCode = null;
				sn = null;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public byte[] getReqWebServerParam() {
		if(canInvoke()){
			try {
				return mIEsamService.getReqWebServerParam();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	 public void saveSNAndWebServerPublicKey(byte[] Data) {
		if(canInvoke()){
			try {
				mIEsamService.saveSNAndWebServerPublicKey(Data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public byte[] getWebServerPublicKey() {
		if(canInvoke()){
			try {
				return mIEsamService.getWebServerPublicKey();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	@Override
	public boolean isEnable() {
		if(canInvoke()){
			try {
				return mIEsamService.isEnable();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public boolean isInit() {
		if(canInvoke()){
			try {
				return mIEsamService.isInit();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	@Override
	public void destory() {
		if(canInvoke()){
			try {
				mIEsamService.disconnect(getParent().getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Cleared even when the disconnect was skipped or failed; a later canInvoke then finds
		// null and looks the service up and connects again.
		mIEsamService = null;
	}
	@Override
	public int getStoreType() {
		if(canInvoke()){
			try {
				return mIEsamService.getStoreType();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// 0 is returned when the service is unreachable or the call fails.
		return 0;
	}
	@Override
	public void setSnCode(String snCode) {
		// Updates only the local cache; nothing is sent to the service, unlike saveDeviceSNCode.
		this.snCode = snCode;
	}

}
