/*
 * Stores lists of Parcelables on disk and reads them back, one file per long key. Crc64Long turns
 * a string key into that long. saveDataList2Cache marshals the list through a Parcel and writes
 * the bytes, and loadCachedDataList unmarshals them back into a list.
 */
package cn.zenvavan.wall.cache;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Parcelable 列表缓存: 每个 64位 key 一个文件 (应用 files 目录下 cache2/&lt;key&gt;.dat),
 * 内容为 Parcel.writeList 的 marshall 字节.
 */
public class CacheService2 {
	private static final String DIR = "cache2";
	private static final long POLY = 0x42F0E1EBA9EA3693L;

	private CacheService2(){}

	/** 建立应用 (pkgName 为其包名, 即 ctx 的应用) 的缓存目录 */
	public static void start(Context ctx, String pkgName) {
		dir(ctx).mkdirs();
	}

	private static File dir(Context ctx) {
		return new File(ctx.getFilesDir(), DIR);
	}

	/** CRC-64/ECMA-182 (初值0, 不反转, 结果不异或) 对 key 的 UTF-8 字节 */
	public static long Crc64Long(String key) {
		long crc = 0;
		for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
			// Each byte is XORed into the top 8 bits and then shifted out one bit at a time.
			crc ^= (long) (b & 0xFF) << 56;
			for (int i = 0; i < 8; i++) {
				// crc < 0 tests bit 63 before the shift; when it is set, the polynomial is XORed
				// in after shifting.
				crc = crc < 0 ? (crc << 1) ^ POLY : crc << 1;
			}
		}
		return crc;
	}

	public static void saveDataList2Cache(Context ctx, long key, ArrayList<? extends Parcelable> list) throws IOException {
		Parcel p = Parcel.obtain();
		byte[] bs;
		try {
			p.writeList(list);
			// The bytes are taken before recycle. The finally always runs, so the pooled Parcel is
			// returned even when writeList throws.
			bs = p.marshall();
		} finally {
			p.recycle();
		}
		File dir = dir(ctx);
		// Creates the directory again in case start was never called.
		dir.mkdirs();
		// The file name is the key in lowercase hex without leading zeros, e.g. 255 gives ff.dat;
		// a negative key gives 16 digits.
		Files.write(new File(dir, Long.toHexString(key) + ".dat").toPath(), bs);
	}

	/** 读回 key 的列表, 元素按本类的类加载器还原; 没有存过时返回 null */
	@SuppressWarnings("unchecked")
	public static ArrayList<Parcelable> loadCachedDataList(Context ctx, long key) throws IOException {
		File f = new File(dir(ctx), Long.toHexString(key) + ".dat");
		if (!f.exists()) return null;
		byte[] bs = Files.readAllBytes(f.toPath());
		Parcel p = Parcel.obtain();
		try {
			p.unmarshall(bs, 0, bs.length);
			// unmarshall leaves the read position at the end, so it is moved back to 0 before
			// reading.
			p.setDataPosition(0);
			return p.readArrayList(CacheService2.class.getClassLoader());
		} finally {
			p.recycle();
		}
	}
}
