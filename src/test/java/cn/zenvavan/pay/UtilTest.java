/*
 * Round-trips a pre-authorization QR code. buildPreAuthQrCode packs positional fields into one
 * string, and parsePreAuthQrCode splits it back into a map keyed by the PreAuthUtils constants.
 */
package cn.zenvavan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.zenvavan.util.preauth.PreAuthUtils;

import java.util.HashMap;

import org.junit.Test;

public class UtilTest {
	/** PreAuthUtils.main 的数据: 生成预授权二维码再解析 */
	@Test
	public void preAuthQrCodeRoundTrip() throws Exception {
		// Each positional argument has to come back under its own key. The null order number gives
		// no value for Key_OrderNo.
		String qr = PreAuthUtils.buildPreAuthQrCode("20160405", "6200000000000000000", "2312", "119959", "320740150624", "000000001100", null);
		HashMap<String, String> m = PreAuthUtils.parsePreAuthQrCode(qr);
		assertEquals("20160405", m.get(PreAuthUtils.Key_TradeDate));
		assertEquals("6200000000000000000", m.get(PreAuthUtils.Key_CardNo));
		assertEquals("2312", m.get(PreAuthUtils.Key_ExpOfDate));
		assertEquals("119959", m.get(PreAuthUtils.Key_AuthCode));
		assertEquals("320740150624", m.get(PreAuthUtils.Key_Amount));
		assertEquals("000000001100", m.get(PreAuthUtils.Key_RefNo));
		assertNull(m.get(PreAuthUtils.Key_OrderNo));
	}
}
