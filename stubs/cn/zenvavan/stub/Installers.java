// Stand-in for the device's installers and firmware: app install "service_install", silent install "service_wposinstall" and the STM32 MCU "service_stm32".
package cn.zenvavan.stub;

import android.os.RemoteException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.zenvavan.pos.sdk.Stm32Manager;
import cn.zenvavan.service.WPOSInstall.IWPOSInstall;
import cn.zenvavan.service.WPOSInstall.IWPOSInstallListen;
import cn.zenvavan.service.installer.IInstallCallback;
import cn.zenvavan.service.installer.IInstallService;
import cn.zenvavan.service.stm32.IEventCallback;
import cn.zenvavan.service.stm32.IStm32Service;

public final class Installers {
	/** Install results, as PackageManager's: succeeded, and failed for a missing file. */
	public static final int SUCCEEDED = 1, FAILED_INVALID_URI = -3;

	private Installers() {
	}

	/** A package file's name without its extension stands for the package it holds. */
	static String packageOf(String path) {
		String name = new File(path).getName();
		return name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	/** Apps: downloaded from the store by biz code, or installed from a package file. */
	public static class InstallService extends IInstallService.Stub {
		/** Biz codes the app store has. */
		public final Set<String> store = new HashSet<String>();
		public final Set<String> downloaded = new HashSet<String>();
		public final Set<String> installed = new HashSet<String>();
		private IInstallCallback callback;

		@Override
		public void setInstallCallback(IInstallCallback callback) {
			this.callback = callback;
		}

		@Override
		public synchronized void downloadPackage(List<String> bizCode) throws RemoteException {
			for (String code : bizCode) {
				boolean ok = store.contains(code);
				if (ok) {
					downloaded.add(code);
					installed.add(code);
				}
				callback.getInstallResult(code, ok ? SUCCEEDED : FAILED_INVALID_URI);
			}
		}

		@Override
		public synchronized void onlydownloadPackage(List<String> bizCode) {
			for (String code : bizCode)
				if (store.contains(code)) downloaded.add(code);
		}

		@Override
		public synchronized void installPackage(String pkgName) throws RemoteException {
			callback.getInstallResult(packageOf(pkgName), installPackageForPath(pkgName) ? SUCCEEDED : FAILED_INVALID_URI);
		}

		@Override
		public synchronized void uninstallPackage(String pkgName) {
			installed.remove(pkgName);
		}

		@Override
		public synchronized boolean installPackageForPath(String path) {
			if (!new File(path).isFile()) return false;
			installed.add(packageOf(path));
			return true;
		}
	}

	/** Silent install: the package of a file, by installer; and the feature (app key) set. */
	public static class WposInstallService extends IWPOSInstall.Stub {
		/** Installed packages and the installer named for each. */
		public final Map<String, String> installed = new HashMap<String, String>();
		public String feature;

		@Override
		public synchronized void toAsyncInstall(String path, String installerPackageName, String ext, IWPOSInstallListen listen) throws RemoteException {
			listen.pre(path, "", ext);
			boolean ok = new File(path).isFile();
			if (ok) installed.put(packageOf(path), installerPackageName);
			listen.result(path, ok ? SUCCEEDED : FAILED_INVALID_URI, ext, "");
		}

		@Override
		public void setFeature(String feature) {
			this.feature = feature;
		}

		@Override
		public String getFeature() {
			return feature;
		}
	}

	/** The MCU: its firmware version, the data it keeps, and upgrade events. */
	public static class Stm32Service extends IStm32Service.Stub {
		public String version = "1.0.0";
		/** Data the MCU keeps (keys and the like), by name. */
		public final Map<String, byte[]> memory = new HashMap<String, byte[]>();
		/** The service's process died: its binder no longer answers. */
		public volatile boolean dead;
		private IEventCallback callback;

		/** New firmware arrives: the same version is MSG_NEWEST; another is written (progress) and runs. */
		public synchronized void upgrade(String to) throws RemoteException {
			if (to.equals(version)) {
				callback.onEventCallback(Stm32Manager.MSG_NEWEST);
				return;
			}
			callback.onEventCallback(Stm32Manager.MSG_PROGRESS_UPDATE);
			version = to;
			callback.onEventCallback(Stm32Manager.MSG_SUCCESS);
		}

		@Override
		public void setEventCallback(IEventCallback callback) {
			this.callback = callback;
		}

		@Override
		public synchronized void clearAll() {
			memory.clear();
		}

		@Override
		public String getVersion() {
			return version;
		}

		/**
		 * A local android.os.Binder always answers true here; this stub answers false once dead is
		 * set, though its other methods keep running as before.
		 */
		@Override
		public boolean isBinderAlive() {
			return !dead;
		}

		/**
		 * pingBinder on a local android.os.Binder also always gives true; here it gives false once
		 * dead is set.
		 */
		@Override
		public boolean pingBinder() {
			return !dead;
		}
	}
}
