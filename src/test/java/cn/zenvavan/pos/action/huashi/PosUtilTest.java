/*
 * Checks the receipts that PosUtil and PosHuaShiUtil print for HuaShi purchases. DeviceHost
 * connects a DeviceService whose services record their output: printed paper as strings for each
 * printer service, and log lines. The tests read that output back after printing. setUp signs in
 * directly through HuaShi rather than through the task helpers, so every purchase here runs
 * synchronously.
 */
package cn.zenvavan.pos.action.huashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;
import cn.zenvavan.pos.posImpl.WangPos;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.stub.DeviceHost;
import cn.zenvavan.stub.DeviceService;
import cn.zenvavan.stub.LatticePrinterService;
import cn.zenvavan.stub.LogService;
import cn.zenvavan.stub.acquirer.AcquirerServer;

/** receipts of HuaShi purchases: the sales slip on the printer, the failed-reversal slip on the lattice printer */
@RunWith(RobolectricTestRunner.class)
public class PosUtilTest {
	private static final String MAG = "6227594325183289";
	private final DeviceService device = new DeviceService();
	private AcquirerServer server;
	private Weipos weipos;
	private WangPos pos;
	private HuaShi huaShi;

	@Before
	public void setUp() throws Exception {
		server = new AcquirerServer(0).terminal("77777770", "555555555555555", "86420017", "0123456789ABCDEFFEDCBA9876543210")
				.card(MAG, "123456", 100000).start();
		// The returned Weipos opens printers backed by the DeviceService's services.
		// DeviceHost.release in tearDown ends the connection.
		weipos = DeviceHost.connect(device);
		pos = new WangPos(RuntimeEnvironment.getApplication(),
				new PosConfig("Channel=HuaShi\nMerchantName=测试商户\nServer = 127.0.0.1:" + server.getPort()));
		// The operator number appears on the slip as 操作员:01.
		pos.setOperator("01");
		huaShi = new HuaShi(pos);
		// A purchase needs the master key download and sign-in first, and both calls return their
		// TradingItem directly.
		assertTrue(huaShi.doTMKDownload("86420017", null).isOK);
		assertTrue(huaShi.doQianDao("01").isOK);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		DeviceHost.release();
	}

	private Card card() {
		Card c = new Card();
		c.id = MAG;
		c.magneticCardData2 = MAG + "=17031010000001800000";
		c.pin = "123456";
		return pos.encrypt(c);
	}

	@Test
	public void salesSlipInTwoCopies() {
		TradingItem r = huaShi.doXiaoFei(card(), "2500");
		assertTrue(r.isOK);
		Printer printer = weipos.openPrinter();
		PosUtil.print(printer, r, pos);
		printer.cutting();
		List<String> paper = ((LatticePrinterService) device.getService("service_print")).paper;
		// After cutting, the print service holds exactly one paper entry, and it contains both
		// copies.
		assertEquals(1, paper.size());
		String slip = paper.get(0);
		assertTrue(slip, slip.contains("银联POS签购单") && slip.contains("银联POS商户联") && slip.contains("商户名称 测试商户"));
		assertTrue(slip, slip.contains("商户号:555555555555555\n终端号:77777770\n操作员:01\n发卡行:00000000001\n收单行:00000000002"));
		// split with limit −1 keeps trailing empty pieces, so the piece count minus one counts the
		// masked card number. It appears once per copy, twice in all.
		assertEquals(2, slip.split("6227\\*\\*\\*\\*\\*\\*3289", -1).length - 1);
		// The amount 2500 is printed as 25.00, with its last two digits as decimals.
		assertTrue(slip, slip.contains("金额:RMB25.00") && slip.contains("参考号:" + r.result.get("RetrievalReferenceNumber")));
	}

	/** the purchase's reply is lost: the saved request goes on the failed-reversal slip and into the log */
	@Test
	public void failedReversalSlip() throws Exception {
		// The purchase reaches the server but its reply is lost, so r.up holds the request the
		// terminal sent.
		server.dropReplies(1);
		TradingItem r = huaShi.doXiaoFei(card(), "2500");
		assertFalse(r.isOK);
		// decode turns the saved request back into fields for the slip, and the response code is
		// printed as the reason for the failure.
		PosHuaShiUtil.printChongZhengError(huaShi.decode(r.up), 7, r.respCode);
		List<String> paper = ((LatticePrinterService) device.getService("service_lattice_print")).paper;
		assertEquals(1, paper.size());
		String slip = paper.get(0);
		// This slip shows the first six and last four digits of the card number, while the sales
		// slip shows 6227****3289.
		assertTrue(slip, slip.contains("冲正故障单") && slip.contains("卡号:622759******3289\n交易类型:消费\n交易金额:25.00\n"));
		assertTrue(slip, slip.contains("终端号:77777770\n商户号:555555555555555\n失败原因:" + r.respCode));
		// The failure also goes to the log service, where the test looks for the tagged line.
		assertTrue(((LogService) device.getService("service_logs")).log.toString().contains("E/460: chongZheng printChongZhengError-->"));
	}
}
