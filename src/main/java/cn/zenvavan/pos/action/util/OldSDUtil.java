/*
 * Stores per-channel POS state: lists of saved swipe records go to CacheService, keyed by a CRC64
 * of a string key, and integer order numbers go to ShareDataLocal. init must run first, because it
 * starts CacheService and sets mShareDataLocal, which every int getter and setter dereferences.
 * List changes follow load, change, save, and a null from loading ends the change without saving.
 * Every public method except doSync is static synchronized on this class, so each load-change-save
 * finishes before another synchronized call starts.
 */
package cn.zenvavan.pos.action.util;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import cn.zenvavan.pos.vo.HuaShiData;
import cn.zenvavan.pos.vo.SiChuanUnionData;
import cn.zenvavan.pos.vo.YiTongData;
import cn.zenvavan.wall.cache.CacheService;
import cn.zenvavan.wall.local.ShareDataLocal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 本地数据保存工具类
 *
 */
public class OldSDUtil {
	
	private final static String Tag = "SDUtil";
	
	/**
	 * Stored data is found only through these exact strings (lists through their CRC64), so
	 * renaming a key leaves earlier data unreachable.
	 */
	private static final String StoreKey_PosOrderNumber = "SDUtil_StoreKey_PosOrderNumber";
	//保存华视本地刷卡交易list关键字
	private static final String StoreKey_HuashiData = "SDUtil_StoreKey_HuashiData";
	private final static String StoreKey_XGDPosOrderNumber = "StoreKey_XGDPosOrderNumber";

	//宜通支付编号
	private final static String StoreKey_YiTongPosOrderNumber = "StoreKey_YiTongPosOrderNumber";
	//宜通本地刷卡交易list关键字
	private final static String StoreKey_YiTongData = "StoreKey_YiTongData";
	
	private final static String StoreKey_SCUnionData = "SDUtil_StoreKey_SCUnionData";

	//unipay
	private final static String StoreKey_UnipayData = "StoreKey_UnipayData";
	
    /**
     * Batch numbers are six digits: two each for year, month and day. This shared formatter is
     * only used inside the synchronized batch-number methods.
     */
    private static SimpleDateFormat bathcNoSDF = new SimpleDateFormat("yyMMdd");

	
	/**
	 * 根据当前日期生成批次号
	 * 
	 * @return
	 */
	public synchronized static String getHuashiBatchNumber() {
		Date now = new Date();
		return bathcNoSDF.format(now);
	}

	
	//最多保存的本地刷卡数,最新的
	private static final int SDMaxSize = 5;
	//list超过最大限制后要截取的长度, 应<=SDMaxSize
	private static final int SDCutLength = 2;
	
	/**
	 * 川联本机保存一条刷卡
	 */
	public synchronized static void addSCUnionData(SiChuanUnionData data) {
		Log.i(Tag, "add sichuan union data");
		// Unlike addHuaShiData, this list has no size limit.
		ArrayList<SiChuanUnionData> datas = getSCUnionData();
		if (datas == null) {
			return;
		}
		datas.add(data);
		saveSCUnionData(datas);
	}
	
	/**
	 * 删除川联保存的刷卡
	 * @param data
	 */
	public synchronized static void delSCUnionData(SiChuanUnionData data) { 
		ArrayList<SiChuanUnionData> scUnionDatas = getSCUnionData(); 
		if (scUnionDatas == null) {
			return;
		}
		for (SiChuanUnionData saved : scUnionDatas) {
			// Records match by order number through equals, and only the first match is removed.
			if(saved.getOrderNo().equals(data.getOrderNo())){
				scUnionDatas.remove(saved);
				// Breaking at once is required, because continuing a for-each after removing from
				// the list would throw ConcurrentModificationException.
				break;
			}
		}
		// The list is saved even when no record matched, in which case it is unchanged.
		saveSCUnionData(scUnionDatas);
	}
	
	/**
	 * 获取四川银等保存的刷卡
	 * @return
	 */
	public synchronized static ArrayList<SiChuanUnionData> getSCUnionData() { 
		return loadParcelableList(StoreKey_SCUnionData);
	}
	
	/**
	 * 保存四川银等保存的刷卡
	 * @param data
	 */
	public synchronized static void saveSCUnionData(ArrayList<SiChuanUnionData> data) { 
		saveParcelableList(StoreKey_SCUnionData, data);
	}
	
	/**
	 * 清除本地保存的所有的四川银等刷卡
	 */
	public synchronized static void clearSiChuanUnionData() { 
		// Clearing stores an empty list rather than removing the cache entry.
		saveSCUnionData(new ArrayList<SiChuanUnionData>());
	}
	
	/**
	 * 获取unipay的定单号
	 * @return
	 */
	public synchronized static int getUnipayOrderNumber() { 
		// 1 is returned when no number has been saved yet.
		return getIntShareDataLocalValue(StoreKey_UnipayData, 1);
	}
	
	/**
	 * 保存unipay的定单号
	 * @param orderNo
	 */
	public synchronized static void saveUnipayOrderNumber(int orderNo) { 
		 saveIntShareDataLocalValue(StoreKey_UnipayData, orderNo);
	}
	
	/**
	 * 本机保存一条刷卡, 超过最大数量时先丢弃最早的几条
	 */
	public synchronized static void addHuaShiData(HuaShiData data) {
		Log.e(Tag, "addHuaShiData");
		ArrayList<HuaShiData> huaShiDatas = getHuashiData();
		if (huaShiDatas == null) {
			return;
		} else if(huaShiDatas.size() >= SDMaxSize) {
            Log.i(Tag, "截取前的huaShiDatas -->" + huaShiDatas.size());
			// With SDMaxSize 5 and SDCutLength 2, a list of 5 keeps elements 2 to 4 (3 records),
			// and adding the new one makes 4. Wrapping in a new ArrayList detaches it from the
			// subList view of the old list.
			huaShiDatas = new ArrayList<HuaShiData>(huaShiDatas.subList(SDCutLength, huaShiDatas.size()));
			Log.i(Tag, "截取后的huaShiDatas -->" + huaShiDatas.size());
		}
		Log.e(Tag, "huaShiDatas length :" + huaShiDatas.size());
		huaShiDatas.add(data);
		saveHuaShiData(huaShiDatas);
	}
	

	
	/**
	 * 获取本机保存的刷卡, 如果没有返回空集合
	 * @return
	 */
	public synchronized static ArrayList<HuaShiData> getHuashiData() {
		return loadParcelableList(StoreKey_HuashiData);	
	}
	
	/**
	 * 保存刷卡集合,所有操作完成之后调用
	 * @param huaShiDatas
	 */
	public synchronized static void saveHuaShiData(ArrayList<HuaShiData> huaShiDatas) {
		saveParcelableList(StoreKey_HuashiData, huaShiDatas);
	}
	
	/**
	 * 删除本机保存的刷卡
	 * @param data
	 */
	public synchronized static void delHuaShiData(HuaShiData data) { 
		ArrayList<HuaShiData> huaShiDatas = getHuashiData(); 
		if (huaShiDatas == null) {
			return;
		}
		// List.remove(Object) drops the first element equal to data. If none matches, the list is
		// saved unchanged.
		huaShiDatas.remove(data);
		saveHuaShiData(huaShiDatas);
	}
	
	/**
	 * 获取当前pos定单号, 未保存时按时间生成默认值
	 * @return
	 */
	public synchronized static int getHuaShiOrderNumber() {
		long BASE = 1440148864000L;
		long now = System.currentTimeMillis();
		// The default counts three-minute steps since BASE, so it grows by one every 180000 ms;
		// e.g. 360000 ms after BASE gives 2. The division result is cast to int.
		int defaultVal = (int)((now - BASE) / (1000 * 60 * 3));
		return getIntShareDataLocalValue(StoreKey_PosOrderNumber, defaultVal);
	}
	
	/**
	 * 保存定单号
	 * @param i
	 */
	public synchronized static void saveHuaShiOrderNumber(int i) {
		saveIntShareDataLocalValue(StoreKey_PosOrderNumber, i);
	}
	
    // ================================================================
    /**
     * 获取当前pos定单号, 未保存时按时间生成默认值
     * @return
     */
    public synchronized static int getXGDPosOrderNumber() {
        long BASE = 1440148864000L;
        long now = System.currentTimeMillis();
        int defaultVal = (int)((now - BASE) / (1000 * 60 * 3));
        // This uses the same time-based default as getHuaShiOrderNumber, but under its own key, so
        // each channel keeps its own counter.
        return  getIntShareDataLocalValue(StoreKey_XGDPosOrderNumber, defaultVal);
    }
    
    /**
     * 保存定单号
     * @param i
     */
    public synchronized static void saveXGDPosOrderNumber(int i) {
    	saveIntShareDataLocalValue(StoreKey_XGDPosOrderNumber, i);
    }
    
    // ====================================================================
    /**
     * 获取当前pos定单号, 未保存时按时间生成默认值
     * @return
     */
    public synchronized static int getYiTongPosOrderNumber() {
    	long BASE = 1440148864000L;
    	long now = System.currentTimeMillis();
    	int defaultVal = (int)((now - BASE) / (1000 * 60 * 3));
    	// This is the same default again under the YiTong key, so it does not share a stored value
    	// with the other channels.
    	return  getIntShareDataLocalValue(StoreKey_YiTongPosOrderNumber, defaultVal);
    }
    
    /**
     * 保存定单号
     * @param i
     */
    public synchronized static void saveYiTongPosOrderNumber(int i) {
    	saveIntShareDataLocalValue(StoreKey_YiTongPosOrderNumber, i);
    }
    
    /**
     * 根据当前日期生成宜通批次号
     * @return
     */
    public synchronized static String getYiTongBatchNumber() {
    Date now = new Date();
        // This gives the same yyMMdd value as getHuashiBatchNumber on the same day.
        return bathcNoSDF.format(now);
    }
    
    
    /**
     * 本机保存一条宜通刷卡
     */
    public synchronized static void addYiTongData(YiTongData data) {
    	ArrayList<YiTongData> yiTongDatas = getYiTongData();
        if (yiTongDatas == null) {
        	return;
        }
        // No size cap is applied here, unlike addHuaShiData.
        yiTongDatas.add(data);
        saveYiTongData(yiTongDatas);
    }
    
    /**
     * 获取本机保存的刷卡, 如果没有返回空集合
     * @return
     */
    public synchronized static ArrayList<YiTongData> getYiTongData() {
        return loadParcelableList(StoreKey_YiTongData);
    }
    
    /**
     * 保存刷卡集合,所有操作完成之后调用
     * @param yiTongDatas
     */
    public synchronized static void saveYiTongData(ArrayList<YiTongData> yiTongDatas) {
    	saveParcelableList(StoreKey_YiTongData, yiTongDatas);
    }
    
    /**
     * 删除本机保存的刷卡
     * @param data
     */
    public synchronized static void delYiTongData(YiTongData data) { 
    	ArrayList<YiTongData> yiTongDatas = getYiTongData(); 
        if (yiTongDatas == null) {
        	return;
        }
        yiTongDatas.remove(data);
        saveYiTongData(yiTongDatas);
    }
    
	
	// =========================================================================
	/**
	 * 初始化缓存服务和本地存储
	 * @param context
	 */
	public synchronized static void init(Context context) {
		System.out.println("init :"+context.getPackageName());
		// CacheService is started with the package name before any list is saved or loaded.
		CacheService.start(context.getPackageName());
		mShareDataLocal = ShareDataLocal.getInstance(context);
	}
	
	/**
	 * This stays null until init runs, so the int getters and setters throw NullPointerException
	 * if called earlier.
	 */
	private static ShareDataLocal mShareDataLocal;

	
	// ================================================================

	/**
	 * 序列化集合到本地cache
	 * 
	 * @param dataCacheKey
	 *            定义的关键字
	 * @param dataList
	 *            集合类型
	 */
	protected synchronized static void saveParcelableList(String dataCacheKey,
			ArrayList<? extends Parcelable> dataList) {
		try {
			// The string key is hashed with Crc64Long, and the load overload uses the same hash,
			// so both reach the same entry.
			CacheService.saveDataList2Cache(CacheService.Crc64Long(dataCacheKey), dataList);
			Log.i(Tag, "\nsaveParcelableList,\nkey-->" + dataCacheKey + ",\nsize-->"
					+ dataList.size());
		} catch (Exception ex) {
			// Failures are only logged, so callers cannot tell that a save did not happen.
			Log.e(Tag, "saveParcelableList,key-->" + dataCacheKey
					+ ",error-->" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * 获取本地cache序列化集合
	 * 
	 * @param dataCacheKey
	 *            定义的保存关键字
	 * @return ArrayList<Parcelable>
	 */
	@SuppressWarnings("unchecked")
	protected synchronized static <T extends Parcelable> ArrayList<T> loadParcelableList(
			String dataCacheKey) {
		// Any failure, such as a cache that cannot be read, is logged and yields null, so the add
		// and del methods do not save over the stored list. Nothing stored yet is an empty list.
		try {
			// The unchecked cast is not checked against T at runtime, so an element of the wrong
			// type fails only later, where it is used.
			ArrayList<T> res = (ArrayList<T>) loadParcelableList(CacheService
					.Crc64Long(dataCacheKey));
			Log.i(Tag, "\nloadParcelableList,\nkey-->" + dataCacheKey + ",\nsize-->"
					+ res.size());
			return res;
		} catch (Exception ex) {
			Log.e(Tag, "loadParcelableList,key-->" + dataCacheKey
					+ ",error-->" + ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取本地cache序列化集合
	 * 
	 * @param dataCacheKey
	 *            定义的保存关键字
	 * @return ArrayList<Parcelable>
	 */
	@SuppressWarnings("unchecked")
	protected synchronized static <T extends Parcelable> ArrayList<T> loadParcelableList(
			long dataCacheKey) {
		ArrayList<T> res = new ArrayList<T>();
		ArrayList<Parcelable> dataList = null;
		try {
			dataList = CacheService
					.loadCachedDataList(dataCacheKey);
		} catch (Exception ex) {
			Log.e(Tag, "loadParcelableList error,"
					+ ex.getLocalizedMessage());
			// The failure is rethrown here so the String overload can catch it and return null,
			// which is distinct from the empty list returned when nothing is stored.
			throw new IllegalStateException(ex.getLocalizedMessage(), ex);
		}
		if(dataList == null){
			// A missing cache entry becomes an empty list, so callers can add to it at once.
			dataList = new ArrayList<Parcelable>();
		}
		for (Parcelable p : dataList) {
			res.add((T) p);
		}
		return res;
	}
	
	// =======================================ShareDataLocal存储=======================
	/**
	 * 保存int型数据
	 * 
	 * @param key
	 * @param value
	 */
	protected synchronized static void saveIntShareDataLocalValue(String key, Integer value) {
		if(value == null){
			// A null Integer goes through setStringValue instead of being passed to setIntValue.
			mShareDataLocal.setStringValue(key, null);
		}else{
			mShareDataLocal.setIntValue(key, value);
		}
		Log.i(Tag, "\nsaveIntShareDataLocalValue,\nkey-->" + key + ",\nvalue-->"
				+ value);
	}
	
	/**
	 * 获取int型数据
	 * 
	 * @param key
	 * @param def
	 */
	protected synchronized static Integer getIntShareDataLocalValue(String key, Integer def) {
		// def is passed to ShareDataLocal as the fallback, and the channel getters use it as their
		// default order number.
		Integer value = mShareDataLocal.getIntValue(key, def);
		Log.i(Tag, "\ngetIntShareDataLocalValue,\nkey-->" + key + ",\nvalue-->"
				+ value + ",\ndefault-->" + def);
		return value;
	}
	
	public static void doSync() {
        try {
            // This runs the shell "sync" command and blocks until it exits; any failure is only
            // printed.
            java.lang.Process p = Runtime.getRuntime().exec("sync");
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
