/*
 * Builds a pre-authorisation QR string with no reference number and with an order number, checks
 * its layout and that parsing gives the fields back, then checks that parsing prints nothing
 * containing the card number to standard output.
 */
package cn.zenvavan.util.preauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

/** the round trip with a reference number is in pay/UtilTest; here: none, an order number, a 16-digit card */
public class PreAuthUtilsTest {
	@Test
	public void noReferenceNumberAndAnOrderNumber() throws Exception {
		String qr = PreAuthUtils.buildPreAuthQrCode("20160405", "6227594325183289", "2312", "119959", "1100", null, "A0001");
		// the date in ASCII (also the DES key), length 16, one encrypted block, then the rest in the clear
		assertEquals("3230313630343035" + "16", qr.substring(0, 18));
		assertFalse(qr.contains("6227594325183289"));
		// Offset 34 is the 18 header characters plus 16 hex characters for one 8-byte DES block;
		// next come "2312" and "119959" as passed, the amount 1100 zero-padded to 12 digits,
		// twelve F characters where the null argument stands, and the order number.
		assertEquals("2312119959000000001100FFFFFFFFFFFFA0001", qr.substring(34));
		HashMap<String, String> m = PreAuthUtils.parsePreAuthQrCode(qr);
		assertEquals("6227594325183289", m.get(PreAuthUtils.Key_CardNo));
		assertEquals("000000001100", m.get(PreAuthUtils.Key_Amount));
		assertNull(m.get(PreAuthUtils.Key_RefNo));
		assertEquals("A0001", m.get(PreAuthUtils.Key_OrderNo));
		assertEquals("2016年04月05日", PreAuthUtils.parseTradeDate("20160405"));
	}

	@Test
	public void theCardNumberIsNotLogged() throws Exception {
		// System.out is swapped for an autoflushing buffer so whatever the parser prints is
		// captured, and the finally restores it even if building or parsing throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			PreAuthUtils.parsePreAuthQrCode(PreAuthUtils.buildPreAuthQrCode("20160405", "6227594325183289", "2312", "119959", "1100", null, null));
		} finally {
			System.setOut(out);
		}
		// Only the first ten digits are searched for, so a log that hides just the end of the card
		// number still fails; the message shows what was printed.
		assertFalse(log.toString(), log.toString().contains("6227594325"));
	}
}
