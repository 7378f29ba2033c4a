/*
 * Keeps a POS app's data on the device: single int and string values go to ShareDataLocal under
 * fixed string keys, and lists of Parcelable records go to CacheService2 under a CRC64 hash of a
 * string key. init must run first, because mShareDataLocal stays null until then and every int or
 * string accessor would throw NullPointerException. Each add and del method loads the whole list,
 * changes it in memory and writes all of it back, and it skips the write when the load returned
 * null. Every method except doSync is static synchronized, so these read-modify-write steps on the
 * same class lock do not interleave across threads.
 */
package cn.zenvavan.pos.action.util;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import cn.zenvavan.pos.vo.HuaShiData;
import cn.zenvavan.pos.vo.SiChuanUnionData;
import cn.zenvavan.pos.vo.YiTongData;
import cn.zenvavan.wall.cache.CacheService2;
import cn.zenvavan.wall.local.ShareDataLocal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 用于处理需要持久化到手机存储空间的数据
 */
public class SDUtil {
	private static final String Tag = "SDUtil";
	/**
	 * Prefix joined with mcode, so each mcode has its own store id, for example mcode "01" uses
	 * key "StoreKey_StoreId_01".
	 */
	private static final String StoreKey_StoreId = "StoreKey_StoreId_";
	
	public static synchronized String getStoreId(String mcode) {
		return getStringShareDataLocalValue(StoreKey_StoreId+mcode, null);
	}
	
	public static synchronized void saveStoreId(String mcode,String storeId) {
		saveStringShareDataLocalValue(StoreKey_StoreId+mcode, storeId);
	}
	 
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is only used inside static
	 * synchronized methods, which all lock the class. The pattern yyMMdd always gives six digits.
	 */
	private static SimpleDateFormat bathcNoSDF = new SimpleDateFormat("yyMMdd");
	// 冲正次数
	private static final String StoreKey_ChongZhengTimes = "StoreKey_ChongZhengTimes";
	// 自动冲正次数
	private static final String StoreKey_CashierAutoReversalTimes = "StoreKey_CashierAutoReversalTimes";

	/**
	 * Shares its key with saveAutoChongZhengTimes and onAutoChongZhengSuccess, so a reset to 0 in
	 * the latter is what this returns next. Returns 0 if nothing was saved.
	 */
	public static synchronized int getAutoChongZhengTimes() {
		return getIntShareDataLocalValue(StoreKey_ChongZhengTimes,0);
	}
	public static synchronized void saveAutoChongZhengTimes(int times) {
		saveIntShareDataLocalValue(StoreKey_ChongZhengTimes,times);
	}
	/**
	 * 清除自动冲正次数
	 */
	public static synchronized void onAutoChongZhengSuccess() {
		saveIntShareDataLocalValue(StoreKey_ChongZhengTimes,0);
	}
	/**
	 * Kept under its own key, so it counts apart from the ChongZheng counter above.
	 */
	public static synchronized int getCashierAutoReversalTimes() {
		return getIntShareDataLocalValue(StoreKey_CashierAutoReversalTimes,0);
	}
	public static synchronized void saveCashierAutoReversalTimes(int times) {
		saveIntShareDataLocalValue(StoreKey_CashierAutoReversalTimes,times);
	}
	
	/**
	 * bathcNo = YYMMdd
	 * @return
	 */
	public static synchronized String getHuashiBatchNumber() {
		// 长度<=6
		Date nowDate = new Date();
		// Gives the same value as getYiTongBatchNumber on the same day.
		return bathcNoSDF.format(nowDate);
	}

	
	private static ShareDataLocal mShareDataLocal = null;
	public static synchronized void init(Context context) {
		System.out.println("SDUtil init :"+context.getPackageName());
		
        // Starts the cache service for this package before the key-value store is bound.
        CacheService2.start(context,context.getPackageName());
		mShareDataLocal = ShareDataLocal.getInstance(context);
		
	}
	
	protected static synchronized void saveParcelableList(
			Context context, String dataCacheKey,
			ArrayList<? extends Parcelable> dataList) {
		try {
			// The string key is hashed to a long with CRC64, the same hash the load path uses, so
			// a save and a load with equal strings reach the same entry. Failures are only logged,
			// so callers cannot tell that a save did not happen.
			CacheService2.saveDataList2Cache(context,CacheService2.Crc64Long(dataCacheKey),dataList);
			
			Log.i(Tag,"\n"+"saveParcelableList,"+"\n"
					+"key-->"+dataCacheKey+","
					+"\n"+"size-->"
					+dataList.size()+","
					+"\n"+"data--->"+dataList);
		} catch (Exception e) {
			Log.e(Tag,"saveParcelableList,"+"key-->"+dataCacheKey
					+",error-->"+e.getLocalizedMessage());
			e.printStackTrace();
		}

	}
	
	
	protected static synchronized <T extends Parcelable> ArrayList<T> loadParcelableList(
			Context context, String dataCacheKey) {
		
		try {
			// Delegates to the long overload; the IllegalStateException it throws on a read
			// failure is caught below and turned into null.
			ArrayList<T> res = loadParcelableList(context,CacheService2.Crc64Long(dataCacheKey));
			
			Log.i(Tag,"\n"+"loadParcelableList,"+"\n"
					+"key-->"+dataCacheKey+","
					+"\n"+"size-->"
					+res.size()+","
					+"\n"+"data--->"+res);
			return res;
		} catch (Exception e) {
			Log.e(Tag,"loadParcelableList,"+"key-->"+dataCacheKey
					+",error-->"+e.getLocalizedMessage());
			e.printStackTrace();
		}
		// Any failure, such as a cache that cannot be read, ends in null, so the add and del methods
		// do not save over the stored list. Nothing stored yet is an empty list.
		return null;
		
	}
	
	/**
	 * Builds a new list from what the cache returned; the casts to T are unchecked, so a wrong
	 * element type only shows up as ClassCastException where the caller uses it.
	 */
	protected static synchronized <T extends Parcelable> ArrayList<T> loadParcelableList(
			Context context, long dataCacheKey) {
		
		ArrayList<T> res = new ArrayList<T>();
		ArrayList<Parcelable> dataList = null;
		try {
			dataList = CacheService2.loadCachedDataList(context,dataCacheKey);
		} catch (Exception e) {
			Log.e(Tag,"loadParcelableList error,"+e.getLocalizedMessage());
			// Rethrown rather than swallowed, so the string-key overload can tell a failed read
			// (null) from an empty store (empty list).
			throw new IllegalStateException(e.getLocalizedMessage(), e);
		}
		if(dataList==null)
			dataList = new ArrayList<Parcelable>();
		for(Parcelable p : dataList) {
			res.add((T)p);
		}
 
		return res;
		
	}
	protected static synchronized void saveIntShareDataLocalValue(String key,Integer value) {
		// Unboxing a null Integer would throw NullPointerException, so null goes through the
		// string setter instead.
		if(value==null)
			mShareDataLocal.setStringValue(key, null);
		else
			mShareDataLocal.setIntValue(key, (int)value);
		Log.i(Tag,"\n"+"saveIntShareDataLocalValue,"+"\n"
				+"key-->"+key+","
				+"\n"+"value-->"
				+value);
	}
	protected static synchronized Integer getIntShareDataLocalValue(String key,Integer def) {
		// def is handed to the store as the fallback value.
		Integer value = mShareDataLocal.getIntValue(key, def);
		Log.i(Tag,"\n"+"getIntShareDataLocalValue,"+"\n"
				+"key-->"+key+","
				+"\n"+"value-->"
				+value+","+"\n"+"default-->"
				+def);
		return value;
	}
	protected static synchronized void saveStringShareDataLocalValue(String key,String value) {
		mShareDataLocal.setStringValue(key, value);
		Log.i(Tag,"\n"+"saveStringShareDataLocalValue,"+"\n"
				+"key-->"+key+","
				+"\n"+"value-->"
				+value);
	}
	protected static synchronized String getStringShareDataLocalValue(String key,String def) {
		String value = mShareDataLocal.getStringValue(key, def);
		Log.i(Tag,"\n"+"getStringShareDataLocalValue,"+"\n"
				+"key-->"+key+","
				+"\n"+"value-->"
				+value+","+"\n"+"default-->"
				+def);
		return value;
	}
	
	
	private static final String StoreKey_HuashiData = "SDUtil_StoreKey_HuashiData";
	public static synchronized void addHuaShiData(Context context, HuaShiData data) {
		Log.e("SDUtil","addHuaShiData :"+data);
		ArrayList<HuaShiData> huaShiDatas = getHuashiData(context);
		if (huaShiDatas == null) {
			return;
		}
		// The new record goes to the end, so the list is oldest first.
		huaShiDatas.add(data);
		// 达到2000条时只保留最近的1500条
		int n = huaShiDatas.size();
		// Example: 1999 stored plus this one gives n = 2000, so subList(500, 2000) keeps the 1500
		// newest. subList is a view of the old list, hence the copy into a new ArrayList.
		if(n>=2000) {
			ArrayList<HuaShiData> tempDatas = new ArrayList<HuaShiData>();
			tempDatas.addAll(huaShiDatas.subList(n-1500, n));
			huaShiDatas = tempDatas;
			System.gc();
		}
		saveHuaShiData(context, huaShiDatas);
	}
	
	public synchronized static ArrayList<HuaShiData> getHuashiData(Context context) {
		return loadParcelableList(context, StoreKey_HuashiData);
	}
	public synchronized static void saveHuaShiData(Context context, ArrayList<HuaShiData> huaShiDatas) {
		saveParcelableList(context, StoreKey_HuashiData, huaShiDatas);
	}
	public static synchronized void delHuaShiData(Context context,HuaShiData data) {
		ArrayList<HuaShiData> huaShiDatas = getHuashiData(context);
		if (huaShiDatas == null) {
			return;
		}
		// Uses HuaShiData.equals and removes only the first match; if none matches, the list is
		// saved back unchanged.
		huaShiDatas.remove(data);
		saveHuaShiData(context, huaShiDatas);
	}

	private static final String StoreKey_PosOrderNumber = "SDUtil_StoreKey_PosOrderNumber";

	/**
	 * 获取当次新交易流水号
	 * 
	 * @return int
	 */
	public synchronized static int getHuaShiOrderNumber() {
		// When nothing is stored, the default counts whole 3-minute steps (180000 ms) since base:
		// at base + 540000 ms it is 3. The value is cast from long to int.
		long base = 1440148864000L;
		long now = System.currentTimeMillis();
		int defvalue = (int) ((now - base) / (3 * 60000));
		return getIntShareDataLocalValue(StoreKey_PosOrderNumber, defvalue);
	}

	/**
	 * 保存更新后的交易流水号
	 * 
	 * @param orderNumber
	 *            更新后交易流水号
	 */
	public synchronized static void saveHuaShiOrderNumber(int orderNumber) {
		saveIntShareDataLocalValue(StoreKey_PosOrderNumber, orderNumber);
	}

	private static final String StoreKey_XGDPosOrderNumber = "StoreKey_XGDPosOrderNumber";

	/**
	 * 获取当次新交易流水号
	 * 
	 * @return int
	 */
	public synchronized static int getXGDPosOrderNumber() {
		// Same default rule as getHuaShiOrderNumber, but its own key, so the two counters advance
		// apart.
		long base = 1440148864000L;
		long now = System.currentTimeMillis();
		int defvalue = (int) ((now - base) / (3 * 60000));
		return getIntShareDataLocalValue(StoreKey_XGDPosOrderNumber, defvalue);
	}

	/**
	 * 保存更新后的交易流水号
	 * 
	 * @param orderNumber
	 *            更新后交易流水号
	 */
	public synchronized static void saveXGDPosOrderNumber(int orderNumber) {
		saveIntShareDataLocalValue(StoreKey_XGDPosOrderNumber, orderNumber);
	}

	private static final String StoreKey_YiTongPosOrderNumber = "StoreKey_YiTongPosOrderNumber";

	/**
	 * 获取当次新交易流水号
	 * 
	 * @return int
	 */
	public synchronized static int getYiTongPosOrderNumber() {
		// Same default rule again under a separate key.
		long base = 1440148864000L;
		long now = System.currentTimeMillis();
		int defvalue = (int) ((now - base) / (3 * 60000));
		return getIntShareDataLocalValue(StoreKey_YiTongPosOrderNumber,
				defvalue);
	}

	/**
	 * 保存更新后的交易流水号
	 * 
	 * @param orderNumber
	 *            更新后交易流水号
	 */
	public synchronized static void saveYiTongPosOrderNumber(int orderNumber) {
		saveIntShareDataLocalValue(StoreKey_YiTongPosOrderNumber, orderNumber);
	}

	/**
	 * 获取易通当次批次号
	 * 
	 * @return String
	 */
	public synchronized static String getYiTongBatchNumber() {
		// bathcNo = YYMMdd
		Date nowDate = new Date();
		return bathcNoSDF.format(nowDate);
	}

	private static final String StoreKey_YiTongData = "StoreKey_YiTongData";

	public synchronized static ArrayList<YiTongData> getYiTongData(Context context) {
		return loadParcelableList(context, StoreKey_YiTongData);
	}

	public synchronized static void saveYiTongData(Context context, ArrayList<YiTongData> yiTongDatas) {
		saveParcelableList(context, StoreKey_YiTongData, yiTongDatas);
	}

	public synchronized static void addYiTongData(Context context,
			YiTongData data) {
		ArrayList<YiTongData> yiTongDatas = getYiTongData(context);
		if (yiTongDatas == null) {
			return;
		}
		yiTongDatas.add(data);
		saveYiTongData(context, yiTongDatas);
	}

	public static synchronized void delYiTongData(Context context,
			YiTongData data) {
		ArrayList<YiTongData> yiTongDatas = getYiTongData(context);
		if (yiTongDatas == null) {
			return;
		}
		yiTongDatas.remove(data);
		saveYiTongData(context, yiTongDatas);
	}

	private static final String StoreKey_UnipayData = "StoreKey_UnipayData";

	/**
	 * 获取银联当次新交易流水号
	 * 
	 * @return int
	 */
	public synchronized static int getUnipayOrderNumber() {
		// Starts at 1 when nothing is saved; despite its name, StoreKey_UnipayData holds this int
		// number, not a list.
		int defvalue = 1;
		return getIntShareDataLocalValue(StoreKey_UnipayData, defvalue);
	}

	/**
	 * 保存更新后的交易流水号
	 * 
	 * @param orderNumber
	 *            更新后交易流水号
	 */
	public synchronized static void saveUnipayOrderNumber(int orderNumber) {
		saveIntShareDataLocalValue(StoreKey_UnipayData, orderNumber);
	}

	private static final String StoreKey_SCUnionData = "SDUtil_StoreKey_SCUnionData";

	public synchronized static void addSCUnionData(Context context, SiChuanUnionData data) {
		Log.i("SDUtil", "add sichuan union data: " + data);
		ArrayList<SiChuanUnionData> scUnionDatas = getSCUnionData(context);
		if (scUnionDatas == null) {
			return;
		}
		scUnionDatas.add(data);
		saveSCUnionData(context, scUnionDatas);
	}

	public static synchronized void delSCUnionData(Context context,
			SiChuanUnionData data) {
		ArrayList<SiChuanUnionData> scUnionDatas = getSCUnionData(context);
		if (scUnionDatas == null) {
			return;
		}
		// Matches on order number instead of equals. The break is needed: going on with a for-each
		// after remove would throw ConcurrentModificationException.
		for (SiChuanUnionData saved : scUnionDatas) {
			if (saved.getOrderNo().equals(data.getOrderNo())) {
				scUnionDatas.remove(saved);
				break;
			}
		}
		saveSCUnionData(context, scUnionDatas);
	}

	public synchronized static ArrayList<SiChuanUnionData> getSCUnionData(Context context) {
		return loadParcelableList(context, StoreKey_SCUnionData);
	}

	public synchronized static void saveSCUnionData(Context context,
			ArrayList<SiChuanUnionData> scUnionDatas) {
		saveParcelableList(context, StoreKey_SCUnionData, scUnionDatas);
	}

	public synchronized static void clearSiChuanUnionData(Context context) {
		// Clearing writes an empty list instead of deleting the entry, so a later load returns an
		// empty list.
		saveSCUnionData(context, new ArrayList<SiChuanUnionData>());
	}

	/**
	 * Not synchronized; runs the shell sync command, which flushes file system buffers to storage,
	 * and waits for it to end. Any failure is only printed.
	 */
	public static void doSync() {
		try {
			Process p = Runtime.getRuntime().exec("sync");
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
