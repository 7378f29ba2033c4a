/*
 * Thin wrapper that reads and writes String and int values in one private SharedPreferences file.
 */
package cn.zenvavan.wall.local;

import android.content.Context;
import android.content.SharedPreferences;

/** 键值设置, 存于应用的 SharedPreferences */
public class ShareDataLocal {
	private static final String NAME = "ShareDataLocal";
	private final SharedPreferences sp;

	private ShareDataLocal(Context ctx) {
		sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** SharedPreferences 由系统按名缓存, 每次包一层即可 */
	public static ShareDataLocal getInstance(Context ctx) {
		return new ShareDataLocal(ctx);
	}

	/** value 为 null 时删除该键 */
	public void setStringValue(String key, String value) {
		// commit writes to disk on the calling thread before returning; its boolean result is
		// ignored here.
		sp.edit().putString(key, value).commit();
	}

	public void setIntValue(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public int getIntValue(String key, int def) {
		// An absent key gives def; a key stored under another type makes getInt throw
		// ClassCastException.
		return sp.getInt(key, def);
	}

	public String getStringValue(String key, String def) {
		return sp.getString(key, def);
	}
}
