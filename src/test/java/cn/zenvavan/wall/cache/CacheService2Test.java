package cn.zenvavan.wall.cache;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import cn.zenvavan.pos.action.util.SDUtil;
import cn.zenvavan.pos.vo.HuaShiData;

@RunWith(RobolectricTestRunner.class)
public class CacheService2Test {
	@Test
	public void sdUtilKeepsListsAndCountersInTheAppFiles() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SDUtil.init(ctx);
		assertTrue(SDUtil.getHuashiData(ctx).isEmpty());
		SDUtil.addHuaShiData(ctx, new HuaShiData("000001", new byte[] { 1, 2 }, new byte[] { 3 }));
		SDUtil.addHuaShiData(ctx, new HuaShiData("000002", new byte[] { 4 }, null));
		SDUtil.delHuaShiData(ctx, new HuaShiData("000001", null, null));
		ArrayList<HuaShiData> list = SDUtil.getHuashiData(ctx);
		assertEquals(1, list.size());
		assertEquals("000002", list.get(0).getOrderNo());
		assertArrayEquals(new byte[] { 4 }, list.get(0).getUp());

		SDUtil.saveAutoChongZhengTimes(3);
		SDUtil.saveStoreId("m1", "s1");
		assertEquals(3, SDUtil.getAutoChongZhengTimes());
		assertEquals("s1", SDUtil.getStoreId("m1"));
		SDUtil.onAutoChongZhengSuccess();
		SDUtil.saveStoreId("m1", null);
		assertEquals(0, SDUtil.getAutoChongZhengTimes());
		assertNull(SDUtil.getStoreId("m1"));
	}
}
