/*
 * Carries string-keyed parameters across Binder as a HashMap that is also Parcelable.
 * writeToParcel hands the whole map to Parcel.writeMap, and CREATOR fills a new ParamMap with
 * readMap using this class's loader; the typed getters then read the entries back.
 */
package cn.shellinfo.wall.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Key/value parameters sent to and from the operation and push services. Values go through
 * Parcel.writeMap, so String, Integer and Boolean come back with their own types.
 */
public class ParamMap extends HashMap<String, Object> implements Parcelable {

	public ParamMap() {
	}

	public ParamMap(String key, Object value) {
		put(key, value);
	}

	public String getString(String key) {
		// Casts without a check, so a value of another type throws ClassCastException; a missing
		// key gives null.
		return (String) get(key);
	}

	/**
	 * Returns def when the key is missing or its value is no Integer.
	 */
	public int getInt(String key, int def) {
		Object value = get(key);
		return value instanceof Integer ? (Integer) value : def;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(this);
	}

	public static final Parcelable.Creator<ParamMap> CREATOR = new Parcelable.Creator<ParamMap>() {
		@Override
		public ParamMap createFromParcel(Parcel source) {
			ParamMap map = new ParamMap();
			source.readMap(map, ParamMap.class.getClassLoader());
			return map;
		}

		@Override
		public ParamMap[] newArray(int size) {
			return new ParamMap[size];
		}
	};
}
