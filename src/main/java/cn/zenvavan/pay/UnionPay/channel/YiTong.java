/*
 * Adds this channel's own work-key layout and master-key install on top of HuaShi's message format
 * and exchange. doTMKDownload chains two steps. downloadTMK sends a 0800 carrying the manager
 * card's ID, saves the returned terminal and merchant numbers, and keeps the encrypted key in
 * TmkFile through pos. setupTMK reads that file back, has the card decrypt the key, verifies it
 * and stores it as MainKey. TmkFile is the only state the two steps share, so setupTMK fails until
 * a download has succeeded.
 */
package cn.zenvavan.pay.UnionPay.channel;

import android.nfc.tech.IsoDep;

import cn.zenvavan.nfc.cpu.YiTongManagerCard;
import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.PayOutputStream;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.Msg;
import cn.zenvavan.pay.UnionPay.RespCode;
import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.iso8583.Body;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.HEX;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 易通渠道: 报文和收发同华势(HuaShi_test 的压缩格式), MAC 由 IPos 计算(YiTongPos 为 Util.yiTongMac). <br>
 * 签到应答62域为 PIK、MAK、ADK 各16字节密文+3字节校验值(YiTongPos.getKey 的19字节格式). <br>
 * 主密钥经管理卡(YiTongManagerCard): 以管理卡的内部卡号下载, 应答62域为管理卡密钥加密的主密钥(16字节)+校验值(4字节);
 * 由管理卡解密, 校验值相符时存为参数 MainKey. IsoDep 由调用者连接.
 */
public class YiTong extends HuaShi {
	/** 已下载、未安装的主密钥密文+校验值 */
	private static final String TmkFile = "yitong_tmk.bin";

	private final IPos pos;

	public YiTong(IPos pos) {
		super(pos);
		this.pos = pos;
	}

	@Override
	protected HashMap<String, byte[]> workKeys(byte[] ks) {
		HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
		keys.put("PIK", Arrays.copyOfRange(ks, 0, 19));
		keys.put("MAK", Arrays.copyOfRange(ks, 19, 38));
		keys.put("ADK", Arrays.copyOfRange(ks, 38, 57));
		return keys;
	}

	/** 主密钥下载并安装: 读管理卡的内部卡号(getCardID), downloadTMK, setupTMK */
	public TradingItem doTMKDownload(IsoDep isoDep, String pin, String terminalNo, String merchantNo) {
		// Starts as a not-OK item, so when reading the card ID throws, fail fills it in and the
		// install step is skipped.
		TradingItem r = new TradingItem(0);
		try {
			r = downloadTMK(YiTongManagerCard.getCardID(isoDep, pin), terminalNo, merchantNo);
		} catch (Exception e) {
			fail(r, e);
		}
		// setupTMK runs only after a successful download, because it needs the file that
		// downloadTMK wrote.
		return r.isOK ? setupTMK(isoDep, pin) : r;
	}

	/**
	 * 主密钥下载 [0800]: 20=管理卡号, 25=01, 41=终端号, 42=商户号, 60=99000000630; 应答的终端号、商户号由 pos.setParam 保存,
	 * 主密钥密文留待 setupTMK
	 */
	public TradingItem downloadTMK(String cardId, String terminalNo, String merchantNo) {
		TradingItem r = new TradingItem(0);
		try {
			Body b = new Body(fitems);
			b.setType("0800");
			b.setField(20, cardId);
			b.setField(25, "01");
			b.setField(41, terminalNo);
			b.setField(42, merchantNo);
			b.setField(60, "99000000630");
			PayOutputStream baos = new PayOutputStream();
			baos.writeBCD_c(getConfig().getTPDU());
			baos.writeBCD_c(HEAD);
			b.toByteArray(baos);
			Msg msg = exchange(r, baos.toByteArray());
			if (r.isOK) {
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("TerminalNo", msg.body.get(41));
				p.put("MerchantNo", msg.body.get(42));
				pos.setParam(p);
				// The key field stays undecrypted in TmkFile until setupTMK. The terminal and
				// merchant numbers above are saved before it.
				pos.writeFile(TmkFile, getWorkKey(msg));
			}
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}

	/** 安装已下载的主密钥: 由管理卡解密(YiTongManagerCard.decodeTMK), 校验值相符时存为参数 MainKey */
	public TradingItem setupTMK(IsoDep isoDep, String pin) {
		TradingItem r = new TradingItem(0);
		try {
			byte[] bs = pos.readFile(TmkFile);
			if (bs == null) {
				throw new PayException("没有已下载的主密钥");
			}
			String tmk = YiTongManagerCard.decodeTMK(isoDep, pin, HEX.bytesToHex(bs));
			// To get the check value, the decrypted key encrypts an 8-byte zero block. The first 4
			// result bytes must equal bytes 16-19 of the saved file.
			byte[] check = DES.autoEncrypt(HEX.hexToBytes(tmk), new byte[8]);
			if (!Arrays.equals(Arrays.copyOf(check, 4), Arrays.copyOfRange(bs, 16, 20))) {
				throw new PayException("主密钥校验值不符");
			}
			pos.setParam("MainKey", tmk);
			// With PcTestPos a null write deletes the file, so a repeated setupTMK then fails with
			// the no-downloaded-key error.
			pos.writeFile(TmkFile, null);
			r.isOK = true;
			r.respCode = new RespCode("00::主密钥已安装");
		} catch (Exception e) {
			fail(r, e);
		}
		return r;
	}
}
