/*
 * Sends log calls at five levels to a remote log service, and exports zipped log files. The base
 * class drives binding through getServiceName and setService and decides through canInvoke whether
 * a call may proceed; this class only keeps the proxy. Export work goes through a second interface
 * that the log service hands out from queryInterface under a fixed key.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Logger;
import cn.zenvavan.service.logs.ILogService;
import cn.zenvavan.service.logs.ILogWalker;

import java.util.List;

public class LoggerImp extends AbstractBaseImp implements Logger {
	final static String SERVICE_NAME = "service_logs";
	private ILogService mILogService;
	
	@Override
	void initExt() {
	}

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	/**
	 * Clears the proxy first, so a null binder leaves no stale proxy behind.
	 */
	@Override
	void setService(IBinder obj) {
		mILogService = null;
		if (obj != null) {
			mILogService = ILogService.Stub.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return mILogService;
	}

	@Override
	public void destory() {
		mILogService = null;
	}

	@Override
	public void v(String tag, String message) {
		if (canInvoke()) {
			try {
				mILogService.v(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void d(String tag, String message) {
		if (canInvoke()) {
			try {
				mILogService.d(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void i(String tag, String message) {
		if (canInvoke()) {
			try {
				mILogService.i(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void w(String tag, String message) {
		if (canInvoke()) {
			try {
				mILogService.w(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void e(String tag, String message) {
		if (canInvoke()) {
			try {
				mILogService.e(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 提供日志导出功能接口
	 */
	private final static String ExportName = "{DFBA0CDE-B7D6-49E6-BCF1-3336AF115E24}";

	/**
	 * Returns null when the call may not proceed, when the service gives no exporter, or when the
	 * remote call fails, so callers must expect null as well as a list.
	 */
	@Override
	public List<String> queryZipLogFileNames() {
		if (canInvoke()) {
			try {
				IBinder exporterBinder = mILogService.queryInterface(ExportName);
				if (exporterBinder == null)
					return null;
				ILogWalker exporter = ILogWalker.Stub.asInterface(exporterBinder);
				if (exporter == null)
					return null;
				return exporter.queryZipLogFileNames();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Does nothing, silently, in the same cases where queryZipLogFileNames returns null; the
	 * exporter is looked up again on each call.
	 */
	@Override
	public void zipLogFileAndDelOrg(String fileName) {
		if (canInvoke()) {
			try {
				IBinder exporterBinder = mILogService.queryInterface(ExportName);
				if (exporterBinder == null)
					return;
				ILogWalker exporter = ILogWalker.Stub.asInterface(exporterBinder);
				if (exporter == null)
					return;
				exporter.zipLogFileAndDelOrg(fileName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
