/*
 * Checks SDUtil's saved counters and trade-record lists in the Robolectric app context, with
 * SDUtil.init called before each test. Number getters are read both with and without a saved
 * value. Record lists are added to and deleted from by order number, and the HuaShi list is filled
 * up to its cut. One test writes a corrupt file straight to the path CacheService2 uses for the
 * YiTong list, then checks that an add leaves it as it was.
 */
package cn.zenvavan.pos.action.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenvavan.pos.vo.HuaShiData;
import cn.zenvavan.pos.vo.SiChuanUnionData;
import cn.zenvavan.pos.vo.YiTongData;
import cn.zenvavan.wall.cache.CacheService2;

/** order and batch numbers, trade records (YiTong, SiChuan, HuaShi and its cap) and the reversal counters */
@RunWith(RobolectricTestRunner.class)
public class SDUtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		SDUtil.init(ctx);
	}

	@Test
	public void orderAndBatchNumbers() {
		// no number saved yet: one per three minutes since 2015-08-21
		long n = (System.currentTimeMillis() - 1440148864000L) / 180000;
		// The getter and the test read the clock separately, so a difference of one step is
		// allowed when a boundary falls between them.
		assertTrue(Math.abs(SDUtil.getHuaShiOrderNumber() - n) <= 1);
		SDUtil.saveHuaShiOrderNumber(41);
		SDUtil.saveYiTongPosOrderNumber(7);
		assertEquals(41, SDUtil.getHuaShiOrderNumber());
		assertEquals(7, SDUtil.getYiTongPosOrderNumber());
		// Nothing was saved for Unipay, and the number reads as 1.
		assertEquals(1, SDUtil.getUnipayOrderNumber());
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		assertEquals(today, SDUtil.getHuashiBatchNumber());
		assertEquals(today, SDUtil.getYiTongBatchNumber());
	}

	@Test
	public void tradeRecordsAndCounters() {
		SDUtil.addYiTongData(ctx, new YiTongData("000001", new byte[] { 1 }, new byte[] { 2 }));
		SDUtil.addYiTongData(ctx, new YiTongData("000002", new byte[] { 3 }, null));
		// Deletion matches on the order number alone, since the key record carries no byte arrays.
		SDUtil.delYiTongData(ctx, new YiTongData("000001", null, null));
		ArrayList<YiTongData> yt = SDUtil.getYiTongData(ctx);
		assertEquals(1, yt.size());
		assertEquals("000002", yt.get(0).getOrderNo());

		SDUtil.addSCUnionData(ctx, new SiChuanUnionData("000009", null, new byte[] { 9 }));
		SDUtil.delSCUnionData(ctx, new SiChuanUnionData("000009", null, null));
		assertTrue(SDUtil.getSCUnionData(ctx).isEmpty());

		// at 2000 HuaShi records only the newest 1500 are kept
		ArrayList<HuaShiData> hs = new ArrayList<HuaShiData>();
		// 1999 saved plus one added makes 2000, the size at which the list is cut. Records 0 to
		// 499 go, so "500" leads and the new one sits at index 1499.
		for (int i = 0; i < 1999; i++)
			hs.add(new HuaShiData(Integer.toString(i), null, null));
		SDUtil.saveHuaShiData(ctx, hs);
		SDUtil.addHuaShiData(ctx, new HuaShiData("new", null, null));
		hs = SDUtil.getHuashiData(ctx);
		assertEquals(1500, hs.size());
		assertEquals("500", hs.get(0).getOrderNo());
		assertEquals("new", hs.get(1499).getOrderNo());

		// a successful reversal clears its own counter, not the cashier's
		SDUtil.saveAutoChongZhengTimes(2);
		SDUtil.saveCashierAutoReversalTimes(3);
		SDUtil.onAutoChongZhengSuccess();
		assertEquals(0, SDUtil.getAutoChongZhengTimes());
		assertEquals(3, SDUtil.getCashierAutoReversalTimes());
	}

	/** a stored list that cannot be read is not saved over with only the new record */
	@Test
	public void anUnreadableListIsNotOverwritten() throws Exception {
		// The list's file sits in the app's files directory: cache2/, then the CRC64 of the store
		// key in hex, then .dat.
		File f = new File(ctx.getFilesDir(), "cache2/" + Long.toHexString(CacheService2.Crc64Long("StoreKey_YiTongData")) + ".dat");
		Parcel p = Parcel.obtain();
		p.writeInt(1); // one element, of an unknown type
		p.writeInt(99);
		// marshall gives the raw bytes, which replace whatever list was stored.
		byte[] bad = p.marshall();
		p.recycle();
		Files.write(f.toPath(), bad);
		SDUtil.addYiTongData(ctx, new YiTongData("000003", null, null));
		// The file is compared byte for byte after the add.
		assertArrayEquals(bad, Files.readAllBytes(f.toPath()));
	}
}
