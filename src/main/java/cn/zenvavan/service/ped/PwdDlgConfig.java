/*
 * Sends the description of an app-drawn PIN dialog across the binder. The six fields go out in
 * writeToParcel and come back in the Parcel constructor in the same order. A new field must be
 * added to both at the same position.
 */
package cn.zenvavan.service.ped;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's own PIN dialog for Ped.showCustomPwdDialog: the ids of its keypad buttons (none may be
 * 0), of its OK and cancel buttons, and their titles. pkgName is filled in by the SDK when null.
 */
public class PwdDlgConfig implements Parcelable {
	public String pkgName;
	/**
	 * Written with writeIntArray, so its length travels with it and a null array arrives as null.
	 */
	public int[] allBtnIds;
	public String titleOk;
	public String titleCancel;
	/**
	 * Plain view ids; nothing here checks that they differ from each other or from allBtnIds.
	 */
	public int btnOkId;
	public int btnCancelId;

	public PwdDlgConfig() {
	}

	protected PwdDlgConfig(Parcel in) {
		this.pkgName = in.readString();
		this.allBtnIds = in.createIntArray();
		this.titleOk = in.readString();
		this.titleCancel = in.readString();
		this.btnOkId = in.readInt();
		this.btnCancelId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor.
		dest.writeString(this.pkgName);
		dest.writeIntArray(this.allBtnIds);
		dest.writeString(this.titleOk);
		dest.writeString(this.titleCancel);
		dest.writeInt(this.btnOkId);
		dest.writeInt(this.btnCancelId);
	}

	/**
	 * The framework uses this to rebuild the config and arrays of it on the receiving side.
	 */
	public static final Parcelable.Creator<PwdDlgConfig> CREATOR = new Parcelable.Creator<PwdDlgConfig>() {
		@Override
		public PwdDlgConfig createFromParcel(Parcel source) {
			return new PwdDlgConfig(source);
		}

		@Override
		public PwdDlgConfig[] newArray(int size) {
			return new PwdDlgConfig[size];
		}
	};
}
