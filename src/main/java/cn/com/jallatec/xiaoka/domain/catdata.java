/*
 * Pairs an abbr string with a list of ListEntity items and can travel as either a Parcelable or a
 * Serializable. Its only constructor is the protected one that reads a Parcel. Outside its package
 * and subclasses, new instances therefore come from CREATOR.createFromParcel. writeToParcel writes
 * abbr and then the list, and the constructor reads them back in that same order.
 */
package cn.com.jallatec.xiaoka.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class catdata implements Parcelable, Serializable {
    private String abbr;
    private List<ListEntity> list;


    protected catdata(Parcel in) {
        abbr = in.readString();
        // readValue returns Object, hence the cast. The ListEntity class loader is passed in so
        // that the list's elements can be rebuilt.
        list = (List<ListEntity>) in.readValue(ListEntity.class.getClassLoader());

    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public void setList(List<ListEntity> list) {
        this.list = list;
    }

    public String getAbbr() {
        return abbr;
    }

    public List<ListEntity> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.abbr);
        dest.writeValue(this.list);

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("catdata{");
        sb.append("abbr='").append(abbr).append('\'');
        sb.append(", list=").append(list);
        sb.append('}');
        return sb.toString();
    }

    public static final Creator<catdata> CREATOR = new Creator<catdata>() {
        @Override
        public catdata createFromParcel(Parcel in) {
            return new catdata(in);
        }

        @Override
        public catdata[] newArray(int size) {
            return new catdata[size];
        }
    };
}
