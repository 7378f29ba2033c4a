/*
 * Carries one bp request across the binder as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the six fields in the same order and with matching types. CREATOR is
 * how the receiving side rebuilds the object.
 */
package cn.zenvavan.service.bizInvoke;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call of a business service (bp), sent by BizServiceInvoker.request. The answer comes back
 * later through OnResponseListener.onResponse with the same sdCode and seqNo.
 */
public class RequestInvoke implements Parcelable {
	/** bp app prefix string */
	public String sdCode;
	public String bpId;
	/** login token the bp checks (BizServiceProvider.KEY_REQ_TOKEN) */
	public String token;
	/** chosen by the caller, returned with the response */
	public String seqNo;
	/**
	 * Copied byte for byte; a null array is written as null and read back as null.
	 */
	public byte[] params;
	/** BizServiceInvoker.LAUNCH_TYPE_* */
	public int launchType;

	public RequestInvoke() {
	}

	protected RequestInvoke(Parcel in) {
		this.sdCode = in.readString();
		this.bpId = in.readString();
		this.token = in.readString();
		this.seqNo = in.readString();
		// createByteArray pairs with writeByteArray and restores a null array as null.
		this.params = in.createByteArray();
		this.launchType = in.readInt();
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are carried.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor.
		dest.writeString(this.sdCode);
		dest.writeString(this.bpId);
		dest.writeString(this.token);
		dest.writeString(this.seqNo);
		dest.writeByteArray(this.params);
		dest.writeInt(this.launchType);
	}

	/**
	 * Must stay public, static and named CREATOR, or Parcel cannot find it.
	 */
	public static final Parcelable.Creator<RequestInvoke> CREATOR = new Parcelable.Creator<RequestInvoke>() {
		@Override
		public RequestInvoke createFromParcel(Parcel source) {
			return new RequestInvoke(source);
		}

		@Override
		public RequestInvoke[] newArray(int size) {
			return new RequestInvoke[size];
		}
	};
}
