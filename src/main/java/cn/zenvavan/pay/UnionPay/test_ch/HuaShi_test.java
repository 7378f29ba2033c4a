/*
 * Builds and parses ISO 8583 messages for one test channel. Each make method fills a Body laid out
 * by the shared field table, writes the TPDU from config and then HEAD, serializes the body after
 * them, and returns the bytes. Terminal, merchant, batch and trace values come from the
 * Config_test given to the constructor. Transaction messages put a zero placeholder in field 64
 * first, and makeMac then overwrites the last 8 bytes in place. decode undoes the same framing and
 * checks that MAC. Reversal and void rebuild their fields from a map keyed by field number.
 */
package cn.zenvavan.pay.UnionPay.test_ch;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayInputStream;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.iso8583.Body;
import cn.zenvavan.pay.iso8583.Field;

import java.util.Arrays;
import java.util.HashMap;

public class HuaShi_test implements IChannel_test {
	/**
	 * Each entry is number:label,type. One table drives both writing and reading, so changing a
	 * field's type or length here changes every message this class builds and parses.
	 */
	private static final String FORMAT = "2:主账号,LLVAR-N19;3:交易处理码,N6;4:交易金额,N12;"
			+ "11:受卡方系统跟踪号,N6;12:受卡方所在地时间,N6;13:受卡方所在地日期,N4;14:卡有效期,N4;"
			+ "15:清算日期,N4;20:自定义(授权码),LLVAR-ANS40;22:服务点输入方式码,N3;23:卡序列号,N3;"
			+ "25:服务点条件码,N2;26:服务点PIN获取码,N2;32:受理机构标识码,LLVAR-N11;"
			+ "35:2磁道数据,LLVAR-N37;36:3磁道数据,LLLVAR-N104;37:检索参考号,AN12;"
			+ "38:授权标识应答码,AN6;39:应答码,AN2;41:受卡机终端标识码,ANS8;"
			+ "42:受卡方标识码,ANS15;43:商户名称 ,ANS40;44:附加响应数据,LLVAR-AN40;"
			+ "47:交易类型参数,LLLVAR-ANS512;48:附加数据－私有,LLLVAR-N322;49:交易货币代码,AN3;"
			+ "52:个人标识码数据,B64;53:安全控制信息,N16;54:余额,LLLVAR-AN20;55:IC卡数据域,LLLVAR-AN255;"
			+ "58:PBOC电子钱包标准的交易信息,LLLVAR-ANS100;60:自定义域,LLLVAR-N17;61:原始信息域,LLLVAR-N29;"
			+ "62:自定义域,LLLVAR-ANS512;63:自定义域,LLLVAR-ANS163;64:自定义域,B64;";
	public static final boolean IsCompressed = true;
	/**
	 * Built once from FORMAT and shared by every Body this class creates.
	 */
	protected static final Field[] fitems = Field.makeItems(FORMAT, true);
	private Config_test conf;

	public HuaShi_test(Config_test conf) {
		this.conf = conf;
	}

	@Override
	public Config_test getConfig() {
		return conf;
	}

	@Override
	/**
	 * 签到 [0800]
	 */
	public byte[] makeQianDao() throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0800");
		b.setField(11, conf.getNumber());
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		// Field 60 is "00", then the batch number, then "003"; sign-off uses "002" in the same
		// spot.
		b.setField(60, "00" + conf.getBatchNo() + "003");
		b.setField(63, conf.getUserID());
		// Sign-on carries no field 64, so no MAC is computed.
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		b.toByteArray(baos);
		return baos.toByteArray();
	}

	/**
	 * pos is the stream offset where the body starts. The MAC input runs from pos up to, but not
	 * including, the final 8 bytes, and the result replaces those 8 bytes. For example, with pos
	 * 11 and size 100, bytes 11 to 91 are MACed and written at offset 92. If conf.mac throws, the
	 * placeholder bytes stay and the stack trace is printed.
	 */
	protected void makeMac(PayOutputStream baos, int pos) {
		byte[] bmac = baos.toByteArray(pos, baos.size() - pos - 8);
		try {
			byte[] mac = conf.mac(bmac);
			baos.set(baos.size() - 8, mac);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Written right after the TPDU in every outgoing message; decode reads it back as 12 BCD
	 * digits.
	 */
	protected static final String HEAD = "613100310000";

	@Override
	/**
	 * 查询余额 [0200]
	 */
	public byte[] makeChaXunYuE(Card card) throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0200");
		if (card.id != null) {
			b.setField(2, card.id);
		}
		b.setField(3, "310000");
		b.setField(11, conf.getNumber());
		String type = "";
		// Field 22 is two digits for how the card was read, plus one digit for whether a PIN is
		// present. IC data wins over track 2, and "01" is used when neither is present. For
		// example, a magnetic card with a PIN gives "02" + "1" = "021".
		if (card.icCardData != null) {
			type = "05";
		} else if (card.magneticCardData2 != null) {
			type = "02";
		} else
			type = "01";
		if (card.pin != null) {
			type += "1";
		} else
			type += "2";

		b.setField(22, type);
		if (card.cardSerialNumber != null)
			b.setField(23, card.cardSerialNumber);
		b.setField(25, "00");
		if (card.magneticCardData2 != null) {
			b.setField(35, card.magneticCardData2);
		}
		if (card.pin != null) {
			b.setField(26, "06");
		}
		if (card.magneticCardData3 != null) {
			b.setField(36, card.magneticCardData3);
		}
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		b.setField(49, "156");
		if (card.pin != null) {
			b.setField(52, card.pin);
		}
		b.setField(53, "1610000000000000");
		if (card.icCardData != null) {
			b.setField(55, card.icCardData);
		}
		b.setField(60, "01" + conf.getBatchNo());
		// The zero placeholder puts field 64 in the bitmap and reserves its 8 trailing bytes for
		// makeMac.
		b.setField(64, "0000000000000000");
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		// Marks where the body begins, so the MAC leaves out the TPDU and header.
		int pos = baos.size();
		b.toByteArray(baos);
		makeMac(baos, pos);
		return baos.toByteArray();
	}

	@Override
	/**
	 * 消费 [0200]
	 */
	public byte[] makeXiaoFei(Card card, String amount,
			HashMap<Integer, String> map) throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0200");
		if (card.id != null) {
			b.setField(2, card.id);
		}
		b.setField(3, "000000");
		b.setField(4, amount);
		b.setField(11, conf.getNumber());
		String type = "";
		// Same entry-mode rule as the balance query: IC, else track 2, else "01", then 1 or 2 for
		// PIN presence.
		if (card.icCardData != null) {
			type = "05";
		} else if (card.magneticCardData2 != null) {
			type = "02";
		} else
			type = "01";
		if (card.pin != null) {
			type += "1";
		} else
			type += "2";

		b.setField(22, type);
		if (card.cardSerialNumber != null)
			b.setField(23, card.cardSerialNumber);
		b.setField(25, "00");
		if (card.magneticCardData2 != null) {
			b.setField(35, card.magneticCardData2);
		}
		if (card.pin != null) {
			b.setField(26, "06");
		}
		if (card.magneticCardData3 != null) {
			b.setField(36, card.magneticCardData3);
		}
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		b.setField(49, "156");
		if (card.pin != null) {
			b.setField(52, card.pin);
		}
		b.setField(53, "2610000000000000");
		if (card.icCardData != null) {
			b.setField(55, card.icCardData);
		}
		b.setField(60, "01" + conf.getBatchNo());
		// Runs after every request field is set and before field 64 is added. Reversal and void
		// later read their fields from a map keyed by these field numbers.
		b.getFields(map);
		b.setField(64, "0000000000000000");
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		int pos = baos.size();
		b.toByteArray(baos);
		makeMac(baos, pos);
		return baos.toByteArray();
	}

	@Override
	/**
	 * 消费冲正 [0400]
	 */
	public byte[] makeXiaoFeiChongZheng(HashMap<Integer, String> map)
			throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		// Only fields 39 and 64 are fixed here; every other field, trace number 11 included, comes
		// from map. The map must therefore hold the original sale's values, and a missing key
		// yields null from map.get.
		b.setType("0400");
		b.setField(2, map.get(2));
		b.setField(3, map.get(3));
		b.setField(4, map.get(4));
		b.setField(11, map.get(11));
		b.setField(14, map.get(14));
		b.setField(22, map.get(22));
		b.setField(23, map.get(23));
		b.setField(25, map.get(25));
		b.setField(38, map.get(38));
		b.setField(39, "98");
		b.setField(41, map.get(41));
		b.setField(42, map.get(42));
		b.setField(49, map.get(49));
		b.setField(55, map.get(55));
		b.setField(60, map.get(60));
		b.setField(62, map.get(62));
		b.setField(64, "0000000000000000");
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		int pos = baos.size();
		b.toByteArray(baos);
		makeMac(baos, pos);
		return baos.toByteArray();
	}

	@Override
	/**
	 * 解析并打印报文
	 */
	public Body printData(byte[] bt) throws PayException {
		// Parses with the same framing as decode but returns only the Body and does no MAC check.
		Body b = new Body(fitems);
		PayInputStream ins = new PayInputStream(bt);
		String tpdu = ins.readBCD_c(10);
		System.out.println(tpdu);
		String head = ins.readBCD_c(12);
		System.out.println(head);
		b.read(ins);
		System.out.println(b);
		return b;
	}

	@Override
	/**
	 * 签退 [0820]
	 */
	public byte[] makeQianTui() throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0820");
		b.setField(11, conf.getNumber());
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		b.setField(60, "00" + conf.getBatchNo() + "002");
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		b.toByteArray(baos);
		return baos.toByteArray();
	}

	@Override
	public byte[] makeParamDownload() throws PayException {

		return null;
	}

	@Override
	public Msg decode(byte[] bs) throws PayException {
		Body b = new Body(fitems);
		PayInputStream ins = new PayInputStream(bs);
		String tpdu = ins.readBCD_c(10);
		System.out.println(tpdu);
		String head = ins.readBCD_c(12);
		System.out.println(head);
		b.read(ins);
		System.out.println(b);
		Msg r = new Msg();
		r.tpdu = tpdu;
		r.head = head;
		r.body = b;
		// MAC covers everything after the 5-byte TPDU and 6-byte header, minus the trailing 8-byte MAC
		byte[] ts = Arrays.copyOfRange(bs, 11, bs.length - 8);
		// Any exception from conf.mac is ignored, so decode still returns the parsed message
		// whether or not the MAC could be checked.
		byte[] tmac = Arrays.copyOfRange(bs, bs.length - 8, bs.length);
		byte[] mac;
		try {
			mac = conf.mac(ts);
			System.out.println(Arrays.equals(tmac, mac) ? "MAC_OK" : "MAC_ERR");
		} catch (Exception e) {
		}

		return r;
	}

	@Override
	public byte[] getWorkKey(Msg msg) {
		// Returns the raw data of field 62 from a parsed response.
		return msg.body.getFieldData(62);
	}

	@Override
	/**
	 * 消费撤销 [0200]
	 */
	public byte[] makeXiaoFeiCheXiao(HashMap<Integer, String> map)
			throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0200");
		b.setField(2, map.get(2));
		b.setField(3, "200000");
		b.setField(4, map.get(4));
		// Unlike the reversal, the void takes a fresh trace number from conf; the original one
		// goes into field 61 instead.
		b.setField(11, conf.getNumber());
		b.setField(14, map.get(14));
		b.setField(22, map.get(22));
		b.setField(23, map.get(23));
		b.setField(25, "00");
		b.setField(26, map.get(26));
		b.setField(35, map.get(35));
		b.setField(36, map.get(36));
		b.setField(37, map.get(37));
		b.setField(38, map.get(38));
		b.setField(41, map.get(41));
		b.setField(42, map.get(42));
		b.setField(44, map.get(44));
		b.setField(49, map.get(49));
		b.setField(52, map.get(52));
		b.setField(53, map.get(53));
		b.setField(55, map.get(55));
		b.setField(60, map.get(60));
		// Field 61 joins characters 2 to 7 of the original field 60 with the original field 11.
		// For example, 60 = "01000123" and 11 = "000045" give "000123000045". Field 60 in the map
		// must be present and at least 8 characters long.
		String s = map.get(60);
		s = s.substring(2, 8);
		b.setField(61, s + map.get(11));
		b.setField(64, "0000000000000000");
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		int pos = baos.size();
		b.toByteArray(baos);
		makeMac(baos, pos);

		return baos.toByteArray();
	}
	
	
	/**
	 * Sends terminal and merchant fields as all zeros, with the caller's code in field 20 and
	 * device number in field 63. No field 64 is added, so no MAC is computed, as with sign-on and
	 * sign-off.
	 */
	public byte[] makeTMKDownload(String authorizationCode,String devNo) throws PayException {
		Body b = new Body(fitems);
		PayOutputStream baos = new PayOutputStream();
		b.setType("0800");
		b.setField(20, authorizationCode);
		b.setField(25,"01");
		b.setField(41, "00000000");
		b.setField(42, "000000000000000");
		b.setField(60, "99000000630");
		b.setField(63, devNo);
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		b.toByteArray(baos);
		return baos.toByteArray();
	}

	

	public TradingItem doQianDao(String userID) {
		return null;
	}

	public TradingItem doXiaoFei(String userID) {
		return null;
	}

	public TradingItem doXiaoFeiChongZheng() {
		return null;
	}

	public TradingItem doQianTui() {
		return null;
	}

	public TradingItem doXiaoFeiCheXiao() {
		return null;
	}

	/**
	 * Index 0 is an empty string, so the entries line up from index 1.
	 */
	private static final String[] OperationTypes = new String[] { "",
			"查询",// 1
			"预授权/冲正", "预授权撤销/冲正", "预授权完成（请求）/冲正", "预授权完成撤销/冲正",
			"消费/冲正", "消费撤销/冲正", "退货", "离线结算", "结算调整",
			"预授权完成（通知）", "基于 PBOC 借/贷记标准 IC 卡脚本处理结果通知", // C
			"电子现金脱机消费", "基于 PBOC 电子钱包的圈存类交易/冲正", "分期付款消费/冲正",
			"分期付款消费撤销/冲正", "积分消费/冲正", "积分消费撤销/冲正",
			"基于 PBOC 借贷记的圈存类交易/冲正", "预约消费/冲正", "预约消费撤销/冲正", "订购消费/冲正",
			"订购消费撤销/冲正", "磁条卡现金（账户）充值类交易" };
}
