/*
 * Base for a payment terminal that keeps merchant and terminal parameters in a static map shared
 * by all instances. Missing keys fall back to PosConfig. The constructor creates the key
 * directory, hands its path to HuaShiJni.init, then loads saved parameters from params.bin through
 * the subclass's readFile. Subclasses supply master-key handling and file storage, while batch and
 * order numbers come from counters persisted by SDUtil.
 */
package cn.zenvavan.pos.posImpl;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.zenvavan.pay.UnionPay.IPos;
import cn.zenvavan.pay.UnionPay.PosConfig;
import cn.zenvavan.pay.UnionPay.channel.HuaShiJni;
import cn.zenvavan.pay.Util;
import cn.zenvavan.pos.action.util.SDUtil;
import cn.zenvavan.util.data.LEDataInputStream2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@TargetApi(9)
abstract public class IWangPos implements IPos {
	protected static String Tag;
	protected final Context context;
	protected final PosConfig conf;
	protected final String Channel;
	protected String filePre;

	/**
	 * readFile runs in the subclass while this constructor is still executing, so an override may
	 * rely only on static state or fields assigned here.
	 */
	public IWangPos(Context context, PosConfig config) throws IOException {
		// Tag is static, so it always holds the class name of the most recently constructed
		// instance.
		Tag = this.getClass().getName();
		SDUtil.init(context);
		this.context = context;
		this.conf = config;
		Channel = config.getConfig("Channel");

		filePre = getHuaShiMainKeyCacheFile(context);
		Log.i(Tag, "HuaShiJni init -->" + filePre);
		HuaShiJni.init(filePre);

		try {
			byte[] bs = readFile("params.bin");
			Log.i(Tag, "IWangPos bs -->"+bs);
			if (bs != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> temp = (HashMap<String, String>) new LEDataInputStream2(bs).readObject();
				// only key names are logged, the values may hold the main key
				Log.i(Tag, "IWangPos map -->"+ map.keySet());
				map.putAll(temp);
			}
		} catch (Exception e) {
			 // A missing, unreadable or malformed params.bin is only printed, and construction
			 // continues with whatever the shared map already held.
			 e.printStackTrace();
		}
	}

	public final static String newFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cashier/files/huashi";
	/**
	 * Creates the directory and an empty file named key inside it if either is absent. It returns
	 * the directory path, with its trailing slash, rather than the file path.
	 */
	public static final String getHuaShiMainKeyCacheFile(Context context) throws IOException {
		 String path = newFilePath+"/pos/huashi/keyfile/";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		File mainKeyCacheFile = new File(file , "key");
		if (!mainKeyCacheFile.exists()) {
			mainKeyCacheFile.createNewFile();
		}
		return path ;
	}
	
	
	public abstract void onMasterKeyDownSuccess(Context context) throws IOException;
	
	public abstract boolean isHasMasterKey(Context context) throws IOException;
	
	public abstract void delMasterKey(Context context) throws IOException;
	

	protected static HashMap<String, String> map = new HashMap<String, String>();
	protected static String operator;
	/**
	 * Saved parameters take precedence, and PosConfig is consulted only when the shared map has no
	 * entry. The result is null when neither has the key.
	 */
	protected String getValue(String key) {
		String v = map.get(key);
		if (v == null) {
			v = conf.getConfig(key);
		}
		return v;
	}

	@Override
	public String getTerminalNo() {
		return getValue("TerminalNo");
	}

	@Override
	public String getMerchantNo() {
		return getValue("MerchantNo");
	}

	public String getMerchantName() {
		return getValue("MerchantName");
	}
	@Override
	public String getBatchNo() {
		return SDUtil.getHuashiBatchNumber();
	}

	@Override
	public String getNumber() {
		// Returns the stored counter formatted with width 6, then saves the counter plus one. For
		// example, a stored 41 yields the string for 41 and leaves 42 for the next call.
		int number = SDUtil.getHuaShiOrderNumber();
		String ret = Util.to(number, 6);
		number++;
		SDUtil.saveHuaShiOrderNumber(number);
		return ret;
	}
	public void setOperator(String operator) {
		IWangPos.operator = operator;
	}
	public String getOperator() {
		return operator;
	}

}
