// Stand-in for the device's code scanner ("service_scan"): reads the code held in front of it while a scan runs, and its decoding engine reads codes from the app's camera frames (the frame's bytes carry the code text, ended by a 0 byte).
package cn.zenvavan.stub;

import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.service.scan.IScanCallback;
import cn.zenvavan.service.scan.IScanService;
import cn.zenvavan.service.scan.ScanRuleBean;

public class ScannerService extends IScanService.Stub {
	private int heldType;
	private String held;
	/** The running scan: its type (0 for any), the prefix rules it keeps to (none: every code) and where it reports. */
	private int scanType;
	private ScanRuleBean[] rules;
	private IScanCallback scanCallback;
	private boolean engine;
	private IScanCallback engineCallback;
	/** The service's process died: its binder no longer answers. */
	public volatile boolean dead;

	/** A code of the given type (Scanner.TYPE_QR, TYPE_BAR) is held in front of the scanner; null takes it away. */
	public synchronized void hold(int type, String code) throws RemoteException {
		heldType = type;
		held = code;
		read();
	}

	/** A running scan reads the held code when it is of its type and keeps to one of its rules (prefix at index start). */
	private void read() throws RemoteException {
		if (scanCallback == null || held == null || scanType != 0 && scanType != heldType)
			return;
		boolean kept = rules == null;
		for (int i = 0; !kept && i < rules.length; i++)
			kept = held.startsWith(rules[i].prefix, rules[i].start);
		if (kept)
			end(Scanner.RESULT_OK, held);
	}

	private void end(int result, String code) throws RemoteException {
		IScanCallback cb = scanCallback;
		scanCallback = null;
		if (cb != null)
			cb.onResult(result, code);
	}

	@Override
	public synchronized void scan(int type, IScanCallback callback) throws RemoteException {
		scanFilter(type, null, callback);
	}

	@Override
	public synchronized void scanFilter(int type, ScanRuleBean[] condition, IScanCallback callback) throws RemoteException {
		scanType = type;
		rules = condition;
		scanCallback = callback;
		read();
	}

	@Override
	public synchronized boolean initScanpEngine() {
		return engine = true;
	}

	@Override
	public synchronized void doDecode(byte[] data, int width, int height) throws RemoteException {
		int n = 0;
		while (n < data.length && data[n] != 0)
			n++;
		if (engine && engineCallback != null)
			engineCallback.onResult(n > 0 ? Scanner.RESULT_OK : Scanner.RESULT_FAIL, n > 0 ? new String(data, 0, n, StandardCharsets.UTF_8) : null);
	}

	@Override
	public synchronized void stopScan() throws RemoteException {
		end(Scanner.RESULT_CANCEL, null);
	}

	@Override
	public synchronized void destoryEngine() {
		engine = false;
	}

	@Override
	public synchronized void setOnResultListener(IScanCallback callback) {
		engineCallback = callback;
	}

	@Override
	public synchronized void scanAll(IScanCallback callback) throws RemoteException {
		scanFilter(0, null, callback);
	}

	@Override
	public synchronized void stopScanAll() throws RemoteException {
		stopScan();
	}

	/**
	 * Returns false once dead is set, whereas android.os.Binder's isBinderAlive always returns
	 * true for a local binder.
	 */
	@Override
	public boolean isBinderAlive() {
		return !dead;
	}

	/**
	 * Returns false once dead is set, whereas android.os.Binder's pingBinder always returns true
	 * for a local object.
	 */
	@Override
	public boolean pingBinder() {
		return !dead;
	}
}
