/*
 * Holds eight string values: JID, name, pinyin name, birthday, profile and cover image URLs, phone
 * number and gender. It lets Android pass them between components as a Parcelable. writeToParcel
 * writes the eight strings in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in the same order. Getters and setters access the fields directly, and toString
 * prints all eight.
 */
package cn.com.jallatec.xiaoka.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPhone implements Parcelable {
    String JID;
    String Name;
    String PinYinName;
    String Birthday;
    String ProfileImageURL;
    String CoverImageURL;
    String PhoneNumber;
    String gender;

    public UserPhone() {
    }

    public UserPhone(String JID, String name, String pinYinName, String birthday, String profileImageURL, String coverImageURL, String phoneNumber, String gender) {
        this.JID = JID;
        Name = name;
        PinYinName = pinYinName;
        Birthday = birthday;
        ProfileImageURL = profileImageURL;
        CoverImageURL = coverImageURL;
        PhoneNumber = phoneNumber;
        this.gender = gender;
    }

    /**
     * Reads in exactly the order writeToParcel writes, because the Parcel stores bare strings with
     * no field names. Adding a field therefore means inserting it at the same position in both
     * methods, or every later value shifts into the wrong field. writeString and readString carry
     * null through, so unset fields come back as null.
     */
    protected UserPhone(Parcel in) {
        JID = in.readString();
        Name = in.readString();
        PinYinName = in.readString();
        Birthday = in.readString();
        ProfileImageURL = in.readString();
        CoverImageURL = in.readString();
        PhoneNumber = in.readString();
        gender = in.readString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserPhone{");
        sb.append("JID='").append(JID).append('\'');
        sb.append(", Name='").append(Name).append('\'');
        sb.append(", PinYinName='").append(PinYinName).append('\'');
        sb.append(", Birthday='").append(Birthday).append('\'');
        sb.append(", ProfileImageURL='").append(ProfileImageURL).append('\'');
        sb.append(", CoverImageURL='").append(CoverImageURL).append('\'');
        sb.append(", PhoneNumber='").append(PhoneNumber).append('\'');
        sb.append(", gender='").append(gender).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPinYinName() {
        return PinYinName;
    }

    public void setPinYinName(String pinYinName) {
        PinYinName = pinYinName;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public String getProfileImageURL() {
        return ProfileImageURL;
    }

    public void setProfileImageURL(String profileImageURL) {
        ProfileImageURL = profileImageURL;
    }

    public String getCoverImageURL() {
        return CoverImageURL;
    }

    public void setCoverImageURL(String coverImageURL) {
        CoverImageURL = coverImageURL;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Returns 0 because only strings are written and no file descriptors are included.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(JID);
        parcel.writeString(Name);
        parcel.writeString(PinYinName);
        parcel.writeString(Birthday);
        parcel.writeString(ProfileImageURL);
        parcel.writeString(CoverImageURL);
        parcel.writeString(PhoneNumber);
        parcel.writeString(gender);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds instances.
     * newArray returns an array of nulls for the framework to fill.
     */
    public static final Creator<UserPhone> CREATOR = new Creator<UserPhone>() {
        @Override
        public UserPhone createFromParcel(Parcel in) {
            return new UserPhone(in);
        }

        @Override
        public UserPhone[] newArray(int size) {
            return new UserPhone[size];
        }
    };
}
