package cn.zenvavan.pos.sdk;

import android.os.RemoteException;

import cn.zenvavan.service.bluetoothbox.IInitConnectCallback;

/**
 * 
 * @category Bluetooth box connection
 * Call the open method first to open Bluetooth and connect the device. After a successful connection, call the sendValue method to send data.
 *
 */

public interface BlueBoxManager {
	public int open();

	public int sendValue(String value);

	public abstract String getSn();

	/**
	 * Negative status codes. Fields declared in an interface are implicitly static and final, so
	 * these are constants.
	 */
	public int BLUETOOTH_CLOSE = -1;
	public int BLUETOOTH_DISCONNECT = -2;
	public int BLUETOOTH_SEND_FAIL = -3;

	public void setOnInitListener(InitConnectCallback initConnectCallback);

	/**
	 * The default onInitResult does nothing. Subclass it and override onInitResult to receive the
	 * result.
	 */
	public class InitConnectCallback extends IInitConnectCallback.Stub {
		public InitConnectCallback() {
		}

		public void onInitResult(int result, String singerName)
				throws RemoteException {

		}
	}
}
