/*
 * Holds an int, a String and a flag, and can be passed between Android components as a Parcelable
 * or written with Java serialization. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package cn.com.jallatec.xiaoka.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MsEntity implements Parcelable,Serializable {
    private int i;
    private String n;
    private boolean ischenck;

    public MsEntity(int i, String n,boolean ischenck) {
        this.i = i;
        this.n = n;
        this.ischenck=ischenck;
    }
    /**
     * Reads in the order writeToParcel writes: the int, then the string, then one byte; any
     * non-zero byte becomes true.
     */
    protected MsEntity(Parcel in) {
        i = in.readInt();
        n = in.readString();
        ischenck = in.readByte() != 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MsEntity{");
        sb.append("i=").append(i);
        sb.append(", n='").append(n).append('\'');
        sb.append(", ischenck=").append(ischenck);
        sb.append('}');
        return sb.toString();
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public boolean ischenck() {
        return ischenck;
    }

    public void setIschenck(boolean ischenck) {
        this.ischenck = ischenck;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(i);
        dest.writeString(n);
        // The flag is written as a single byte, 1 for true and 0 for false, which the Parcel
        // constructor turns back into a boolean.
        dest.writeByte((byte) (ischenck ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; newArray only allocates an
     * empty array of the requested size.
     */
    public static final Creator<MsEntity> CREATOR = new Creator<MsEntity>() {
        @Override
        public MsEntity createFromParcel(Parcel in) {
            return new MsEntity(in);
        }

        @Override
        public MsEntity[] newArray(int size) {
            return new MsEntity[size];
        }
    };
}
