/*
 * Parcelable pair of status word and response bytes, written and read in the order sw, then data.
 */
package cn.zenvavan.service.sam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The card's answer to one APDU: the response data and the status word SW1SW2 (e.g. 0x9000).
 */
public class SamResult implements Parcelable {
	/**
	 * Holds both status bytes in one int, so SW1 is (sw >> 8) & 0xFF and SW2 is sw & 0xFF; 0x9000
	 * gives 0x90 and 0x00.
	 */
	public int sw;
	/**
	 * May be null; createByteArray returns null for an array written as null.
	 */
	public byte[] data;

	public SamResult() {
	}

	protected SamResult(Parcel in) {
		this.sw = in.readInt();
		this.data = in.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor.
		dest.writeInt(this.sw);
		dest.writeByteArray(this.data);
	}

	public static final Parcelable.Creator<SamResult> CREATOR = new Parcelable.Creator<SamResult>() {
		@Override
		public SamResult createFromParcel(Parcel source) {
			return new SamResult(source);
		}

		@Override
		public SamResult[] newArray(int size) {
			return new SamResult[size];
		}
	};
}
