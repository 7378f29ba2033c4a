/*
 * Runs the HuaShi payment channel. Each operation builds an ISO 8583 message, either with a
 * builder from HuaShi_test or with the local make, sends it through IPos, decodes the reply and
 * records the outcome in a TradingItem. Terminal values come from IPos through PosConf. exchange
 * checks the reply MAC, and reply copies fields 39, 44, 60 and the ResultNames fields into the
 * item. Failures are caught and turned into an FF code by fail. A sale is saved to a file before
 * it is sent and cleared after any reply, so chongZheng can reverse a sale whose reply never came.
 */
package cn.zenvavan.pay.UnionPay.channel;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.test_ch.Config_test;
import cn.zenvavan.pay.UnionPay.test_ch.HuaShi_test;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pay.iso8583.Body;
import cn.zenvavan.util.data.HEX;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 华势渠道: 用 HuaShi_test 的报文, 经 IPos 计算MAC、收发; 操作不抛出异常, 交易返回的 TradingItem 不为null. <br>
 * TradingItem.type 为 HuaShi_test.OperationTypes 的序号+1: 2 查询, 3 预授权, 4 预授权撤销, 5 预授权完成, 6 预授权完成撤销,
 * 7 消费, 8 消费撤销, 9 退货(同 PosHuaShiUtil.printChongZhengError); 管理类交易为0. <br>
 * TPDU 取配置项 "TPDU", 缺省 6000000000.
 */
public class HuaShi extends HuaShi_test {
	/** 已发出、未收到应答的消费请求, 供冲正 */
	private static final String ChongZhengFile = "huashi_chongzheng.bin";
	/** 应答域 -> result 的键(PosUtil.print 读取) */
	private static final Object[] ResultNames = { 2, "PrimaryAccountNumber", 4, "AmounOfTransactions",
			11, "SystemTraceAuditNumber", 12, "LocalTimeOfTransaction", 13, "LocalDateOfTransaction", 14, "DateOfExpired",
			37, "RetrievalReferenceNumber", 38, "AuthorizationIdentificationResponseCode",
			41, "CardAcceptorTerminalIdentification", 42, "CardAcceptorIdentificationCode", 54, "AdditionalAmounts" };
	/**
	 * Maps a two-character response code to its text. The static block fills it from one
	 * comma-separated string in which each entry is two code characters followed by the text, for
	 * example 51余额不足.
	 */
	private static final HashMap<String, String> CodeTexts = new HashMap<String, String>();
	static {
		for (String s : "00承兑或交易成功,03无效商户,09交易处理中,12无效交易,14无效卡号,25找不到原始交易,51余额不足,55密码错,A0MAC校验错".split(",")) {
			CodeTexts.put(s.substring(0, 2), s.substring(2));
		}
	}

	/**
	 * Kept here as well as inside PosConf, for sending, MAC checks, files and keys.
	 */
	private final IPos pos;

	public HuaShi(IPos pos) {
		super(new PosConf(pos));
		this.pos = pos;
	}

	/** 组报文的终端参数, 取自 IPos */
	static class PosConf implements Config_test {
		private final IPos pos;
		/**
		 * Set by doQianDao, both here and in TongLian, before the sign-on message is built.
		 */
		String userID;

		PosConf(IPos pos) {
			this.pos = pos;
		}

		public String getNumber() {
			return pos.getNumber();
		}

		public String getTerminalNo() {
			return pos.getTerminalNo();
		}

		public String getMerchantNo() {
			return pos.getMerchantNo();
		}

		public String getBatchNo() {
			return pos.getBatchNo();
		}

		public String getUserID() {
			return userID;
		}

		public String getTPDU() {
			String s = pos.getConfig().getConfig("TPDU");
			// When the config text has no TPDU line, getConfig returns null and 6000000000 is
			// used.
			return s != null ? s : "6000000000";
		}

		public byte[] mac(byte[] data) throws PayException {
			return pos.mac(data);
		}
	}

	private interface Maker {
		/**
		 * Lets send build the request inside its own try, so a build failure is recorded the same
		 * way as a send failure.
		 */
		byte[] build() throws Exception;
	}

	/** 组报文并收发 */
	private TradingItem send(int type, Maker maker) {
		TradingItem r = new TradingItem(type);
		try {
			// An exception from building, sending or decoding goes to fail, so the returned item
			// always has respCode set.
			exchange(r, maker.build());
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}

	/** 发送请求, 解析应答填入 r(down, result, respCode, isOK); 应答带MAC时校验 */
	protected Msg exchange(TradingItem r, byte[] up) throws Exception {
		// up is recorded before sending, so it is there even if sendData throws.
		r.up = up;
		r.down = pos.sendData(up);
		if (r.down == null) { // WangPos3, YiTongPos 出错时返回null
			throw new PayException("网络异常,请确保网络正常!");
		}
		Msg msg = decode(r.down);
		int n = r.down.length;
		// When field 64 is present, the last 8 bytes are taken as the MAC and recomputed over
		// offset 11 to n-8. For a 100-byte reply, bytes 11-91 are MACed and compared with bytes
		// 92-99. A mismatch does not throw; reply records A0.
		reply(r, msg.body, msg.body.get(64) == null
				|| Arrays.equals(pos.mac(Arrays.copyOfRange(r.down, 11, n - 8)), Arrays.copyOfRange(r.down, n - 8, n)));
		return msg;
	}

	/** 应答各域填入 r(result, respCode, isOK); MAC不符时应答码为A0 */
	static void reply(TradingItem r, Body b, boolean macOk) {
		// ResultNames alternates field number and key, hence the step of 2; only fields present in
		// the reply are copied, trimmed.
		for (int i = 0; i < ResultNames.length; i += 2) {
			String v = b.get((Integer) ResultNames[i]);
			if (v != null) {
				r.result.put((String) ResultNames[i + 1], v.trim());
			}
		}
		String v = b.get(60);
		if (v != null && v.length() >= 8) {
			// Takes characters 2-7 of field 60, the form make writes as 01 plus the batch number:
			// for 01000123, BatchNumber is 000123. Values shorter than 8 characters are skipped.
			r.result.put("BatchNumber", v.substring(2, 8));
		}
		v = b.get(44); // 发卡行标识码(11) + 收单行标识码(11)
		// The first 11 characters are the issuer code and the next 11 the acquirer code, each
		// trimmed.
		if (v != null && v.length() >= 22) {
			r.result.put("ISS_NO", v.substring(0, 11).trim());
			r.result.put("ACQ_NO", v.substring(11, 22).trim());
		}
		// If field 39 is missing, code is null and the string becomes "null::", so respCode.code
		// is "null" and isOK is false.
		String code = macOk ? b.get(39) : "A0";
		String text = CodeTexts.get(code);
		// The empty middle part leaves the category blank, so "00::" followed by the text splits
		// into code 00 and that text.
		r.respCode = new RespCode(code + "::" + (text != null ? text : ""));
		r.isOK = "00".equals(code);
	}

	static void fail(TradingItem r, Exception e) {
		e.printStackTrace();
		r.isOK = false;
		// FF:C: marks a local failure. A message that contains colons stays whole, because
		// RespCode splits at most three ways. A null message falls back to the exception's
		// toString.
		r.respCode = new RespCode("FF:C:" + (e.getMessage() != null ? e.getMessage() : e));
	}

	/** 卡信息各域(同 makeXiaoFei): 2, 22, 23, 26, 35, 36, 52, 53, 55 */
	static void cardFields(Card card, HashMap<Integer, String> m) {
		if (card.id != null) {
			m.put(2, card.id);
		}
		// Entry mode is 05 for IC, 02 for magnetic stripe and 01 otherwise, followed by 1 with a
		// PIN or 2 without: an IC card with a PIN gives 051, a swiped card without a PIN gives
		// 022.
		m.put(22, (card.icCardData != null ? "05" : card.magneticCardData2 != null ? "02" : "01") + (card.pin != null ? "1" : "2"));
		m.put(23, card.cardSerialNumber);
		m.put(26, card.pin != null ? "06" : null);
		m.put(35, card.magneticCardData2);
		m.put(36, card.magneticCardData3);
		m.put(52, card.pin);
		m.put(53, "2610000000000000");
		m.put(55, card.icCardData);
	}

	/**
	 * 组 HuaShi_test 中没有的报文: 3 处理码, 4 金额, 11, 25 服务点条件码, 41, 42, 49, 60, 卡信息(card 不为null时), 64 MAC,
	 * extra 为其余的 域号, 值...
	 */
	private byte[] make(String type, Card card, String code, String amount, String cond, Object... extra) throws PayException {
		Config_test conf = getConfig();
		HashMap<Integer, String> m = new HashMap<Integer, String>();
		if (card != null) {
			// Card fields are set first and the extra pairs last, so an extra pair replaces any
			// field with the same number set before it.
			cardFields(card, m);
		}
		m.put(3, code);
		m.put(4, amount);
		m.put(11, conf.getNumber());
		m.put(25, cond);
		m.put(41, conf.getTerminalNo());
		m.put(42, conf.getMerchantNo());
		m.put(49, "156");
		m.put(60, "01" + conf.getBatchNo());
		for (int i = 0; i < extra.length; i += 2) {
			m.put((Integer) extra[i], (String) extra[i + 1]);
		}
		Body b = new Body(fitems);
		b.setType(type);
		for (Map.Entry<Integer, String> e : m.entrySet()) {
			b.setField(e.getKey(), e.getValue());
		}
		// A placeholder of 16 zeros, so the body already has its final length; makeMac receives
		// pos, the offset where the body starts after TPDU and header.
		b.setField(64, "0000000000000000");
		PayOutputStream baos = new PayOutputStream();
		baos.writeBCD_c(conf.getTPDU());
		baos.writeBCD_c(HEAD);
		int pos = baos.size();
		b.toByteArray(baos);
		makeMac(baos, pos);
		return baos.toByteArray();
	}

	/** 主密钥下载: 应答62域为主密钥密文(16字节)+校验值(4字节), 与终端号、商户号由 pos.setParam 保存 */
	public TradingItem doTMKDownload(String authorizationCode, String devNo) {
		// Type 0 marks a management message with no transaction type.
		TradingItem r = new TradingItem(0);
		try {
			Msg msg = exchange(r, makeTMKDownload(authorizationCode, devNo));
			// Parameters are saved only when the reply code is 00 and the MAC, if there is one,
			// matched.
			if (r.isOK) {
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("TerminalNo", msg.body.get(41));
				p.put("MerchantNo", msg.body.get(42));
				p.put("MainKey", HEX.bytesToHex(getWorkKey(msg)));
				pos.setParam(p);
			}
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}

	/** 签到: 63域为操作员; 应答62域的工作密钥(workKeys)交给 pos.setWorkKey */
	@Override
	public TradingItem doQianDao(String userID) {
		((PosConf) getConfig()).userID = userID;
		TradingItem r = new TradingItem(0);
		try {
			// userID has to be set before this call, because makeQianDao reads it through PosConf
			// for field 63.
			Msg msg = exchange(r, makeQianDao());
			if (r.isOK) {
				// workKeys splits field 62 into PIK and MAK, each with its check value, before
				// they go to IPos.
				pos.setWorkKey(workKeys(getWorkKey(msg)));
			}
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}

	/** 签到应答62域的工作密钥: PIK(16字节+校验值4字节)、MAK(8字节+8字节0+校验值4字节) */
	protected HashMap<String, byte[]> workKeys(byte[] ks) {
		HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
		// PIK is bytes 0-19 (16 key bytes and 4 check bytes); MAK is bytes 20-39 (8 key bytes, 8
		// zeros and 4 check bytes).
		keys.put("PIK", Arrays.copyOfRange(ks, 0, 20));
		keys.put("MAK", Arrays.copyOfRange(ks, 20, 40));
		return keys;
	}

	/** 签退 */
	public TradingItem doQianTui(String userID) {
		return send(0, new Maker() {
			public byte[] build() throws Exception {
				return makeQianTui();
			}
		});
	}

	/** 查询余额: 余额在 result 的 AdditionalAmounts(54域, Util.decodeBalancAmount 可解) */
	public TradingItem doChaXunYuE(Card card) {
		return send(2, new Maker() {
			public byte[] build() throws Exception {
				return makeChaXunYuE(card);
			}
		});
	}

	/** 消费: 请求发送前保存, 收到应答后删除; 未收到应答的由 autoChongZhengOnce/doAutoChongZheng 冲正 */
	public TradingItem doXiaoFei(Card card, String amount) {
		TradingItem r = new TradingItem(7);
		try {
			byte[] up = makeXiaoFei(card, amount, new HashMap<Integer, String>());
			// Saved before sending, so a lost reply leaves the request behind for reversal; if
			// makeXiaoFei throws, nothing is saved.
			pos.writeFile(ChongZhengFile, up);
			exchange(r, up);
			// Reached only when exchange returns, meaning a reply arrived and decoded, whatever
			// its code; on an exception the saved request stays for chongZheng.
			pos.writeFile(ChongZhengFile, null);
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}

	/** 消费撤销: 原交易各域取自原消费的应答 downData, 卡信息(磁道、PIN等)取自 card */
	public TradingItem doXiaoFeiCheXiao(Card card, byte[] downData) {
		return send(8, new Maker() {
			public byte[] build() throws Exception {
				HashMap<Integer, String> map = new HashMap<Integer, String>();
				decode(downData).body.getFields(map);
				// The original reply's fields are copied first, and cardFields then overwrites the
				// card-related ones with the current card's data.
				cardFields(card, map);
				return makeXiaoFeiCheXiao(map);
			}
		});
	}

	/** 退货 [0220]: 3=200000, 22=012(无卡), 37=原交易参考号(单号) */
	public TradingItem doRefund(String orderNo, String amount) {
		return send(9, new Maker() {
			public byte[] build() throws Exception {
				// No card is passed, so the card fields are skipped and field 22 comes from the
				// extras.
				return make("0220", null, "200000", amount, "00", 22, "012", 37, orderNo);
			}
		});
	}

	/** 付款码消费 [0200]: 3=000000, 22=032(扫码), 62=顾客的付款码; 应答37为单号 */
	public TradingItem doXiaoFeiByCode(String code, String amount) {
		return send(7, new Maker() {
			public byte[] build() throws Exception {
				return make("0200", null, "000000", amount, "00", 22, "032", 62, code);
			}
		});
	}

	/** 扫码消费 [0200]: 3=000000, 22=032, 47=渠道类型(2位); 应答62为给顾客扫的二维码(result 的 QrCode), 37为单号 */
	public TradingItem doXiaoByScanCode(String amount, int channelType) {
		TradingItem r = new TradingItem(7);
		try {
			Msg msg = exchange(r, make("0200", null, "000000", amount, "00", 22, "032", 47, Util.to(channelType, 2)));
			// Stored even when the sale is declined; it then holds whatever field 62 had, possibly
			// null.
			r.result.put("QrCode", msg.body.get(62));
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}

	/** 交易查询 [0200]: 3=300000, 37=单号; 应答09为处理中, 收到其他应答时 isSuccess(订单已有结果) */
	public TradingItem checkResult(String amount, String orderNo) {
		TradingItem r = send(2, new Maker() {
			public byte[] build() throws Exception {
				return make("0200", null, "300000", amount, "00", 22, "012", 37, orderNo);
			}
		});
		// FF means no reply was handled and 09 means the order is still being processed; any other
		// code marks the order as finished, a decline included.
		r.isSuccess = !"FF".equals(r.respCode.code) && !"09".equals(r.respCode.code);
		return r;
	}

	/** 预授权 [0100]: 3=030000, 25=06; 应答38为授权码 */
	public TradingItem doPreAuth(Card card, String amount) {
		return send(3, new Maker() {
			public byte[] build() throws Exception {
				return make("0100", card, "030000", amount, "06");
			}
		});
	}

	/** 预授权完成(请求) [0200]: 3=000000, 25=06, 14=有效期, 38=授权码, 61=原批次号+原凭证号+原交易日期 */
	public TradingItem doPreAuthFinishRequest(Card card, String amount, String expDate, String authCode,
			String batchNo, String voucherNo, String tradeDate) {
		return send(5, new Maker() {
			public byte[] build() throws Exception {
				// Field 61 is the plain concatenation of original batch, voucher number and date;
				// their lengths are not checked here.
				return make("0200", card, "000000", amount, "06", 14, expDate, 38, authCode, 61,
						batchNo + voucherNo + tradeDate);
			}
		});
	}

	/** 预授权撤销 [0100]: 3=200000, 25=06, 14, 38, 61 同预授权完成 */
	public TradingItem doPreAuthRevocation(Card card, String amount, String authCode, String batchNo,
			String voucherNo, String tradeDate, String expDate) {
		return send(4, new Maker() {
			public byte[] build() throws Exception {
				return make("0100", card, "200000", amount, "06", 14, expDate, 38, authCode, 61,
						batchNo + voucherNo + tradeDate);
			}
		});
	}

	/** 预授权完成撤销 [0200]: 3=200000, 25=06, 37=原参考号, 14, 38, 61 同预授权完成 */
	public TradingItem doPreAuthFinishRevocation(Card card, String amount, String authCode, String refNo,
			String batchNo, String voucherNo, String tradeDate, String expDate) {
		return send(6, new Maker() {
			public byte[] build() throws Exception {
				return make("0200", card, "200000", amount, "06", 14, expDate, 37, refNo, 38, authCode, 61,
						batchNo + voucherNo + tradeDate);
			}
		});
	}

	/** 冲正一次(未收到应答的消费, 0400); 收到应答即删除记录. 没有待冲正的交易时返回null */
	public RespCode autoChongZhengOnce() {
		return chongZheng(1);
	}

	/** 冲正, 未收到应答时再发一次 */
	public RespCode doAutoChongZheng() {
		return chongZheng(2);
	}

	private RespCode chongZheng(int times) {
		// One item is reused across attempts, so a later reply replaces the FF code left by an
		// earlier failed attempt.
		TradingItem r = new TradingItem(7);
		for (int i = 0; i < times; i++) {
			// Read again on each pass: a success clears the file and the next pass stops. With no
			// file at all, respCode stays null and null is returned.
			byte[] bs = pos.readFile(ChongZhengFile);
			if (bs == null) {
				break;
			}
			try {
				HashMap<Integer, String> map = new HashMap<Integer, String>();
				decode(bs).body.getFields(map);
				// The reversal is built from the fields of the saved sale request.
				exchange(r, makeXiaoFeiChongZheng(map));
				// Cleared after any decoded reply, a decline included. With times 2, a network
				// failure on the first pass is tried once more.
				pos.writeFile(ChongZhengFile, null);
			} catch (Exception e) {
				fail(r, e);
			}
		}
		return r.respCode;
	}
}
