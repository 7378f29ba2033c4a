/*
 * Runs TongLian through PcTestPos over a local socket to AcquirerServer. setUp registers one
 * terminal and one card, points the config's Server entry at the server's port and signs in, so
 * every test starts with working keys. tearDown closes the server.
 */
package cn.zenvavan.pay.UnionPay.channel;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.test.PcTestPos;
import cn.zenvavan.stub.acquirer.AcquirerServer;

/** TongLian on the plain JVM: PcTestPos against the acquirer stand-in */
public class TongLianTest {
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AcquirerServer server;
	private PcTestPos pos;
	private TongLian tongLian;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port, which getPort reads back. The card has PIN
		// 123456 and a balance of 8800.
		server = new AcquirerServer(0, "TongLian").terminal("20003002", "000000000000000", "-", TMK)
				.card("6227594325183289", "123456", 8800).start();
		pos = new PcTestPos(new PosConfig("Channel=TongLian\nTerminalNo=20003002\nMerchantNo=000000000000000\nMainKey=" + TMK
				+ "\nServer=127.0.0.1:" + server.getPort() + "\nWorkDir=" + tmp.getRoot()));
		tongLian = new TongLian(pos);
		// Sign-in has to succeed here because the balance requests rely on the keys it installs.
		assertEquals("00", tongLian.doQianDao("010").respCode.code);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/** the PIN stays clear in PcTestPos.encrypt for TongLian; the channel encrypts it with the PIK */
	private TradingItem balance(String pin) {
		Card c = new Card();
		c.pin = pin;
		c.magneticCardData2 = "6227594325183289=17031010000001800000";
		return tongLian.doChaXunYuE(pos.encrypt(c));
	}

	@Test
	public void signInBalanceAndSignOut() {
		TradingItem r = balance("123456");
		assertEquals("00", r.respCode.code);
		// The last twelve digits carry the 8800 balance registered in setUp.
		assertEquals("1002156C000000008800", r.result.get("AdditionalAmounts"));
		assertEquals("00", tongLian.doQianTui("100").respCode.code);
	}

	@Test
	public void wrongPinAndMacAfterSignOutAreDeclined() {
		// A wrong PIN gets 55 while the session still works. After sign-out, the same request with
		// the right PIN gets A0.
		assertEquals("55", balance("111111").respCode.code);
		tongLian.doQianTui("100");
		assertEquals("A0", balance("123456").respCode.code);
	}
}
