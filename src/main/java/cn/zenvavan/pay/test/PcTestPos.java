/*
 * Implements IPos on a desktop JVM for tests. Settings come from a wrapped PosConfig, saved
 * parameters from a properties file, and the decrypted work keys are held in fields. setWorkKey
 * must run after MainKey is available and before encrypt, decrypt, mac or PIN encryption, since
 * these all use pik, mak or adk. Messages go over the network to the configured Server, and named
 * files share the parameters' directory.
 */
package cn.zenvavan.pay.test;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.Files;
import cn.zenvavan.util.data.HEX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
 * TestPay 用的桌面终端(纯JVM): 主密钥为配置 MainKey 的明文十六进制, 工作密钥只在内存中. <br>
 * 配置项可用系统属性 pay.&lt;键&gt; 覆盖(如 -Dpay.Server=127.0.0.1:9000); setParam 的参数保存在
 * 目录 WorkDir(默认 pctestpos)下的 params.properties, 并优先于配置.
 */
public class PcTestPos implements IPos {
	private final PosConfig conf;
	private final String Channel;
	private final File dir;
	private final Properties params = new Properties();
	private byte[] pik, mak, adk;

	public PcTestPos(final PosConfig config) throws PayException {
		// Each lookup reads the system property first, so overrides apply to every getConfig,
		// including Server, which sendData reads on each call.
		conf = new PosConfig("") {
			@Override
			public String getConfig(String key) {
				String v = System.getProperty("pay." + key);
				return v != null ? v.trim() : config.getConfig(key);
			}
		};
		// Read once here, so the MAC and PIN rules follow the Channel that was set at
		// construction.
		Channel = conf.getConfig("Channel");
		String d = conf.getConfig("WorkDir");
		dir = new File(d != null ? d : "pctestpos");
		File f = new File(dir, "params.properties");
		if (f.exists()) {
			// A missing file leaves params empty, while a read error aborts construction.
			try (FileInputStream in = new FileInputStream(f)) {
				params.load(in);
			} catch (IOException e) {
				throw new PayException(e.getMessage(), e);
			}
		}
	}

	private String getValue(String key) {
		String v = params.getProperty(key);
		return v != null ? v : conf.getConfig(key);
	}

	/** 同 WangPos: 20字节取前16字节, 16字节且后8字节全0时取前8字节, 再用主密钥解密 */
	private byte[] getKey(byte[] bs) throws Exception {
		if (bs == null) {
			return null;
		}
		// A 20-byte value becomes its first 16 bytes, and 16 bytes whose last 8 are zero become 8.
		// Any other length is decrypted as given.
		if (bs.length == 20) {
			bs = Arrays.copyOf(bs, 16);
		}
		if (bs.length == 16 && Arrays.equals(Arrays.copyOfRange(bs, 8, 16), new byte[8])) {
			bs = Arrays.copyOf(bs, 8);
		}
		return DES.autoDecrypt(HEX.hexToBytes(getValue("MainKey")), bs);
	}

	@Override
	public void setWorkKey(HashMap<String, byte[]> keys) throws PayException {
		try {
			// A missing entry leaves that key null, because getKey returns null for null input.
			pik = getKey(keys.get("PIK"));
			mak = getKey(keys.get("MAK"));
			adk = getKey(keys.get("ADK"));
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	private byte[] getKey(String name) {
		return "PIK".equals(name) ? pik : "MAK".equals(name) ? mak : "ADK".equals(name) ? adk : null;
	}

	@Override
	public byte[] encrypt(byte[] data, String keyName) throws PayException {
		try {
			return DES.autoEncrypt(getKey(keyName), data);
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] decrypt(byte[] data, String keyName) throws PayException {
		try {
			return DES.autoDecrypt(getKey(keyName), data);
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public void writeFile(String name, byte[] data) {
		if (data == null) {
			// A null write deletes the file; YiTong.setupTMK relies on this to discard the
			// downloaded key after installing it.
			new File(dir, name).delete();
		} else {
			Files.writeFile(new File(dir, name), data);
		}
	}

	@Override
	public byte[] readFile(String name) {
		return Files.readFile(new File(dir, name));
	}

	@Override
	public byte[] sendData(byte[] msg) throws PayException {
		try {
			return Util.doNet(conf.getConfig("Server"), msg);
		} catch (ConnectException e) {
			throw new PayException("网络异常,请确保网络正常!", e);
		} catch (SocketTimeoutException e) {
			throw new PayException("网络超时,请确保网络正常!", e);
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] mac(byte[] data) throws PayException {
		// Channel picks the MAC routine. Any value other than TongLian or YiTong, including none,
		// uses yinlianMac.
		if ("TongLian".equals(Channel)) {
			return Util.tongLianMac(data, mak);
		} else if ("YiTong".equals(Channel)) {
			return Util.yiTongMac(data, mak);
		}
		return Util.yinlianMac(data, mak);
	}

	@Override
	public PosConfig getConfig() {
		return conf;
	}

	@Override
	public String getTerminalNo() {
		return getValue("TerminalNo");
	}

	@Override
	public String getMerchantNo() {
		return getValue("MerchantNo");
	}

	@Override
	public String getBatchNo() {
		String v = getValue("BatchNo");
		// Without a saved or configured BatchNo, the batch follows the current date from
		// Util.getYYMMDD.
		return v != null ? v : Util.getYYMMDD();
	}

	/** 6位流水号, 保存在参数 Number 中 */
	@Override
	public String getNumber() {
		String v = getValue("Number");
		// Saves the next number before returning: with no Number yet, it returns 1 in 6-digit form
		// and saves 2.
		int n = v != null ? Integer.parseInt(v) : 1;
		setParam("Number", Util.to(n + 1, 6));
		return Util.to(n, 6);
	}

	@Override
	public void setParam(HashMap<String, String> p) {
		params.putAll(p);
		// Every change rewrites the whole file, so values survive a restart and take priority over
		// the configuration.
		saveParams();
	}

	@Override
	public void setParam(String key, String value) {
		params.setProperty(key, value);
		saveParams();
	}

	private void saveParams() {
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "params.properties"))) {
			params.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** 同 WangPos.encrypt(Card): '=' 换为 'D', 用 PIK 加密PIN块(通联除外) */
	@Override
	public Card encrypt(Card c) {
		// Works on a clone so the caller's card keeps its original track data and PIN.
		c = c.clone();
		if (c.magneticCardData2 != null) {
			c.magneticCardData2 = c.magneticCardData2.replace('=', 'D');
		}
		if (c.magneticCardData3 != null) {
			c.magneticCardData3 = c.magneticCardData3.replace('=', 'D');
		}
		if (c.pan != null) {
			c.pan = c.pan.replace('=', 'D');
		}
		// The PIN block is built from track 2 when present, otherwise from the PAN, after the '='
		// replacement.
		String card = c.magneticCardData2 != null ? c.magneticCardData2 : c.pan;
		if (!"TongLian".equals(Channel) && c.pin != null && card != null) {
			try {
				c.pin = HEX.bytesToHex(DES.autoEncrypt(pik, Util.pin2pan(c.pin, card)));
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return c;
	}
}
