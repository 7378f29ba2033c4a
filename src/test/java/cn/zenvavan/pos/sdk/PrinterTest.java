/*
 * Exercises the SDK's thermal Printer and its LatticePrinter against stub device services, then
 * reads back what the stubs recorded. Each stub keeps a list of paper entries and a buffer of raw
 * bytes. Every test gets a fresh DeviceService, opens both printers through DeviceHost.connect in
 * connect, and ends with DeviceHost.release. The thermal and dotMatrix helpers fetch the stub that
 * stands behind each printer by its service name. Tests that check listeners or timed key presses
 * drive the main looper, because the SDK posts those events there.
 */
package cn.zenvavan.pos.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenvavan.pos.sdk.IPrint.Gravity;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LatticePrinterService;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	/**
	 * JUnit builds a new test instance for every test method, so each test starts with its own
	 * stub device and empty paper.
	 */
	private final DeviceService device = new DeviceService();
	private Weipos weipos;
	private Printer printer;
	private LatticePrinter lattice;

	@Before
	public void connect() {
		weipos = DeviceHost.connect(device);
		printer = weipos.openPrinter();
		lattice = weipos.openLatticePrinter();
	}

	@After
	public void release() {
		DeviceHost.release();
	}

	private LatticePrinterService thermal() {
		// The thermal printer is also backed by a LatticePrinterService stub, registered under the
		// name "service_print".
		return (LatticePrinterService) device.getService("service_print");
	}

	private LatticePrinterService dotMatrix() {
		return (LatticePrinterService) device.getService("service_lattice_print");
	}

	/**
	 * Family and style stay fixed at SONG and BOLD, so tests vary only the size and the alignment.
	 */
	private void text(String s, Printer.FontSize size, Gravity align) {
		printer.printText(s, Printer.FontFamily.SONG, size, Printer.FontStyle.BOLD, align);
	}

	/**
	 * Builds the padding that is expected before aligned text.
	 */
	private static String spaces(int n) {
		char[] cs = new char[n];
		Arrays.fill(cs, ' ');
		return new String(cs);
	}

	@Test
	public void printTextIsAlignedInItsFontSize() {
		text("合计", Printer.FontSize.EXTRALARGE, Gravity.RIGHT);
		printer.startNewLine();
		text("12", Printer.FontSize.SMALL, Gravity.CENTER);
		// cutting releases everything printed since the last cut as a single paper entry.
		// startNewLine shows up in it as "\n".
		printer.cutting();
		// 384 dots a line: 合计 is 96 wide, 288 dots are 12 spaces of 24; 12 is 16 wide, 184 dots are 23 spaces of 8
		assertEquals(Arrays.asList(spaces(12) + "合计\n" + spaces(23) + "12"), thermal().paper);
	}

	@Test
	public void codesImageAndFeedComeOffAtTheCut() {
		printer.printQrCode("https://pay.example/1", 200, Gravity.CENTER);
		printer.printBarCode("6901234567892", 1, 2, 80);
		printer.printImage(new byte[10], Gravity.LEFT);
		printer.feed(2);
		// Nothing reaches paper before the cut. In the expected entry each item ends with a
		// newline, and feed(2) adds the last two.
		assertTrue(thermal().paper.isEmpty());
		printer.cutting();
		assertEquals(Arrays.asList("[QR https://pay.example/1]\n[BARCODE 6901234567892]\n[IMAGE 10 bytes]\n\n\n"), thermal().paper);
	}

	@Test
	public void goBlackLabelEndsTheLabel() {
		text("A1", Printer.FontSize.MEDIUM, Gravity.LEFT);
		// goBlackLabel ends the entry the same way cutting does, so each label becomes its own
		// paper entry.
		printer.goBlackLabel();
		text("A2", Printer.FontSize.MEDIUM, Gravity.LEFT);
		printer.goBlackLabel();
		assertEquals(Arrays.asList("A1", "A2"), thermal().paper);
	}

	@Test
	public void theListenerHearsThePrinterState() {
		final List<Integer> events = new ArrayList<Integer>();
		printer.setOnEventListener(new IPrint.OnEventListener() {
			public void onEvent(int what, String error) {
				events.add(what);
			}
		});
		thermal().state = IPrint.EVENT_NO_PAPER;
		// The listener call is posted to the main looper, so nothing is heard until the looper is
		// idled. queryPrinterState returns the same code directly.
		printer.checkPrinterState(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(IPrint.EVENT_NO_PAPER), events);
		assertEquals(IPrint.EVENT_NO_PAPER, printer.queryPrinterState());
	}

	@Test
	public void rawDataIsAnsweredWithThePaperStatus() {
		byte[] data = {0x1b, 0x40, 0x10, 0x04, 4};
		printer.writeData(data, data.length);
		byte[] buf = new byte[4];
		// readData returns the number of bytes it filled, here one status byte.
		assertEquals(1, printer.readData(buf, buf.length));
		assertEquals(0x12, buf[0]);
		assertArrayEquals(data, thermal().raw.toByteArray());
		// The status reply is used up by the first read, so a second read returns 0.
		assertEquals(0, printer.readData(buf, buf.length));
	}

	@Test
	public void latticeTextComesOutOnSubmitPrint() {
		lattice.printText("收银小票\n", LatticePrinter.FontFamily.SONG, LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL);
		// Lattice text is buffered until submitPrint.
		assertTrue(dotMatrix().paper.isEmpty());
		lattice.submitPrint();
		assertEquals(Arrays.asList("收银小票\n"), dotMatrix().paper);
	}

	@Test
	public void textSizeFollowsTheLineSpacing() {
		lattice.setLineSpacing(1.5);
		// two CJK glyphs of 24 and two digits of 12 dots; two lines of 24 x 1.5
		assertArrayEquals(new int[] {72, 72}, lattice.getTextFontSize("合计12\nA", LatticePrinter.FontFamily.SONG,
				LatticePrinter.FontSize.MEDIUM, LatticePrinter.FontStyle.NORMAL));
	}

	@Test
	public void latticeRawDataReachesThePrinter() {
		lattice.writeData(new byte[] {0x1b, 0x40, 0x0a}, 2);
		// Only the first length bytes (2) are sent, so the trailing 0x0a never reaches the
		// printer.
		assertArrayEquals(new byte[] {0x1b, 0x40}, dotMatrix().raw.toByteArray());
	}

	@Test
	public void twoKeyPressesFiveSecondsApartPrintTheSelfTest() {
		lattice.checkKeyPress();
		// The second key press comes five seconds after the first. The self-test page shows the
		// default line spacing of 1.0 and the stub's state value.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		lattice.checkKeyPress();
		assertEquals(Arrays.asList("SELF TEST\nlattice printer\nline spacing 1.0\nstate 3\n"), dotMatrix().paper);
	}
}
