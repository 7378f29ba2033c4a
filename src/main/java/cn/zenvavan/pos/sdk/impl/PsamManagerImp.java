/*
 * Gives the app access to a remote PSAM service, which it looks up by name through the parent's
 * service binder. init connects to the service with the app's package name, destory disconnects,
 * and reset does both in turn. Each call first runs checkSelf, which rebinds, and so reconnects
 * through init, when the binder is missing or dead. On a missing service or failed call, doCommand
 * returns null and the other methods do nothing.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.sam.IPsamService;
import cn.zenvavan.service.sam.SamResult;

final class PsamManagerImp implements PsamManager {

	/**
	 * 远程服务的名字
	 */
	static final String SERVICE_NAME = "service_psam";

	private WeiposImpl parent;
	private IPsamService mIPsamService;

	PsamManagerImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if (parent.checkWeiposService()) {
			init();
		}
	}

	private void init() {
		IWeiposService mIWeiposService = parent.getWeiposService();
		try {
			IBinder b = mIWeiposService.getService(PsamManagerImp.SERVICE_NAME);
			if (b != null) {
				mIPsamService = IPsamService.Stub.asInterface(b);
				// Connecting inside init means every rebind from checkSelf also reconnects this
				// package without any extra step from the caller.
				mIPsamService.connect(parent.getPkgName());
			} else {
				if (WeiposImpl.isZh(parent.getContext())) {
					parent.sendInitErr(String.format("不支持 %s能力！",
							"PsamManager"));

				} else {
					parent.sendInitErr(String.format(
							"Does not support the ability to %1$s !",
							"PsamManager"));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		}
	}

	private void checkSelf() {
		if (!parent.checkWeiposService()) {
			return;
		}
		if (mIPsamService != null && mIPsamService.asBinder().isBinderAlive()
				&& mIPsamService.asBinder().pingBinder()) {
			return;
		}
		mIPsamService = null;
		init();
		if (mIPsamService == null) {
			parent.logCanNotFoundSubService(this.getClass().getName());
		}
	}

	@Override
	public void destory() {
		// If the binder is dead, checkSelf rebinds and init connects again before the disconnect
		// below is sent.
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.disconnect(parent.getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public SamResult doCommand(byte[] cmd) {
		checkSelf();
		SamResult res = null;
		// A null cmd returns null without contacting the service, the same result as an
		// unavailable service or a failed call.
		if (mIPsamService == null || cmd == null)
			return res;
		try {
			res = mIPsamService.doCommand(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public void setBaund(String baund) {
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.setBaund(baund);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSelectSlot(byte slot) {
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.setSelectSlot(slot);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void reset() {
		// destory disconnects first, then checkSelf confirms a live binder before the package
		// reconnects, so the session is started again.
		destory();
		checkSelf();
		if (mIPsamService != null) {
			try {
				mIPsamService.connect(parent.getPkgName());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
