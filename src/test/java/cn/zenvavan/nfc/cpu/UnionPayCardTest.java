/*
 * Drives the UnionPay card code against a simulated BankCard, reached through a shadowed IsoDep
 * under Robolectric. Each test taps a card and runs a read, issuer authentication, electronic cash
 * purchase or balance query. It then checks the TLV results, the card's state afterwards and the
 * errors raised. Where prints are captured, it also checks that the card number and issuer MAC
 * reach neither stdout nor the card log. Some tests wrap the card in an AAdpuDev that changes one
 * command, to act out a card leaving the field or refusing a step.
 */
package cn.zenvavan.nfc.cpu;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.nfc.tech.IsoDep;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.nfc.TLV;
import cn.zenvavan.stub.card.BankCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BankCard.ShadowCardIsoDep.class)
public class UnionPayCardTest {
	/**
	 * The card number the default BankCard reports, as the assertions on tags 57 and 5A show; the
	 * leak checks search for it.
	 */
	private static final String PAN = "6236682920005588668";
	private final BankCard card = new BankCard();
	/**
	 * Saved at construction so restoreStdout can put it back after capturePrints has redirected
	 * it.
	 */
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** From here on what the job prints goes to printed, and the card log starts empty. */
	private void capturePrints() {
		System.setOut(new PrintStream(printed, true));
		CpuCardLog.getIns().getLog();
	}

	@After
	public void restoreStdout() {
		// Runs after every test, failing ones included, so a redirected System.out never leaks
		// into later tests.
		System.setOut(stdout);
	}

	/** A 10-byte UID reads PBOC first, a shorter one qPBOC first. */
	private IsoDep tap(String uid) throws Exception {
		IsoDep isoDep = card.tap(uid);
		isoDep.connect();
		return isoDep;
	}

	private static HashMap<String, String> tags(String f55ex) {
		HashMap<String, String> m = new HashMap<String, String>();
		// Commas are stripped before parsing, so the result strings passed in may separate their
		// TLVs with commas.
		TLV.anaTag(HEX.hexToBytes(f55ex.replace(",", "")), m);
		return m;
	}

	/** PBOC read gives the card's ARQC over field 55; the issuer's ARPC and script (EC load) end in TC; a stale ARPC is refused. */
	@Test
	public void pbocReadThenIssuerAuthenticationAndScript() throws Exception {
		IsoDep isoDep = tap("0102030405060708090A");
		capturePrints();
		String read = UnionPayCard.readBankCardInfo(isoDep, "100", "11111111", "测试商户");
		HashMap<String, String> m = tags(read);
		assertEquals("80", m.get("9F27"));
		// The amount "100" comes back in 9F02 padded with zeros to twelve digits.
		assertEquals("000000000100", m.get("9F02"));
		assertEquals("6236682920005588668D26022207511020000F", m.get("57"));
		String arqc = m.get("9F26"), atc = m.get("9F36");
		// the issuer recomputes the ARQC from the CDOL1 data in the message
		assertEquals(BankCard.mac(TLV.makePol(TLV.decodeDOL(HEX.hexToBytes(m.get("8C"))), m) + m.get("82") + atc), arqc);

		// The expected ARPC is the simulated card's MAC over the ARQC followed by 3030. The same
		// value is sent again at the end to check that it is refused.
		String arpc = BankCard.mac(arqc + "3030");
		// Two script commands follow the 9F18 item: the first carries a correct MAC over its
		// header, the ATC, the ARQC and its data, and the second carries a wrong one.
		String script = "9F180400000001" + "860F04DA9F790A000000010000"
				+ BankCard.mac("04DA9F790A" + atc + arqc + "000000010000").substring(0, 8)
				+ "860F04DA9F780A00000005000000000000"; // bad MAC
		// 7229 wraps the script in tag 72 with length 0x29 = 41 bytes: the 7-byte 9F18 item plus
		// two 17-byte 86 items.
		String done = UnionPayCard.doARPC(isoDep, read, "9108" + arpc + "7229" + script, "00");
		HashMap<String, String> a = tags(done);
		assertEquals("40", a.get("9F27"));
		assertEquals("7800", a.get("9B"));
		// The second character of EFA2 is left unchecked; only the first digit and the script id
		// from 9F18 are fixed.
		assertTrue(a.get("EFA2"), a.get("EFA2").matches("1.00000001"));
		// neither the card number nor the issuer's MAC is printed or logged
		String log = printed + CpuCardLog.getIns().getLog();
		assertFalse(log.contains(PAN));
		assertFalse(log.contains(arpc));
		AdpuDevIsoDep dev = new AdpuDevIsoDep(isoDep);
		// The balance now equals the data of the script command whose MAC was correct.
		assertEquals("000000010000", UnionPayCard_ec.getBalance(dev));

		// A fresh read makes the card compute a new ARQC, so the old ARPC no longer matches and
		// the card answers 6300.
		read = UnionPayCard.readBankCardInfo(isoDep, "100", "11111111", "测试商户");
		try {
			UnionPayCard.doARPC(isoDep, read, "9108" + arpc, "00");
			fail();
		} catch (CpuCardException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("6300"));
		}
	}

	/** The card leaves the field at the issuer script: the script is reported failed. */
	@Test
	public void scriptNotSentIsReportedFailed() throws Exception {
		final IsoDep isoDep = tap("0102030405060708090A");
		String read = UnionPayCard.readBankCardInfo(isoDep, "100", "11111111", "测试商户");
		final AdpuDevIsoDep card = new AdpuDevIsoDep(isoDep);
		AAdpuDev dev = new AAdpuDev() {
			@Override
			public CpuCard.CmdResult doCmd(byte[] cmd) throws CpuCardException {
				try {
					// Index 1 is the instruction byte, and 0xDA is the one the script commands
					// use, so the card is closed just before the first of them is sent.
					if (cmd[1] == (byte) 0xDA) isoDep.close();
				} catch (IOException e) {
				}
				return card.doCmd(cmd);
			}
		};
		String arpc = BankCard.mac(tags(read).get("9F26") + "3030");
		String script = "9F180400000001" + "860F04DA9F790A00000001000000000000";
		// 7218 gives a length of 0x18 = 24 bytes: the 7-byte 9F18 item plus one 17-byte 86 item.
		String done = UnionPayCard.doARPC(dev, read, "9108" + arpc + "7218" + script, "00");
		assertEquals("1000000001", tags(done).get("EFA2"));
	}

	@Test
	public void qpbocReadGoesOnlineWithTheCardsArqc() throws Exception {
		IsoDep isoDep = tap("01020304");
		capturePrints();
		HashMap<String, String> m = tags(UnionPayCard.readBankCardInfo(isoDep, "100", "11111111", "测试商户"));
		assertFalse(printed.toString().contains(PAN));
		assertEquals("80", m.get("9F27"));
		// 16 hex digits, an 8-byte cryptogram.
		assertEquals(16, m.get("9F26").length());
		assertEquals("6236682920005588668F", m.get("5A"));
		assertEquals("07", m.get("EFA0"));
		// 598 is the balance before any purchase, the same starting value the later tests assume.
		assertEquals("000000000598", UnionPayCard_q.getECAmout(new AdpuDevIsoDep(isoDep)));
	}

	/** The card approves the EC purchase offline (qPBOC GPO) and debits it; the terminal's DA then stops at the issuer certificate that expired 12/26. */
	@Test
	public void ecPurchaseEndsAtTheExpiredIssuerCertificate() throws Exception {
		IsoDep isoDep = tap("01020304");
		try {
			UnionPayCard_ec.xiaofei(isoDep, "100", "11111111", "测试商户");
			fail();
		} catch (PayException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("发卡行证书已经失效"));
		}
		AdpuDevIsoDep dev = new AdpuDevIsoDep(isoDep);
		// 598 less the purchase of 100 leaves 498: the debit stays on the card even though xiaofei
		// threw.
		assertEquals("000000000498", UnionPayCard_ec.getBalance(dev));
		assertEquals("000000000498", UnionPayCard_q_ec.getBalance(dev));
		UnionPayCard_ec.ECLogs logs = UnionPayCard_ec.readLogs(dev, 1);
		// Each log record holds the fields listed in logs.format in order. The record checked here
		// must begin with today's YYMMDD, then a six-digit field of zeros, then the amount 100 as
		// twelve digits.
		assertEquals("9A039F21039F02069F03069F1A025F2A029F4E149C019F3602", logs.format);
		assertEquals(1, logs.logs.length);
		assertTrue(logs.logs[0], logs.logs[0].startsWith(cn.zenvavan.pay.Util.getYYMMDD() + "000000" + "000000000100"));
		// Both EC code paths must read the same records, even with different maximum counts.
		assertArrayEquals(logs.logs, UnionPayCard_q_ec.readLogs(dev, 10).logs);
	}

	/** A card of another issuer that carries this issuer's certificate is refused before the certificate's date is looked at. */
	@Test
	public void issuerCertificateNotNamingTheCardNumberIsRefused() throws Exception {
		IsoDep isoDep = new BankCard("6212345678901234567").tap("01020304");
		isoDep.connect();
		try {
			UnionPayCard_q_ec.xiaofei(new AdpuDevIsoDep(isoDep), "100", "11111111", "测试商户");
			fail();
		} catch (PayException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("发卡行标识与主账号不符"));
		}
	}

	@Test
	public void purchaseOverTheSingleLimitOrTheBalanceIsRefused() throws Exception {
		AdpuDevIsoDep dev = new AdpuDevIsoDep(tap("01020304"));
		try {
			// 30001 is above the single-purchase limit and 599 is above the 598 balance; the last
			// assertion shows that neither attempt changes the balance.
			UnionPayCard_q_ec.xiaofei(dev, "30001", "11111111", "测试商户");
			fail();
		} catch (CpuCardException e) {
			assertEquals("金额超过单笔限额", e.getMessage());
		}
		try {
			UnionPayCard_ec.xiaofei(dev, "599", "11111111", "测试商户");
			fail();
		} catch (CpuCardException e) {
			assertEquals("余额不足,请先圈存", e.getMessage());
		}
		assertEquals("000000000598", UnionPayCard_ec.getBalance(dev));
	}

	/** A card that turns down GET PROCESSING OPTIONS (6985, no data) gives a card error. */
	@Test
	public void processingOptionsTurnedDownGiveACardError() throws Exception {
		final AdpuDevIsoDep card = new AdpuDevIsoDep(tap("01020304"));
		AAdpuDev dev = new AAdpuDev() {
			@Override
			public CpuCard.CmdResult doCmd(byte[] cmd) throws CpuCardException {
				// 0xA8 is the instruction byte of GET PROCESSING OPTIONS; only that command gets
				// 6985 with no data, and every other command reaches the card.
				return cmd[1] == (byte) 0xA8 ? new CpuCard.CmdResult(0x6985, new byte[0]) : card.doCmd(cmd);
			}
		};
		try {
			UnionPayCard_ec.xiaofei(dev, "100", "11111111", "测试商户");
			fail();
		} catch (CpuCardException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("6985"));
		}
		try {
			// The PBOC read is called directly with dev, so the altered device is used rather than
			// a fresh tap.
			UnionPayCard.readBankCardInfo_PBOC(dev, "100", "11111111", "测试商户");
			fail();
		} catch (CpuCardException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("6985"));
		}
	}

	@Test
	public void anAidTheCardLacksIsNotFound() throws Exception {
		try {
			// The last argument names an AID the card does not have, so selecting it ends in the
			// card's 6A82 status.
			UnionPayCard.readBankCardInfo(tap("0102030405060708090A"), "100", "11111111", "测试商户", false, "A000000333010102");
			fail();
		} catch (CpuCardException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("6A82"));
		}
	}
}
