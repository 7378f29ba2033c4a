// Stand-in for the device's lattice (dot-matrix) printer ("service_lattice_print"): collects what is printed; submitPrint puts the pending text on the paper.
package cn.zenvavan.stub;

import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.service.print.IPrintEventCallback;
import cn.zenvavan.service.print.IPrintService;

public class LatticePrinterService extends IPrintService.Stub {
	/** Font heights in dots by size (SMALL, MEDIUM, LARGE, EXTRALARGE); a CJK glyph is as wide as high, others half. */
	private static final int[] HEIGHTS = {16, 24, 32, 48};
	/** Text sent since the last submitPrint. */
	public final StringBuilder pending = new StringBuilder();
	/** What came out of the printer, one entry per submitPrint. */
	public final List<String> paper = new ArrayList<String>();
	/** Bytes sent raw with writeData. */
	public final ByteArrayOutputStream raw = new ByteArrayOutputStream();
	public double lineSpacing = 1.0;
	/** What queryPrinterState answers and checkPrinterState reports (an IPrint.EVENT_*). */
	public int state = IPrint.EVENT_OK;
	private IPrintEventCallback callback;

	@Override
	public void setEventCallback(IPrintEventCallback callback) {
		this.callback = callback;
	}

	@Override
	public synchronized void printText(String content, int family, int size, int style, int align) {
		pending.append(content);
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

	@Override
	public int[] getTextFontSize(String content, int family, int size, int style) {
		int h = HEIGHTS[size], w = 0;
		for (char c : content.toCharArray())
			w += c < 0x80 ? h / 2 : h;
		return new int[] {w, h};
	}

	/** The self-test page (two calls 4 to 6 s apart) is not modelled. */
	@Override
	public void checkKeyPress() {
	}

	@Override
	public synchronized void writeData(byte[] datas, int len) {
		raw.write(datas, 0, len);
	}

	/** A lattice printer sends nothing back. */
	@Override
	public int readData(byte[] buf, int len) {
		return 0;
	}

	/** No black-label paper on a lattice printer. */
	@Override
	public void goBlackLabel() {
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

	/** No cutter on a lattice printer. */
	@Override
	public void cutting() {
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
}
