// Stand-in for the device's other services: sonar "service_sonar", camera "service_photograph", tab UI "service_tab_ui", network address "service_networkAddress", SDK lock "service_sdk_lock", dock screen "service_picture" and Bluetooth cash box "service_bluebox".
package cn.zenvavan.stub;

import android.os.Binder;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.zenvavan.pos.sdk.BlueBoxManager;
import cn.zenvavan.pos.sdk.DockPictureManager;
import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.Sonar;
import cn.zenvavan.service.bluetoothbox.IBluetoothBox;
import cn.zenvavan.service.bluetoothbox.IInitConnectCallback;
import cn.zenvavan.service.dockpicture.IDockPictureService;
import cn.zenvavan.service.networkAddress.INetworkAddressService;
import cn.zenvavan.service.networkAddress.INetworkCallback;
import cn.zenvavan.service.photo.IPhotograph;
import cn.zenvavan.service.photo.IPhotographCallback;
import cn.zenvavan.service.sdk.ILockService;
import cn.zenvavan.service.sonar.ISonarCallback;
import cn.zenvavan.service.sonar.ISonarService;
import cn.zenvavan.service.tabui.ITabUIService;

public final class Others {
	private Others() {
	}

	/** Sonar: plays what is sent and passes on what the microphone hears, as the run type allows. */
	public static class SonarService extends ISonarService.Stub {
		/** Sounds played, in order. */
		public final List<byte[]> played = new ArrayList<byte[]>();
		/** Sonar.RUNTYPE_* given to init; -1 before init and after release. */
		public int runType = -1;
		public boolean paused;
		private ISonarCallback callback;

		/** The microphone hears a sound (what this or another device sent). */
		public synchronized void hear(byte[] sound) throws RemoteException {
			if (callback != null && !paused && (runType == Sonar.RUNTYPE_BOTH || runType == Sonar.RUNTYPE_RECORD))
				callback.onReceive(sound);
		}

		@Override
		public void setSonarCallback(ISonarCallback callback) {
			this.callback = callback;
		}

		@Override
		public synchronized void send(byte[] data) {
			if (!paused && (runType == Sonar.RUNTYPE_BOTH || runType == Sonar.RUNTYPE_TRACK))
				played.add(data);
		}

		@Override
		public synchronized void init(int runtype) {
			runType = runtype;
			paused = false;
		}

		@Override
		public void pause() {
			paused = true;
		}

		@Override
		public void resume() {
			paused = false;
		}

		@Override
		public void release() {
			runType = -1;
		}
	}

	/** Camera and gallery: a picture is taken of the scene or picked from the gallery and saved to a file. Cropping is not modelled. */
	public static class CameraService extends IPhotograph.Stub {
		/** What the lens sees now, as image data; null when it sees nothing. */
		public byte[] scene;
		/** Pictures in the gallery, oldest first; a picture taken is added. */
		public final List<byte[]> gallery = new ArrayList<byte[]>();
		private IPhotographCallback callback;

		@Override
		public void setCallback(IPhotographCallback callback) {
			this.callback = callback;
		}

		@Override
		public synchronized void takePicture(boolean isCrop) throws RemoteException {
			if (scene == null) {
				callback.onResult(Photograph.RESULT_ERR, "nothing to take");
				return;
			}
			gallery.add(scene);
			save(scene);
		}

		/** The user picks the newest picture; with an empty gallery the pick is cancelled. */
		@Override
		public synchronized void pickImage(boolean isCrop) throws RemoteException {
			if (gallery.isEmpty())
				callback.onResult(Photograph.RESULT_CANCEL, null);
			else
				save(gallery.get(gallery.size() - 1));
		}

		private void save(byte[] image) throws RemoteException {
			try {
				File file = File.createTempFile("photo", ".jpg");
				Files.write(file.toPath(), image);
				callback.onResult(Photograph.RESULT_OK, file.getPath());
			} catch (IOException e) {
				callback.onResult(Photograph.RESULT_ERR, e.getMessage());
			}
		}
	}

	/** Apps the user put on the tab, in order. */
	public static class TabUIService extends ITabUIService.Stub {
		public final List<String> apps = new ArrayList<String>();
		/** The service's process died: its binder no longer answers. */
		public volatile boolean dead;

		@Override
		public synchronized List<String> getAppCustomSet() {
			return new ArrayList<String>(apps);
		}

		@Override
		public synchronized boolean setAppCustomSet(String pkgName) {
			return pkgName != null && !apps.contains(pkgName) && apps.add(pkgName);
		}

		@Override
		public synchronized boolean removeAppCustomSet(String pkgName) {
			return apps.remove(pkgName);
		}

		/**
		 * Returns false once dead is set, whereas android.os.Binder's isBinderAlive always returns
		 * true for a local binder, since the caller's own process is alive.
		 */
		@Override
		public boolean isBinderAlive() {
			return !dead;
		}

		/**
		 * Returns false once dead is set, whereas android.os.Binder's pingBinder always returns
		 * true for a local object.
		 */
		@Override
		public boolean pingBinder() {
			return !dead;
		}
	}

	/** Server addresses, fetched (init) while the device is online; and the ACC (accessory power) line. */
	public static class NetworkAddressService extends INetworkAddressService.Stub {
		public boolean online = true;
		public boolean acc;
		/** Whether the addresses have been fetched. */
		public boolean fetched;

		@Override
		public synchronized void getNetworkAddress(INetworkCallback callback) throws RemoteException {
			if (fetched) callback.onSuccess(); else callback.onFailed();
		}

		@Override
		public synchronized void initNetworkAddress(INetworkCallback callback) throws RemoteException {
			fetched = online;
			getNetworkAddress(callback);
		}

		@Override
		public boolean getAccStatus() {
			return acc;
		}
	}

	/** The SDK lock: held by one app (calling uid) at a time; others wait for it up to their timeout. */
	public static class LockService extends ILockService.Stub {
		/** Uid of the app holding the lock, -1 when free. */
		public int holder = -1;

		@Override
		public synchronized void reqLock(long timeout) {
			int uid = Binder.getCallingUid();
			long end = System.currentTimeMillis() + timeout;
			try {
				for (long left = timeout; holder != -1 && holder != uid && left > 0; left = end - System.currentTimeMillis())
					wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (holder == -1) holder = uid;
		}

		@Override
		public synchronized void releaseLock() {
			if (holder == Binder.getCallingUid()) {
				holder = -1;
				notifyAll();
			}
		}
	}

	/** The dock's e-ink screen: shows a PNG, JPEG or BMP file up to maxSize bytes. */
	public static class DockPictureService extends IDockPictureService.Stub {
		public int maxSize = 64 * 1024;
		/** Whether the dock is attached. */
		public boolean attached = true;
		/** The picture on the screen. */
		public byte[] shown;

		@Override
		public synchronized int sendPicture(String imgPath) {
			File file = imgPath == null ? null : new File(imgPath);
			if (file == null || !file.isFile()) return DockPictureManager.IMG_PATH_INVALID;
			if (file.length() > maxSize) return DockPictureManager.IMG_SIZE_LARGE;
			byte[] img;
			try {
				img = Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				return DockPictureManager.IMG_UNKNOWN_ERROR;
			}
			boolean png = img.length > 1 && (img[0] & 0xff) == 0x89 && img[1] == 'P';
			boolean jpeg = img.length > 1 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
			boolean bmp = img.length > 1 && img[0] == 'B' && img[1] == 'M';
			if (!png && !jpeg && !bmp) return DockPictureManager.IMG_FORMAT_INVALID;
			if (!attached) return DockPictureManager.IMG_CONNECT_FAIL;
			shown = img;
			return DockPictureManager.IMG_SUCCESS;
		}
	}

	/** Bluetooth cash box: open turns Bluetooth on and connects to the box in range, which then shows the values sent. */
	public static class BlueBoxService extends IBluetoothBox.Stub {
		/** SN of the box in range; null when none. */
		public String boxSn;
		public boolean bluetoothOn;
		/** Values the box showed, in order. */
		public final List<String> shown = new ArrayList<String>();
		private String connected;
		private IInitConnectCallback callback;

		@Override
		public synchronized int open() throws RemoteException {
			bluetoothOn = true;
			connected = boxSn;
			int status = connected == null ? BlueBoxManager.BLUETOOTH_DISCONNECT : 0;
			if (callback != null) callback.onInitResult(status, connected);
			return status;
		}

		@Override
		public synchronized int sendValue(String value) {
			if (!bluetoothOn) return BlueBoxManager.BLUETOOTH_CLOSE;
			if (connected == null) return BlueBoxManager.BLUETOOTH_DISCONNECT;
			shown.add(value);
			return 0;
		}

		@Override
		public synchronized String getSn() {
			return connected == null ? "" : connected;
		}

		@Override
		public void setOnInitListener(IInitConnectCallback callback) {
			this.callback = callback;
		}
	}
}
