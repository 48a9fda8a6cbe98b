/*
 * Serializable list-row model that pairs a display name and its sort letter with optional
 * references to many kinds of object: a native contact, an SDK contact, a rate info, a Friend, a
 * Province, a CarType, a World and a catdata, plus selection and click flags, an int id and a JID
 * string. Each member is a private field with a plain getter and setter, and none has an initial
 * value.
 */
package cn.com.jallatec.xiaoka.domain;

import cn.com.jallatec.xiaoka.communicate.Bean.Friend;

import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800NativeContact;
import com.m800.sdk.rate.RateInfo;

import java.io.Serializable;

public class SortModel implements Serializable{

    private String name;   //显示的数据
    private String sortLetters;  //显示数据拼音的首字母
    private IM800NativeContact info;
    /**
     * Both flags start false and change only through setSelect and setOnClick.
     */
    private boolean isSelect;
    private boolean isOnClick;

    private RateInfo IM800CountryRateInfo;


    public RateInfo getIM800CountryRateInfo() {
        return IM800CountryRateInfo;
    }

    /**
     * The parameter differs in case from the field, so the assignment needs no this prefix.
     */
    public void setIM800CountryRateInfo(RateInfo iM800CountryRateInfo) {
        IM800CountryRateInfo = iM800CountryRateInfo;
    }

    public catdata getCatdata() {
        return catdata;
    }

    public void setCatdata(catdata catdata) {
        this.catdata = catdata;
    }

    /**
     * The field and its type share the name catdata; in setCatdata the parameter shadows the
     * field, which is why the setter writes this.catdata.
     */
    private catdata catdata;

    private String mJID;

    /**
     * The accessor names drop the m prefix of the stored field.
     */
    public String getJID() {
        return mJID;
    }

    public void setJID(String jid) {
        mJID = jid;
    }

    public boolean isOnClick() {
        return isOnClick;
    }

    public void setOnClick(boolean onClick) {
        isOnClick = onClick;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public IM800NativeContact getInfo() {
        return info;
    }

    public void setInfo(IM800NativeContact info) {
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public CarType getCarType() {
        return carType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private int id;


    private CarType carType;

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    private World world;

    public void setCarType(CarType carType) {
        this.carType = carType;
    }

    public Province getProvince() {
        return province;
    }

    public void setProvince(Province province) {
        this.province = province;
    }

    private Province province;

    public Friend getFriend() {
        return friend;
    }

    public void setFriend(Friend friend) {
        this.friend = friend;
    }

    private Friend friend;


    public IM800Contact getIM800Contact() {
        return mIM800Contact;
    }

    public void setIM800Contact(IM800Contact mIM800Contact) {
        this.mIM800Contact = mIM800Contact;
    }

    private IM800Contact mIM800Contact;


}
