/*
 * Tests Body, the ISO 8583 message body: reading it from bytes, writing it back and reading or
 * setting fields. Field definitions come either from HuaShi_test in compressed form or from a
 * Field.makeItems spec. Every test parses and then writes, and requires identical bytes, which
 * proves that lengths, padding and encodings hold in both directions.
 */
package cn.zenvavan.pay.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayInputStream;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.test_ch.HuaShi_test;
import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.HEX;

import java.util.Arrays;

import org.junit.Test;

public class BodyTest {
	/** pay/Util.macTest: 华势 0210 应答(不含64域) */
	private static final String HUASHI_0210 = "0210603800C022C0881116622759432518328931000000012417212507200006376227594325183289D170310100000018000000303637373737373737303535353535353535353535353535353135361610000000000000000801000002";
	/** pay/Util.main: 易通 0200 查余额(不含64域), MAC 8F53AB54 */
	private static final String YITONG_0200 = "0200202004C020C0981131000000015402100006376227594325183289D1703101000000180000003031303031373934383730343531303037383030303236313536C411E6435383EB852600000000000000001301000001000500";

	/** 经 HuaShi_test 的域定义(压缩格式)解析 TPDU+报文头+报文体 */
	private static Body parse(String hex) throws PayException {
		// The constant prefix is the TPDU and message header. printData parses the whole frame
		// with HuaShi_test's field definitions and returns the body.
		return new HuaShi_test(null).printData(HEX.hexToBytes("6000000000613100310000" + hex));
	}

	private static String write(Body b) throws PayException {
		// toByteArray writes into the stream rather than returning bytes, so the result is taken
		// from the stream afterwards.
		PayOutputStream out = new PayOutputStream();
		b.toByteArray(out);
		return HEX.bytesToHex(out.toByteArray());
	}

	@Test
	public void huaShiReplyParsesAndWritesBackByteForByte() throws Exception {
		// The sample lacks field 64, so eight bytes are appended to fill it.
		String msg = HUASHI_0210 + "0102030405060708";
		Body b = parse(msg);
		assertEquals(msg, write(b));
		assertEquals("6227594325183289", b.get(2));
		assertEquals("000124", b.get(11));
		// In the parsed track 2 text the separator appears as D.
		assertEquals("6227594325183289D17031010000001800000", b.get(35));
		assertEquals("06", b.get(39));
		assertEquals("77777770", b.get(41));
		assertEquals("555555555555555", b.get(42));
		assertEquals("01000002", b.get(60));
	}

	@Test
	public void yiTongRequestParsesAndItsMacIsTheKnownOne() throws Exception {
		// The MAC comes back as eight ASCII characters, not raw bytes. The bytes of those
		// characters are what goes into field 64, and what is read back from it.
		byte[] mac = Util.yiTongMac(HEX.hexToBytes(YITONG_0200), HEX.hexToBytes("40F813C137DC89F7321676516B529BEC"));
		assertEquals("8F53AB54", new String(mac, "UTF8"));
		String msg = YITONG_0200 + HEX.bytesToHex(mac);
		Body b = parse(msg);
		assertEquals(msg, write(b));
		assertEquals("021", b.get(22));
		assertEquals("C411E6435383EB85", b.get(52));
		// Field 60 has an odd number of digits (13), and the write still reproduces the original
		// bytes.
		assertEquals("0100000100050", b.get(60));
		assertEquals("8F53AB54", new String(b.getFieldData(64), "UTF8"));
	}

	@Test
	public void fixedFieldsArePaddedAndTooLongIsRefused() throws Exception {
		Body b = parse(HUASHI_0210 + "0102030405060708");
		// A numeric fixed field gets zeros on the left up to its twelve digits. Alphanumeric field
		// 41 gets spaces on the right up to eight characters.
		b.setField(4, "100");
		assertEquals("000000000100", b.get(4));
		b.setField(41, "123");
		assertEquals("123     ", b.get(41));
		// Setting null clears the field, and get then returns null.
		b.setField(39, null);
		assertEquals(null, b.get(39));
		try {
			// Seven digits exceed field 3's six and are refused rather than cut.
			b.setField(3, "1234567");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	/** pay/Util.tongLianMacTest: 通联 0200 (非压缩, 不含64域) */
	@Test
	public void tongLianSampleIsAsciiWithHexForBinaryFields() throws Exception {
		// Each spec entry reads number:name,format and ends with a semicolon. false selects the
		// non-compressed form, in which numeric fields are ASCII digits and B64 fields are hex
		// text.
		Field[] items = Field.makeItems("3:交易处理码,N6;11:流水号,N6;12:时间,N6;13:日期,N4;18:域18,N4;20:域20,LLVAR-ANS11;"
				+ "22:服务点输入方式码,N3;36:3磁道数据,LLLVAR-N104;49:交易货币代码,AN3;52:个人标识码数据,B64;64:MAC,B64;", false);
		String hex = "303230302038540010009001333030303030303030333734313132313531303732333138303031314B3230303033303032363430323130343832304445464137463541303446343343383745303946323835353137343834423538354441453233433538364545443531353644313141393636334433444137364143"
				+ HEX.bytesToHex(Util.string2bytes("0102030405060708"));
		Body b = new Body(items);
		b.read(new PayInputStream(HEX.hexToBytes(hex)));
		assertEquals(hex, write(b));
		assertEquals("K2000300264", b.get(20));
		assertEquals("20DEFA7F5A04F43C87E09F285517484B585DAE23C586EED5", b.get(36));
		assertEquals("D11A9663D3DA76AC", b.get(52));
		assertEquals("0102030405060708", b.get(64));
		try {
			// A message cut to 40 bytes cannot supply all the fields its bitmap declares, so read
			// throws PayException.
			b.read(new PayInputStream(Arrays.copyOf(HEX.hexToBytes(hex), 40)));
			fail();
		} catch (PayException e) {
		}
	}
}
