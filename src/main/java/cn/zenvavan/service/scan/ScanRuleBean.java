/*
 * Carries a filter rule, a prefix string and an int start, that scanFilter sends to the scan
 * service in an array across processes.
 */
package cn.zenvavan.service.scan;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanRuleBean implements Parcelable {
	public String prefix;
	public int start;

	public ScanRuleBean(String prefix,int start){
		this.prefix=prefix;
		this.start=start;
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as string then int; the Parcel constructor must read in this same order or the
		// fields come back scrambled.
		dest.writeString(this.prefix);
		dest.writeInt(this.start);
	}

	public ScanRuleBean() {
	}

	protected ScanRuleBean(Parcel in) {
		this.prefix = in.readString();
		this.start = in.readInt();
	}

	public static final Parcelable.Creator<ScanRuleBean> CREATOR = new Parcelable.Creator<ScanRuleBean>() {
		@Override
		public ScanRuleBean createFromParcel(Parcel source) {
			return new ScanRuleBean(source);
		}

		@Override
		public ScanRuleBean[] newArray(int size) {
			return new ScanRuleBean[size];
		}
	};
}
