/*
 * Holds an order number, a reference number and a down byte array, passed between Android
 * components as a Parcelable. The parcel order is orderNo, referNo, then down, and the Parcel
 * constructor must read the fields in that same order. Equality and hashing depend on the order
 * number alone.
 */
package cn.zenvavan.pos.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class SiChuanUnionData implements Parcelable {
	private String orderNo;
	private String referNo;
	private byte[] down;
	/**
	 * Sets only orderNo and down; referNo stays null until setReferNo is called.
	 */
	public SiChuanUnionData(String orderNo, byte[] up, byte[] down) {
		this.orderNo = orderNo;
		this.down = down;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public byte[] getDown() {
		return down;
	}

	public void setDown(byte[] down) {
		this.down = down;
	}

	public String getReferNo() {
		return referNo;
	}

	public void setReferNo(String referNo) {
		this.referNo = referNo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.orderNo);
		dest.writeString(this.referNo);
		dest.writeByteArray(this.down);
	}

	public SiChuanUnionData() {
	}

	/**
	 * Reads the fields back in the order writeToParcel wrote them.
	 */
	protected SiChuanUnionData(Parcel in) {
		this.orderNo = in.readString();
		this.referNo = in.readString();
		this.down = in.createByteArray();
	}

	public static final Parcelable.Creator<SiChuanUnionData> CREATOR = new Parcelable.Creator<SiChuanUnionData>() {
		@Override
		public SiChuanUnionData createFromParcel(Parcel source) {
			return new SiChuanUnionData(source);
		}

		@Override
		public SiChuanUnionData[] newArray(int size) {
			return new SiChuanUnionData[size];
		}
	};

	@Override
	public String toString() {
		return "SiChuanUnionData{" +
				"orderNo='" + orderNo + '\'' +
				"referNo='" + referNo + '\'' +
				", down=" + Arrays.toString(down) +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SiChuanUnionData that = (SiChuanUnionData) o;

		// Objects with the same order number compare equal, whatever their reference number or
		// bytes.
		return orderNo != null ? orderNo.equals(that.orderNo) : that.orderNo == null;

	}

	@Override
	public int hashCode() {
		// Hashes only the order number, with 0 for null, so it agrees with equals.
		return orderNo != null ? orderNo.hashCode() : 0;
	}
}
