/*
 * Adapts IWangPos to a device whose key storage and cryptography go through a Ped opened from
 * WeiposImpl. setParam with a "MainKey" value writes the transfer key slot unless a probe shows it
 * is already there. It then sends the hex main key through HuaShiJni and a key file, re-wraps it
 * with makeEncryptKey and writes it to type 2 index I_MAIN. setWorkKey then writes the PIK, three
 * MAK copies and the ADK under that slot, and encrypt, decrypt and mac use them by index.
 * Parameters go into the static map persisted as params.bin under filePre, and a SharedPreferences
 * flag records a finished main key download.
 */
package cn.zenvavan.pos.posImpl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.zenvavan.pay.PayException;
import cn.zenvavan.pay.UnionPay.Card;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.channel.HuaShiJni;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pos.sdk.Ped;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.util.data.DES;
import cn.zenvavan.util.data.Files;
import cn.zenvavan.util.data.HEX;
import cn.zenvavan.util.data.LEDataOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WangPos3 extends IWangPos {
	/**
	 * Slot indices passed to Ped.writeKey, calcDES and getMac; I_MAIN is mutable and read at each
	 * call, so reassigning it redirects later main key writes and the source slot of PIK and MAK
	 * writes.
	 */
	private static final int I_TRAN = 1;

	public static int I_MAIN = 2;

	private static final int I_PIK = 3;

	private static final int I_MAK = 4;

	private static final int I_ADK = 5;

	private static final int I_MAK_E = 6;

	private static final int I_MAK_D = 7;


	/**
	 * Opened once per instance; every key write and every DES or MAC operation in this class goes
	 * through this handle.
	 */
	private final Ped ped = WeiposImpl.as().openPed();

	/**
	 * Builds the bytes 20 to 35 and decrypts them under TKS_KEY to get the key that unwraps key
	 * files; if decryption throws, the raw byte sequence is returned instead.
	 */
	static byte[] getHuashiSaveKey(){
		byte[] ks = new byte[16];
		for (int i = 0; i < ks.length; i++) {
			ks[i] = (byte) (i + 20);
		}
		try {
			return DES.autoDecrypt(TKS_KEY, ks);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ks;
	}

	/**
	 * Reads filePre + "key" + id + ".bin", drops its first byte and decrypts the rest with
	 * getHuashiSaveKey; if decryption throws, the undecrypted tail is returned, so callers cannot
	 * tell the two outcomes apart.
	 */
	private byte[]  loadHuasShiKeyInFile(String pre,int id){
		String path =  pre + "key" + id + ".bin";
		System.out.println("read bin file:" +  path);
		byte[] rs = Files.readFile(path);
		byte[] data = Arrays.copyOfRange(rs, 1, rs.length);
		byte[] key = getHuashiSaveKey();
		try {
			return DES.autoDecrypt(key, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public WangPos3(Context context, PosConfig conf) throws IOException {
		super(context, conf);
	}

	public void onDestroy() {
	}

	private byte[] decodeMainKey(byte[] src) {
		// 日志中不写密钥, 只写长度
		System.out.println("decodeMainKey SRC:" + src.length + " bytes");

		// setKey runs first and key1.bin is read afterwards; the value returned is that file's
		// content, not anything returned by setKey, so these two steps must stay in this order.
		HuaShiJni.setKey(1, src);

		byte[] r = loadHuasShiKeyInFile(filePre, 1);

		System.out.println("decodeMainKey DES:" + r.length + " bytes");

		return r;
	}

	/**
	 * Splits a wrapped blob into key bytes and trailing check bytes: 16 or more bytes give a
	 * 16-byte key, 8 to 15 give an 8-byte key, and fewer than 8 leave check null. For example, 20
	 * bytes from makeEncryptKey split into 16 + 4. A null input returns null, which every save
	 * method turns into false.
	 */
	private byte[][] getSaveKey(byte[] bs) {
		if (bs == null)
			return null;
		System.out.println("getSaveKey>>" + bs.length + " bytes");
		byte[] check = null;
		if (bs.length >= 16) {
			check = Arrays.copyOfRange(bs, 16, bs.length);
			bs = Arrays.copyOf(bs, 16);
		} else if (bs.length >= 8) {
			check = Arrays.copyOfRange(bs, 8, bs.length);
			bs = Arrays.copyOf(bs, 8);
		}
		// A 16-byte key whose second half is all zero is cut to 8 bytes, so it is written as a
		// single-length key.
		if (bs.length == 16) {
			int i = 8;
			for (; i < 16; i++) {
				if (bs[i] != 0) {
					break;
				}
			}
			if (i >= 16) {
				bs = Arrays.copyOf(bs, 8);
			}
		}
		System.out.println("getSaveKey bs:>>" + bs.length + " bytes CHECK:"
				+ HEX.bytesToHex(check));
		return new byte[][] { bs, check };
	}

	@Override
	public void setWorkKey(HashMap<String, byte[]> keyMap) throws PayException {
		try {
			// All five writes run even if an earlier one fails; only PIK and the three MAK results
			// decide success, while the ADK result is just logged. A missing map entry makes its
			// save return false.
			boolean savePik = savePik(keyMap.get("PIK"));
			boolean saveMak = saveMak(keyMap.get("MAK"));
			boolean saveMak_E = saveMak_E(keyMap.get("MAK"));
			boolean saveMak_D = saveMak_D(keyMap.get("MAK"));
			boolean saveAdk = saveAdk(keyMap.get("ADK"));
			System.out.println("savePik:" + savePik);
			System.out.println("saveMak:" + saveMak);
			System.out.println("saveMak_E:" + saveMak_E);
			System.out.println("saveMak_D:" + saveMak_D);
			System.out.println("saveAdk:" + saveAdk);
			if (!(savePik && saveMak && saveMak_E && saveMak_D))
				throw new PayException("设置工作密钥失败");
		} catch (Exception e) {
			// Also catches the PayException thrown just above and rewraps it with the same
			// message.
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] encrypt(byte[] bs, String keyName) throws PayException {
		System.out.println("encrypt:S:" + HEX.bytesToHex(bs));
		try {
			// Always uses the I_MAK_E slot, whatever keyName is; output whose length differs from
			// the input is treated as failure and returns null.
			byte[] rs = ped.calcDES((byte) I_MAK_E, bs, Ped.DES_MODE_ENCRYPT);
			if (bs.length != rs.length)
				return null;
			System.out.println("encrypt:R:" + HEX.bytesToHex(rs));
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PayException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] decrypt(byte[] bs, String keyName) throws PayException {
		System.out.println("decrypt:S:" + HEX.bytesToHex(bs));
		try {
			// Mirrors encrypt, but uses the I_MAK_D slot in decrypt mode.
			byte[] rs = ped.calcDES((byte) I_MAK_D, bs, Ped.DES_MODE_DECRYPT);
			if (bs.length != rs.length)
				return null;
			System.out.println("decrypt:R:" + HEX.bytesToHex(rs));
			return rs;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PayException(e.getMessage(), e);
		}
	}

	/**
	 * Resolves name under filePre and creates missing parent directories as a side effect, so
	 * writeFile can write into a fresh directory.
	 */
	private File getFile(String name) {
		String p = filePre + name;
		System.out.println("file:" + p);
		File f = new File(p);
		File pf = f.getParentFile();
		if (!pf.exists()) {
			f.getParentFile().mkdirs();
		}
		return f;
	}

	@Override
	public void writeFile(String name, byte[] data) {
		File f = getFile(name);
		// Passing null data deletes the stored file instead of writing it.
		if (data == null) {
			f.delete();
		} else {
			Files.writeFile(f, data);
		}
	}

	@Override
	public byte[] readFile(String name) {
		return Files.readFile(getFile(name));
	}

	@Override
	public byte[] sendData(byte[] bs) {
		// The "Server" config entry is the endpoint; any network exception is printed and reported
		// as a null response.
		String serv = conf.getConfig("Server");
		try {
			return Util.doNet(serv, bs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public byte[] mac(byte[] bs) throws PayException {
		// Computes the MAC on the I_MAK slot and keeps only the first 8 bytes of the device
		// result.
		byte[] rs = ped.getMac((byte) I_MAK, bs, 101);
		System.out.println("mac result :"
				+ (rs == null ? "null" : HEX.bytesToHex(rs)));
		return Arrays.copyOf(rs, 8);
	}

	@Override
	public PosConfig getConfig() {
		return conf;
	}

	/**
	 * Serialises the whole static map with LEDataOutputStream and overwrites params.bin each time.
	 */
	private void writeParams() {
		LEDataOutputStream dos = new LEDataOutputStream();
		dos.writeObject(map);
		writeFile("params.bin", dos.toByteArray());
	}

	/**
	 * Encrypts key under keykey and appends the first 4 bytes of key's encryption of 8 zero bytes
	 * as a check value, so a 16-byte ciphertext becomes 20 bytes that getSaveKey splits back into
	 * 16 + 4. If encryption throws, key is returned unchanged with no check appended.
	 */
	static byte[] makeEncryptKey(byte[] keykey, byte[] key) {
		try {
			byte[] rs = DES.autoEncrypt(keykey, key);
			byte[] check = new byte[8];
			check = DES.autoEncrypt(key, check);
			rs = Arrays.copyOf(rs, rs.length + 4);
			System.arraycopy(check, 0, rs, rs.length - 4, 4);
			key = rs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	@Override
	public void setParam(HashMap<String, String> map) {
		String s = map.get("MainKey");
		if (s != null) {
			// The transfer key must exist first: saveMainKey writes from source type 1 index 1,
			// which is the slot saveTrslateKey fills.
			boolean r = saveTrslateKey();
			System.out.println("saveTrslateKey:" + r);
			byte[] rs = HEX.hexToBytes(s);
			System.out.println("SRC:" + s.length() / 2 + " bytes");
			rs = decodeMainKey(rs);
			// Encrypts 8 zero bytes under the decoded main key to get its check value, which is
			// only logged here.
			byte[] bs = new byte[8];
			try {
				bs = DES.autoEncrypt(rs, bs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("CHECK:" + HEX.bytesToHex(bs));
			rs = makeEncryptKey(TKS_KEY, rs);
			System.out.println(rs.length + " bytes");
			r = saveMainKey(rs);
			System.out.println("save main key:" + r);
			// A failed write throws before the map is merged or saved; success sets the download
			// flag through onMasterKeyDownSuccess.
			if (!r) {
				throw new RuntimeException("设置主密钥失败!");
			}else{
				onMasterKeyDownSuccess(context);
			}
		}
		// Merges every entry, including the MainKey hex itself, into the static map and persists
		// it.
		WangPos3.map.putAll(map);
		writeParams();
	}

	@Override
	public void setParam(String name, String value) {
		map.put(name, value);
		writeParams();
	}

	@Override
	public Card encrypt(Card c) {
		// Works on a clone so the caller's Card is untouched; it only replaces '=' separators with
		// 'D' in the track data and PAN and does no encryption.
		c = c.clone();
		if (c.magneticCardData2 != null)
			c.magneticCardData2 = c.magneticCardData2.replace('=', 'D');
		if (c.magneticCardData3 != null)
			c.magneticCardData3 = c.magneticCardData3.replace('=', 'D');
		if (c.pan != null)
			c.pan = c.pan.replace('=', 'D');
		return c;
	}

	/**
	 * Wrapping key shared by getHuashiSaveKey, makeEncryptKey and the transfer key write.
	 */
	private static final byte[] TKS_KEY = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	/**
	 * 标记是否已经下载了主密钥
	 */
	private static final String HuaShiMasterKey4Pos3 = "HuqPreWtt3_EiVmvErkqNigsky";

	/**
	 * Probes for the transfer key by wrapping a fixed test key and writing it from type 1 index 1
	 * into type 2 index 0x3f. Success is taken to mean the transfer key is present, and each probe
	 * overwrites that slot.
	 */
	private boolean isHasWriteTEK(){
	    byte[] maiKey = HEX.hexToBytes("11111111111111112222222222222222");
			byte[] rs = makeEncryptKey(TKS_KEY, maiKey);
	    byte[][] ms = getSaveKey(rs);
	    
	    int bwriteTek = 0x3f;
	    //提取TEK的校验码与实际的TEK校验码对比，如果相同，基本可以认为TEK已经写过
	    return ped.writeKey(1, 1, 2, bwriteTek, 0, ms[0], ms[0].length>0?1:0, ms[1]);
	}
	
	/**
	 * 写传送密钥
	 */
	private boolean saveTrslateKey() {
		//如果写过,就不写了
		boolean isHasWriteTEK = isHasWriteTEK();
	    Log.e(Tag, "isHasWriteTEK " + isHasWriteTEK);
	    if(isHasWriteTEK){
	        return true;
	    }
	    //如果没有写过,则传送密钥没有写过
		return ped.writeKey(0, 0, 1, 1, 0, TKS_KEY, 0, null);
	}

	/**
	 * Writes the main key from the transfer slot (type 1, index 1) into type 2 index I_MAIN; mode
	 * is 1 whenever key bytes are present.
	 */
	private boolean saveMainKey(byte[] rs) {
		byte[][] ms = getSaveKey(rs);
		if (ms != null) {
			System.out.println("srcKeyType:1");
			System.out.println("srcKeyIdx:1");
			System.out.println("dstKeyType:2");
			System.out.println("dstKeyIdx:" + I_MAIN);
			System.out.println("algthflag:0");
			System.out.println("dstKeyLen:" + ms[0].length);
			System.out.println("bufIn:" + ms[0].length + " bytes");
			System.out.println("mode:" + (ms[0].length > 0 ? 1 : 0));
			System.out.println("checkbuflen:" + ms[1].length);
			System.out.println("aucCheckBufIn:" + HEX.bytesToHex(ms[1]));
			return ped.writeKey(1, 1, 2, I_MAIN, 0, ms[0], ms[0].length>0?1:0, ms[1]);
		}
		return false;
	}

	/**
	 * Writes the PIK under the main key slot (type 2, I_MAIN) into type 3 index I_PIK; here mode
	 * depends on whether check bytes exist, not on key length.
	 */
	private boolean savePik(byte[] ks) {
		byte[][] pik = getSaveKey(ks);
		if (pik != null) {
			System.out.println("PIK:" + HEX.bytesToHex(ks));
			return ped.writeKey(2, I_MAIN, 3, I_PIK, 0, pik[0], pik[1].length > 0 ? 1 : 0,
					pik[1]);
		}
		return false;
	}

	private boolean saveMak(byte[] ks) {
		byte[][] mak = getSaveKey(ks);
		if (mak != null) {
			System.out.println("MAK:" + HEX.bytesToHex(ks));
			byte[] bs = mak[0];
			// An 8-byte MAK is doubled to K|K, so 16 bytes are always written. The same MAK is
			// stored three times, as types 4, 6 and 5 at I_MAK, I_MAK_E and I_MAK_D, for mac,
			// encrypt and decrypt.
			if (bs.length == 8) {
				bs = Arrays.copyOf(bs, 16);
				System.arraycopy(bs, 0, bs, 8, 8);
			}
			return ped.writeKey(2, I_MAIN, 4, I_MAK, 0, bs, mak[1].length > 0 ? 1 : 0,
					mak[1]);
		}
		return false;
	}

	private boolean saveMak_E(byte[] ks) {
		byte[][] mak = getSaveKey(ks);
		if (mak != null) {
			System.out.println("MAK:" + HEX.bytesToHex(ks));
			byte[] bs = mak[0];
			if (bs.length == 8) {
				bs = Arrays.copyOf(bs, 16);
				System.arraycopy(bs, 0, bs, 8, 8);
			}
			return ped.writeKey(2, I_MAIN, 6, I_MAK_E, 0, bs, mak[1].length > 0 ? 1 : 0,
					mak[1]);
		}
		return false;
	}

	private boolean saveMak_D(byte[] ks) {
		byte[][] mak = getSaveKey(ks);
		if (mak != null) {
			System.out.println("MAK:" + HEX.bytesToHex(ks));
			byte[] bs = mak[0];
			if (bs.length == 8) {
				bs = Arrays.copyOf(bs, 16);
				System.arraycopy(bs, 0, bs, 8, 8);
			}

			return ped.writeKey(2, I_MAIN, 5, I_MAK_D, 0, bs, mak[1].length > 0 ? 1 : 0,
					mak[1]);
		}
		return false;
	}

	private boolean saveAdk(byte[] ks) {
		byte[][] adk = getSaveKey(ks);
		if (adk != null) {
			System.out.println("ADK:" + HEX.bytesToHex(ks));
			// The source index is the literal 2, not I_MAIN, so the ADK stays tied to slot 2 if
			// I_MAIN is reassigned.
			return ped.writeKey(2, 2, 6, I_ADK, 0, adk[0], adk[1].length > 0 ? 1 : 0, adk[1]);
		}
		return false;
	}

	/**
	 * Keeps only the part of the track before the first '=' (or, if none, the first 'D') as the
	 * PAN. It then opens the device PIN dialog with a 30000 ms timeout.
	 */
	public void getPin(String card) {
		int i = card.indexOf('=');
		if (i < 0)
			i = card.indexOf('D');
		if (i >= 0)
			card = card.substring(0, i);
		ped.showTPPwdDialog("请输入密码", 3, "0,6", card, 0, 30000L);
	}

	/**
	 * Writes the same main key into indices 2, 3 and 4 by reassigning the static I_MAIN. It resets
	 * I_MAIN to 2 before the PIK and MAK writes, so those are wrapped under slot 2 and I_MAIN
	 * stays 2 afterwards.
	 */
	public void testPedManager() {
        // 导入主密钥
        byte[] tmk=HEX.hexToBytes("074DAE9E0F3C5A5A074DAE9E0F3C5A5A");
        byte[] key1 = HEX.hexToBytes("904454E2F2ED9AE30E8AAF60D2AD23E0");
        byte[] ksn1 = HEX.hexToBytes("7D76FC9EABF97600");

        boolean isSuccess;
        //写传送密钥
        isSuccess = saveTrslateKey();
        System.out.println("写传送密钥:" + isSuccess);

        //写主密钥
        isSuccess = saveMainKey(makeEncryptKey(TKS_KEY,tmk));
        System.out.println("saveMainKey:" + isSuccess +", main key index is "+I_MAIN);

        I_MAIN = 3;
        isSuccess = saveMainKey(makeEncryptKey(TKS_KEY,tmk));
        System.out.println("saveMainKey:" + isSuccess +", main key index is "+I_MAIN);

        I_MAIN = 4;
        isSuccess = saveMainKey(makeEncryptKey(TKS_KEY,tmk));
        System.out.println("saveMainKey:" + isSuccess +", main key index is "+I_MAIN);

        System.out.println("\n\n准备把 main key index to be 2");
        I_MAIN = 2;
        //写PIK密钥
        isSuccess = savePik(makeEncryptKey(tmk,HEX.hexToBytes("11111111111111112222222222222222")));
        System.out.println("savePik:" + isSuccess);

        //写MAK密钥
        isSuccess = saveMak(makeEncryptKey(tmk,HEX.hexToBytes("11111111111111112222222222222222")));
        System.out.println("saveMak:" + isSuccess);
    }

	/**
	 * Loads keys, computes a device MAC and compares it with Util.yinlianMac over the same bytes.
	 * It always returns true; MAC errors are only printed.
	 */
	public boolean test() throws Exception {
        // 导入主密钥
        byte[] tmk=HEX.hexToBytes("074DAE9E0F3C5A5A074DAE9E0F3C5A5A");
        byte[] key1 = HEX.hexToBytes("904454E2F2ED9AE30E8AAF60D2AD23E0");
        boolean isSuccess;
        byte[] mak= HEX.hexToBytes("7D76FC9EABF97600");

        //写主密钥
        isSuccess = saveMainKey(makeEncryptKey(TKS_KEY,tmk));
        System.out.println("saveMainKey:" + isSuccess);

        //写PIK密钥
        isSuccess = savePik(HEX.hexToBytes("612BC94850CE75D9F5C55E17B876CAE914638047"));
        System.out.println("savePik:" + isSuccess);

        //写MAK密钥
        isSuccess = saveMak(HEX.hexToBytes("3F7AF1DAA5902816000000000000000070A13218"));
        System.out.println("saveMak:" + isSuccess);

		byte[] mac;
		byte[] macData = HEX
				.hexToBytes("0200302004C020C0981100000000000000000105269002100006339F260801990A03EBA977109F2701809F101307010103A0A000010A010000000000804624379F3704D24A641E9F36020297950500800408009A031512099C01009F02060000000000015F2A02015682027C009F1A0201569F03060000000000009F33034060009F34034203009F3501219F1E08373737373737373305F240319123157106225760015474591D1912201157919105A0862257600154745915F340101500B50424F43204352454449549F120E434D4220435245444954434152444F08A0000003330101028408A0000003330101029F0902002003737373737373733353535353535353535353535353535313536989BEF68D05B033A2600000000000000001322151209000500");

		// The MAC input becomes the sequence 0, 1, 2, …; the hex string only fixes its length.
		for(int i = 0;i<macData.length;i++){
			macData[i] = (byte)i;
		}
		try {
			System.out.println("开始调用mac");
			mac = mac(macData);
			System.out
					.println("mac result:" + HEX.bytesToHex(mac));
            byte[] tmac = Util.yinlianMac(macData, mak);
            System.out.println("MAC:" + Arrays.equals(mac, tmac));
			System.out
					.println("MAC:" + HEX.bytesToHex(mac));
			System.out.println("MAC:" + HEX.bytesToHex(tmac));
		} catch (Exception e) {
			System.out.println("mac error:" + e.getLocalizedMessage());
		}

		return true;
	}

	/**
	 * Prefs file named "sd_" plus the package name, private mode; the boolean stored under
	 * HuaShiMasterKey4Pos3 is shared by isHasMasterKey, onMasterKeyDownSuccess and delMasterKey.
	 */
	private static SharedPreferences getMasterKeySharedPreferences(Context context){
		String packageName = context.getApplicationInfo().packageName;
		return context.getSharedPreferences(String.format("sd_%s", packageName), Context.MODE_PRIVATE);
	}

	@Override
	public boolean isHasMasterKey(Context context) throws IOException {
		Log.i(Tag,"isHasMasterKey");
		SharedPreferences sharedPreferences = getMasterKeySharedPreferences(context);
		return sharedPreferences.getBoolean(HuaShiMasterKey4Pos3,false);
	}

	@Override
	public void onMasterKeyDownSuccess(Context context) {
		Log.i(Tag,"onMasterKeyDownSuccess");
		SharedPreferences sharedPreferences = getMasterKeySharedPreferences(context);
		// commit writes synchronously, so the flag is stored before this returns.
		sharedPreferences.edit().putBoolean(HuaShiMasterKey4Pos3,true).commit();
	}

	/**
	 * 清除主密钥已下载的标记
	 * @param context
	 * @throws IOException
	 */
	@Override
	public void delMasterKey(Context context) throws IOException {
		// Only the flag is cleared; the keys already written through the Ped are not touched.
		Log.i(Tag,"delMasterKey");
		SharedPreferences sharedPreferences = getMasterKeySharedPreferences(context);
		sharedPreferences.edit().putBoolean(HuaShiMasterKey4Pos3,false).commit();
	}
}
