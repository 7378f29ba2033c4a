/*
 * Concrete terminal that stores files under the shared huashi directory, sends messages to the
 * configured Server, and performs PIN, MAC and data encryption with work keys held in static
 * fields. setParam installs a MainKey parameter into HuaShiJni at index 1. setWorkKey then
 * decrypts the PIK, MAK and ADK under that key, and it must run before mac, encrypt or PIN
 * handling. Master-key presence is judged only by a key1.bin file in the key directory.
 */
package cn.zenvavan.pos.posImpl;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.channel.HuaShiJni;
import cn.zenvavan.pay.Util;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.Files;
import cn.zenvavan.util.data.HEX;
import cn.zenvavan.util.data.LEDataOutputStream;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;

@TargetApi(9)
public class WangPos extends IWangPos {

	public WangPos(Context context, PosConfig config) throws IOException {
		super(context, config);
	}

	private byte[] mainKey;


	@Override
	public void onMasterKeyDownSuccess(Context context) {
		Log.i(Tag, "onMasterKeyDownSuccess");
	}

	@Override
	public boolean isHasMasterKey(Context context) throws IOException {
		Log.i(Tag, "isHasMasterKey");
		return HuashiJNIUtil.isHasMainKey(context);
	}

	@Override
	public void delMasterKey(Context context) throws IOException {
		Log.i(Tag, "isHasMasterKey");
		HuashiJNIUtil.delMasterKey(context);
	}

	/**
	 * Both methods work only on key1.bin in the directory returned by getHuaShiMainKeyCacheFile,
	 * and neither touches the key held by HuaShiJni.
	 */
	public static class HuashiJNIUtil {
		public static final int SetKey_Index_MainKey = 1;
		public static boolean isHasMainKey(Context context) throws IOException {
			File  keyFile = getMasterKeyFile(context);
			System.out.println("isHasMainKey keyFile:"+keyFile+",exists:"+keyFile.exists());
			return keyFile.exists();
		}

		public static void delMasterKey(Context context) throws IOException {
			File  keyFile = getMasterKeyFile(context);
			if (keyFile.exists()) {
				keyFile.delete() ;
			}
		}
		
		private static File getMasterKeyFile(Context context) throws IOException {
			String huaShiMainKeyCacheFile = getHuaShiMainKeyCacheFile(context);
			return new File(huaShiMainKeyCacheFile , "key"+SetKey_Index_MainKey+".bin");
		}
	}

	/**
	 * Normalises a host-supplied work key, then decrypts it under master-key index 1. A null key
	 * comes back as null, so an absent key stays unset. For example, a 20-byte value whose bytes 8
	 * to 15 are zero ends up as 8 bytes after both steps.
	 */
	private byte[] getKey(byte[] byteValue) throws Exception {
		if (byteValue == null) {
			return null;
		}
		// a 20-byte key is cut to its first 16 bytes
		if (byteValue.length == 20) {
			byteValue = Arrays.copyOf(byteValue, 16);
		}

        // a 16-byte key whose second half is all zero is used as an 8-byte key
        if (byteValue.length == 16) {
            int i =8 ;
            for (; i < 16; i++) {
                if (byteValue[i]!=0) {
                    break;
                }
            }
            // i reaches 16 only when the loop found no nonzero byte.
            if (i>=16) {
                byteValue = Arrays.copyOf(byteValue, 8);
            }
        }

		return HuaShiJni.decrypt(HuashiJNIUtil.SetKey_Index_MainKey, byteValue);
	}

	/**
	 * These are static, so every instance shares the same work keys until the next setWorkKey
	 * replaces them.
	 */
	private static byte[] pik;
	private static byte[] mak;
	private static byte[] adk;

	@Override
	public void setWorkKey(HashMap<String, byte[]> keys) throws PayException {
		System.out.println("setWorkKey start ");

		// A failure is rethrown as PayException. Keys assigned before the failing one keep their
		// new values, and the later ones keep their previous values.
		try {
			pik = getKey(keys.get("PIK"));
			mak = getKey(keys.get("MAK"));
			adk = getKey(keys.get("ADK"));
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public void writeFile(String fileName, byte[] content) {
		String filePath = getFilePath();
		// null 删除文件(IPos.writeFile)
		if (content == null) {
			new File(filePath, fileName).delete();
			return;
		}
		Files.writeFile(new File(filePath, fileName), content);
	}

	private String getFilePath() {
		return newFilePath;
	}

	@Override
	public byte[] readFile(String fileName) {
		String filePath = getFilePath();
		return Files.readFile(new File(filePath, fileName));
	}

	@Override
	public byte[] sendData(byte[] data) throws PayException {
		// A refused connection and a timeout become PayExceptions with fixed user-facing messages;
		// any other failure carries its own localized message.
		String serv = conf.getConfig("Server");
		try {
			return Util.doNet(serv, data);
		} catch (ConnectException e) {
			throw new PayException("网络异常,请确保网络正常!");
		} catch (SocketTimeoutException e) {
			throw new PayException("网络超时,请确保网络正常!");
		} catch (Exception e) {
			e.printStackTrace();
			throw new PayException(e.getLocalizedMessage());
		}
	}

	@Override
	public byte[] mac(byte[] data) throws PayException {
		System.out.println("mac :" + (mak != null));
		// HuaShi and any unknown channel both use yinlianMac, and only TongLian uses tongLianMac.
		// mak is whatever setWorkKey last stored, or null if it never ran.
		if ("HuaShi".equals(Channel)) {
			return Util.yinlianMac(data, mak);
		} else if ("TongLian".equals(Channel)) {
			return Util.tongLianMac(data, mak);
		} else {
			return Util.yinlianMac(data, mak);
		}
	}

	private byte[] getKey(String name) {
		if ("PIK".equals(name)) {
			return pik;
		} else if ("MAK".equals(name)) {
			return mak;
		} else if ("ADK".equals(name)) {
			return adk;
		} else {
			return null;
		}
	}

	@Override
	public byte[] encrypt(byte[] data, String name) throws PayException {
		try {
			byte[] key = getKey(name);
			return DES.autoEncrypt(key, data);
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] decrypt(byte[] data, String name) throws PayException {
		try {
			byte[] key = getKey(name);
			return DES.autoDecrypt(key, data);
		} catch (Exception e) {
			throw new PayException(e.getMessage(), e);
		}
	}

	public boolean isHasMak() {
		if (mak != null) {
			return true;
		} else {
			return false;
		}
	}


	@Override
	public PosConfig getConfig() {
		return conf;
	}

	/**
	 * Writes the whole shared map, including any MainKey entry, to params.bin, which the
	 * constructor reads back on the next start.
	 */
	private void writeParams() {
		LEDataOutputStream dos = new LEDataOutputStream();
		dos.writeObject(map);
		writeFile("params.bin", dos.toByteArray());
	}

	/**
	 * Parameters are merged and persisted first. A MainKey value is then decoded from hex and
	 * installed as master-key index 1, which later work-key decryption relies on.
	 */
	@Override
	public void setParam(HashMap<String, String> param) {
		map.putAll(param);
		writeParams();
		String v = param.get("MainKey");
		if (v != null) {
			byte[] bytes = HEX.hexToBytes(v);
			HuaShiJni.setKey(HuashiJNIUtil.SetKey_Index_MainKey, bytes);
		}
	}

	@Override
	public void setParam(String key, String value) {
		map.put(key, value);
		writeParams();
	}

	@Override
	public Card encrypt(Card c) {
		// All changes are made on the object returned by clone, and that object is what gets
		// returned.
		c = c.clone();
		if (c.magneticCardData2 != null) {
			// Replaces '=' separators in track and PAN data with 'D' before any PIN block is built
			// from them.
			c.magneticCardData2 = c.magneticCardData2.replace('=', 'D');
		}
		if (c.magneticCardData3 != null) {
			c.magneticCardData3 = c.magneticCardData3.replace('=', 'D');
		}
		if (c.pan != null) {
			c.pan = c.pan.replace('=', 'D');
		}

		// PIN block is built from track 2 data, or from the PAN if there is none
		if (!"TongLian".equals(Channel)) {
			if (c.pin != null) {
				if (c.magneticCardData2 != null) {
					byte[] pinBlock = Util.pin2pan(c.pin, c.magneticCardData2);
					try {
						pinBlock = DES.autoEncrypt(pik, pinBlock);
					} catch (Exception e) {
						e.printStackTrace();
						// encrypt(Card) declares no checked exception, so a failure to encrypt
						// with the PIK surfaces as IllegalStateException.
						throw new IllegalStateException(e.getMessage(), e);
					}
					c.pin = HEX.bytesToHex(pinBlock);
				} else if (c.pan != null) {
					byte[] pinBlock = Util.pin2pan(c.pin, c.pan);
					try {
						pinBlock = DES.autoEncrypt(pik, pinBlock);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException(e.getMessage(), e);
					}
					c.pin = HEX.bytesToHex(pinBlock);
				}
			}
		}
		return c;
	}

	@Override
	public String getOperator() {
		return operator;
	}

	@Override
	public void setOperator(String operator) {
		// operator is the single static field declared in IWangPos, so this setter changes the
		// operator that all instances see.
		WangPos.operator = operator;
	}


	/**
	 * Standalone check that builds a PIN block from fixed sample values, encrypts it with a fixed
	 * key and prints the result in hex.
	 */
	public static void main(String[] args) {
		byte[] pinBlock = Util.pin2pan("123456", "6227002434360109351");
		try {
			pinBlock = DES.autoEncrypt(HEX.hexToBytes("0123456789ABCDEF"), pinBlock);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(HEX.bytesToHex(pinBlock));
	}

}
