/*
 * Parcelable result of a request, with code and seqNo written and read in that order; CREATOR
 * rebuilds it on the receiving side.
 */
package cn.zenvavan.service.bizInvoke;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of sending a RequestInvoke: code is one of BizServiceInvoker.REQ_* and seqNo the
 * sequence number the response will carry.
 */
public class RequestResult implements Parcelable {
	/**
	 * Defaults to -1 until the sender sets it; the Parcel constructor overwrites it with the value
	 * that was sent.
	 */
	public int code = -1;
	public String seqNo;

	public RequestResult() {
	}

	/**
	 * Reads in the order writeToParcel writes, int before String.
	 */
	protected RequestResult(Parcel in) {
		this.code = in.readInt();
		this.seqNo = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor.
		dest.writeInt(this.code);
		dest.writeString(this.seqNo);
	}

	public static final Parcelable.Creator<RequestResult> CREATOR = new Parcelable.Creator<RequestResult>() {
		@Override
		public RequestResult createFromParcel(Parcel source) {
			return new RequestResult(source);
		}

		@Override
		public RequestResult[] newArray(int size) {
			return new RequestResult[size];
		}
	};
}
