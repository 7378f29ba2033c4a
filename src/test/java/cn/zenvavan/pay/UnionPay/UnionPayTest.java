package cn.zenvavan.pay.UnionPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UnionPayTest {
	@Test
	public void posConfigTrimsValuesAndGivesNullWhenAbsent() {
		PosConfig c = new PosConfig("Channel=HuaShi\n" + "Server = 203.0.113.1:10004 \n\n  TerminalNo=77777770");
		assertEquals("HuaShi", c.getConfig("Channel"));
		assertEquals("203.0.113.1:10004", c.getConfig("Server"));
		assertEquals("77777770", c.getConfig("TerminalNo"));
		assertNull(c.getConfig("MainKey"));
	}

	/** 读卡结果 "55域TLV,其他TLV": 57 → 2磁道, 5A → 主账号, 5F34 → 卡序列号 */
	@Test
	public void icCardDataFillsTrack2PanAndSequenceNumber() {
		Card c = new Card();
		c.setIcCardData("9F2608AA64CBF7901C34C49F270180,"
				+ "57136227594325183289D19082010000099200000F5A0862275943251832895F340101");
		assertEquals("9F2608AA64CBF7901C34C49F270180", c.icCardData);
		assertEquals("6227594325183289D19082010000099200000", c.magneticCardData2);
		assertEquals("6227594325183289", c.pan);
		assertEquals("6227594325183289", c.id);
		assertEquals("001", c.cardSerialNumber);
	}
}
