/*
 * Holds an order number together with two byte arrays, up and down, and carries them between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, orderNo, up then down, or values land in the wrong field. Equality and
 * hashing use only the order number.
 */
package cn.zenvavan.pos.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class HuaShiData implements Parcelable {
    private String orderNo;
    private byte[] up;
    private byte[] down;

    /**
     * The arrays are stored as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public HuaShiData(String orderNo, byte[] up,byte[] down) {
        this.orderNo = orderNo;
        this.up = up;
        this.down = down;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public byte[] getUp() {
        return up;
    }

    public void setUp(byte[] up) {
        this.up = up;
    }

    public byte[] getDown() {
        return down;
    }

    public void setDown(byte[] down) {
        this.down = down;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderNo);
        dest.writeByteArray(this.up);
        dest.writeByteArray(this.down);
    }

    public HuaShiData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected HuaShiData(Parcel in) {
        this.orderNo = in.readString();
        this.up = in.createByteArray();
        this.down = in.createByteArray();
    }

    public static final Parcelable.Creator<HuaShiData> CREATOR = new Parcelable.Creator<HuaShiData>() {
        @Override
        public HuaShiData createFromParcel(Parcel source) {
            return new HuaShiData(source);
        }

        @Override
        public HuaShiData[] newArray(int size) {
            return new HuaShiData[size];
        }
    };

    @Override
    public String toString() {
        // Arrays.toString prints each byte as a signed decimal, so 0xFF shows as -1.
        return "HuaShiData{" +
                "orderNo='" + orderNo + '\'' +
                ", up=" + Arrays.toString(up) +
                ", down=" + Arrays.toString(down) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HuaShiData that = (HuaShiData) o;

        // Two objects with the same order number are equal even when their up and down bytes
        // differ; two null order numbers are also equal.
        return orderNo != null ? orderNo.equals(that.orderNo) : that.orderNo == null;

    }

    @Override
    public int hashCode() {
        // Hashes only the order number, with 0 for null, to stay consistent with equals.
        return orderNo != null ? orderNo.hashCode() : 0;
    }
}
