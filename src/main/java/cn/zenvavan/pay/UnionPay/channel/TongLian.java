/*
 * Runs the TongLian channel on top of the YinLian_test messages. It signs on to receive three
 * 16-byte work keys, signs off and queries balances, sending through IPos and filling TradingItem
 * with HuaShi's reply and fail. pack frames a body behind a 5-byte TPDU and a 7-byte header and
 * fills field 64 with the MAC as hex text. decode reads the same frame back, and exchange checks
 * the reply MAC against that layout.
 */
package cn.zenvavan.pay.UnionPay.channel;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayInputStream;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.test_ch.Config_test;
import cn.zenvavan.pay.UnionPay.test_ch.YinLian_test;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.iso8583.Body;
import cn.zenvavan.util.data.HEX;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 通联渠道: YinLian_test 的非压缩格式, TPDU(5字节)+报文头(7字节)+报文体, B域(52, 64)为十六进制字符. <br>
 * MAC 由 IPos 计算(Util.tongLianMac), 范围为MTI起至64域前. 签到应答62域为 PIK、MAK、ADK 各16字节, 主密钥加密,
 * 无校验值(Util.tongLianMacTest). IPos.encrypt(Card) 不加密通联的PIN(WangPos, PcTestPos), 明文PIN在这里用 PIK 加密.
 */
public class TongLian extends YinLian_test {
	/**
	 * 14 digits, which pack into 7 bytes.
	 */
	private static final String HEAD = "60310000310730";

	private final IPos pos;

	public TongLian(IPos pos) {
		super(new HuaShi.PosConf(pos));
		this.pos = pos;
	}

	/** 签到: 63域为操作员 */
	public TradingItem doQianDao(String userID) {
		((HuaShi.PosConf) getConfig()).userID = userID;
		TradingItem r = new TradingItem(0);
		try {
			// getWorkKey runs on any decoded reply, before isOK is checked; the keys are used only
			// when isOK is true.
			byte[] ks = getWorkKey(exchange(r, makeQianDao()));
			if (r.isOK) {
				HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
				// Field 62 holds PIK, MAK and ADK at 16 bytes each, in bytes 0-15, 16-31 and
				// 32-47, with no check value.
				keys.put("PIK", Arrays.copyOfRange(ks, 0, 16));
				keys.put("MAK", Arrays.copyOfRange(ks, 16, 32));
				keys.put("ADK", Arrays.copyOfRange(ks, 32, 48));
				pos.setWorkKey(keys);
			}
		} catch (Exception e) {
			HuaShi.fail(r, e);
		}
		return r;
	}

	/** 签退 */
	public TradingItem doQianTui(String userID) {
		TradingItem r = new TradingItem(0);
		try {
			exchange(r, makeQianTui());
		} catch (Exception e) {
			HuaShi.fail(r, e);
		}
		return r;
	}

	/** 查询余额: 余额在 result 的 AdditionalAmounts */
	public TradingItem doChaXunYuE(Card card) {
		TradingItem r = new TradingItem(2);
		try {
			exchange(r, makeChaXunYuE(card));
		} catch (Exception e) {
			HuaShi.fail(r, e);
		}
		return r;
	}

	private Msg exchange(TradingItem r, byte[] up) throws Exception {
		r.up = up;
		r.down = pos.sendData(up);
		if (r.down == null) {
			throw new PayException("网络异常,请确保网络正常!");
		}
		Msg msg = decode(r.down);
		String mac = msg.body.get(64);
		// The body starts at byte 12 (5 TPDU bytes and 7 header bytes), and the last 16 bytes are
		// the hex text of field 64. For a 120-byte reply, the MAC covers bytes 12-103 and its hex
		// must equal the field.
		HuaShi.reply(r, msg.body, mac == null || mac.equals(HEX.bytesToHex(pos.mac(Arrays.copyOfRange(r.down, 12, r.down.length - 16)))));
		return msg;
	}

	/** 签退 [0820] */
	@Override
	public byte[] makeQianTui() throws PayException {
		Config_test conf = getConfig();
		Body b = new Body(fitems);
		b.setType("0820");
		b.setField(11, conf.getNumber());
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		// Field 60 is 00, then the batch number, then 002.
		b.setField(60, "00" + conf.getBatchNo() + "002");
		return pack(b);
	}

	/** 查询余额 [0200]: 卡信息各域同华势, 3=310000, 25=00, 49=156, 60=01+批次号, 64 MAC */
	@Override
	public byte[] makeChaXunYuE(Card card) throws PayException {
		Config_test conf = getConfig();
		HashMap<Integer, String> m = new HashMap<Integer, String>();
		HuaShi.cardFields(card, m);
		// A 16-character PIN is taken as an already encrypted PIN block. Any other length is
		// treated as plain and encrypted here under PIK, together with track 2, or with the PAN
		// when there is no track 2.
		if (card.pin != null && card.pin.length() != 16) { // 明文PIN
			String s = card.magneticCardData2 != null ? card.magneticCardData2 : card.pan;
			m.put(52, HEX.bytesToHex(pos.encrypt(Util.pin2pan(card.pin, s), "PIK")));
		}
		Body b = new Body(fitems);
		b.setType("0200");
		for (Map.Entry<Integer, String> e : m.entrySet()) {
			b.setField(e.getKey(), e.getValue());
		}
		b.setField(3, "310000");
		b.setField(11, conf.getNumber());
		b.setField(25, "00");
		b.setField(41, conf.getTerminalNo());
		b.setField(42, conf.getMerchantNo());
		b.setField(49, "156");
		b.setField(60, "01" + conf.getBatchNo());
		// Placeholder that pack replaces with the MAC.
		b.setField(64, "0000000000000000");
		return pack(b);
	}

	/** TPDU+报文头+报文体; 有64域时填入MAC */
	private byte[] pack(Body b) throws PayException {
		PayOutputStream baos = new PayOutputStream();
		baos.writeBCD_c(getConfig().getTPDU());
		baos.writeBCD_c(HEAD);
		int p = baos.size();
		b.toByteArray(baos);
		if (b.get(64) != null) {
			// The MAC covers the body start up to the last 16 bytes, and its hex text overwrites
			// those bytes; this expects field 64 to be written last, as 16 characters.
			byte[] mac = getConfig().mac(baos.toByteArray(p, baos.size() - p - 16));
			baos.set(baos.size() - 16, Util.string2bytes(HEX.bytesToHex(mac)));
		}
		return baos.toByteArray();
	}

	@Override
	public Msg decode(byte[] bs) throws PayException {
		PayInputStream ins = new PayInputStream(bs);
		Msg r = new Msg();
		// 10 digits read 5 bytes of TPDU and 14 digits read 7 bytes of header, the layout pack
		// writes.
		r.tpdu = ins.readBCD_c(10);
		r.head = ins.readBCD_c(14);
		r.body = new Body(fitems);
		r.body.read(ins);
		System.out.println(r.body);
		return r;
	}
}
