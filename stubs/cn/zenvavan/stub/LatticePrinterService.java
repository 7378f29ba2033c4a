// Stand-in for the device's printers, the lattice (dot-matrix) one ("service_lattice_print") and the thermal one ("service_print"): collects what is printed; submitPrint (lattice) or a cut or black label (thermal) puts the pending text on the paper.
package cn.zenvavan.stub;

import android.os.RemoteException;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.service.print.IPrintEventCallback;
import cn.zenvavan.service.print.IPrintService;

public class LatticePrinterService extends IPrintService.Stub {
	/** Font heights in dots by size (SMALL, MEDIUM, LARGE, EXTRALARGE); a CJK glyph is as wide as high, others half. */
	private static final int[] HEIGHTS = {16, 24, 32, 48};
	/** Dots in a line of paper. */
	private static final int WIDTH = 384;
	/** The thermal printer has a cutter and black-label paper; the lattice printer has neither. */
	private final boolean thermal;
	/** Text printed since the paper last came out. */
	public final StringBuilder pending = new StringBuilder();
	/** What came out of the printer, one entry per submitPrint, cut or label (and the self-test page). */
	public final List<String> paper = new ArrayList<String>();
	/** Bytes sent raw with writeData. */
	public final ByteArrayOutputStream raw = new ByteArrayOutputStream();
	/** Status bytes the printer sends back, one per DLE EOT 4 (paper sensor) request in the raw data. */
	private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
	public double lineSpacing = 1.0;
	/** What queryPrinterState answers and checkPrinterState reports (an IPrint.EVENT_*). */
	public int state = IPrint.EVENT_OK;
	/** The service's process died: its binder no longer answers. */
	public volatile boolean dead;
	private IPrintEventCallback callback;
	private long lastKeyPress = Long.MIN_VALUE / 2;

	public LatticePrinterService() {
		this(false);
	}

	public LatticePrinterService(boolean thermal) {
		this.thermal = thermal;
	}

	@Override
	public void setEventCallback(IPrintEventCallback callback) {
		this.callback = callback;
	}

	/** align 0 left, 1 centre, 2 right: each line is moved in by spaces of its font. */
	@Override
	public synchronized void printText(String content, int family, int size, int style, int align) {
		String[] lines = content.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				pending.append('\n');
			for (int room = (WIDTH - width(lines[i], size)) * align / 2; room >= HEIGHTS[size] / 2; room -= HEIGHTS[size] / 2)
				pending.append(' ');
			pending.append(lines[i]);
		}
	}

	@Override
	public synchronized void submitPrint() {
		paper.add(pending.toString());
		pending.setLength(0);
	}

	@Override
	public void setLineSpacing(double spacing) {
		lineSpacing = spacing;
	}

	private static int width(String line, int size) {
		int w = 0;
		for (char c : line.toCharArray())
			w += c < 0x80 ? HEIGHTS[size] / 2 : HEIGHTS[size];
		return w;
	}

	/** {widest line, lines x font height x line spacing} in dots. */
	@Override
	public int[] getTextFontSize(String content, int family, int size, int style) {
		int w = 0;
		String[] lines = content.split("\n", -1);
		for (String line : lines)
			w = Math.max(w, width(line, size));
		return new int[] {w, lines.length * (int) Math.round(HEIGHTS[size] * lineSpacing)};
	}

	/** Two presses 4 to 6 s apart print the self-test page. */
	@Override
	public synchronized void checkKeyPress() {
		long now = SystemClock.uptimeMillis(), gap = now - lastKeyPress;
		lastKeyPress = now;
		if (gap < 4000 || gap > 6000)
			return;
		paper.add("SELF TEST\n" + (thermal ? "thermal" : "lattice") + " printer\nline spacing " + lineSpacing + "\nstate " + state + "\n");
		lastKeyPress = Long.MIN_VALUE / 2;
	}

	@Override
	public synchronized void writeData(byte[] datas, int len) {
		raw.write(datas, 0, len);
		for (int i = 0; i + 2 < len; i++)
			if (datas[i] == 0x10 && datas[i + 1] == 0x04 && datas[i + 2] == 4)
				answers.write(state == IPrint.EVENT_NO_PAPER ? 0x72 : 0x12);
	}

	@Override
	public synchronized int readData(byte[] buf, int len) {
		byte[] a = answers.toByteArray();
		int n = Math.min(len, a.length);
		System.arraycopy(a, 0, buf, 0, n);
		answers.reset();
		answers.write(a, n, a.length - n);
		return n;
	}

	/** On the thermal printer the paper runs to the next black label: what is printed so far is one label. */
	@Override
	public void goBlackLabel() {
		cutting();
	}

	@Override
	public synchronized void startNewLine() {
		pending.append('\n');
	}

	@Override
	public synchronized void printQrCode(String content, int qrSize, int align) {
		pending.append("[QR ").append(content).append("]\n");
	}

	@Override
	public synchronized void printBarCode(String content, int align, int width, int height) {
		pending.append("[BARCODE ").append(content).append("]\n");
	}

	@Override
	public synchronized void printImage(byte[] image, int align) {
		pending.append("[IMAGE ").append(image.length).append(" bytes]\n");
	}

	/** The thermal printer cuts off what it has printed; no cutter on a lattice printer. */
	@Override
	public void cutting() {
		if (thermal)
			submitPrint();
	}

	@Override
	public synchronized void feed(int line) {
		for (int i = 0; i < line; i++)
			pending.append('\n');
	}

	@Override
	public int queryPrinterState() {
		return state;
	}

	@Override
	public void checkPrinterState(String ip) throws RemoteException {
		if (callback != null)
			callback.onEvent(state, null);
	}

	/** What its two arguments set on the device is not known: ignored. */
	@Override
	public void setLineSpacingExt(float id, float speed) {
	}

	/**
	 * A local android.os.Binder always answers true here; this stub answers false once dead is
	 * set, while printing and reading still work.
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
