/*
 * Groups three serializable records, an Egginfo, an Eggplayinfo and a UserInfo, into one
 * serializable object. Each part is created empty when an EggList is built. It is then filled
 * either by writing its public fields directly or through its setters, which touch the same
 * fields. Every value, including counts, coordinates and times, is held as a String, so callers
 * parse numbers themselves. toString chains the three nested toString results into one line.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

public class EggList implements Serializable {

    /**
     * Created during construction, so this field is non-null until someone assigns null to it;
     * reading egginfo.id then needs no null check on egginfo itself.
     */
    public Egginfo egginfo = new Egginfo();
    /**
     * Built the same way as egginfo, empty but non-null, with every inner field starting as null.
     */
    public Eggplayinfo eggplayinfo = new Eggplayinfo();
    /**
     * The field name starts with a capital letter, unlike the other two, and toString uses that
     * name as is in its label.
     */
    public UserInfo UserInfoDTO = new UserInfo();


    /**
     * Static, so it can be built without an EggList. It implements Serializable on its own because
     * Java serialization of the outer object also writes each object it references, and a
     * non-serializable part would throw NotSerializableException.
     */
    public static class Egginfo  implements Serializable{
        /**
         * All eighteen fields are public Strings with no validation or defaults; null is allowed
         * and shows as 'null' in toString.
         */
        public String optime;
        public String cateid;
        public String subtime;
        public String count;
        public String status;
        public String userid;
        public String useraudiourl;
        public String appid;
        public String useraudiostatus;
        public String ip;
        public String id;
        public String playid;
        /**
         * Coordinates are kept as text, so converting them to numbers is left to the caller, and a
         * non-numeric value is stored without complaint.
         */
        public String longtitude;
        public String fulladdress;
        public String playtype;
        public String opuser;
        public String latitude;
        public String cityname;

        /**
         * Takes all eighteen values by position in the same order as the field declarations. Every
         * parameter is a String, so swapping two arguments still compiles and silently stores
         * values in the wrong fields.
         */
        public Egginfo(String optime, String cateid, String subtime, String count, String status, String userid, String useraudiourl, String appid, String useraudiostatus, String ip, String id, String playid, String longtitude, String fulladdress, String playtype, String opuser, String latitude, String cityname) {
            this.optime = optime;
            this.cateid = cateid;
            this.subtime = subtime;
            this.count = count;
            this.status = status;
            this.userid = userid;
            this.useraudiourl = useraudiourl;
            this.appid = appid;
            this.useraudiostatus = useraudiostatus;
            this.ip = ip;
            this.id = id;
            this.playid = playid;
            this.longtitude = longtitude;
            this.fulladdress = fulladdress;
            this.playtype = playtype;
            this.opuser = opuser;
            this.latitude = latitude;
            this.cityname = cityname;
        }

        /**
         * Leaves every field null; the initializer of the outer egginfo field uses this form.
         */
        public Egginfo() {
        }

        /**
         * Each getter and setter reads or writes the matching public field, so a value written
         * straight to the field is what the getter returns, and the reverse.
         */
        public String getOptime() {
            return optime;
        }

        public void setOptime(String optime) {
            this.optime = optime;
        }

        public String getCateid() {
            return cateid;
        }

        public void setCateid(String cateid) {
            this.cateid = cateid;
        }

        public String getSubtime() {
            return subtime;
        }

        public void setSubtime(String subtime) {
            this.subtime = subtime;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getUseraudiourl() {
            return useraudiourl;
        }

        public void setUseraudiourl(String useraudiourl) {
            this.useraudiourl = useraudiourl;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getUseraudiostatus() {
            return useraudiostatus;
        }

        public void setUseraudiostatus(String useraudiostatus) {
            this.useraudiostatus = useraudiostatus;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPlayid() {
            return playid;
        }

        public void setPlayid(String playid) {
            this.playid = playid;
        }

        /**
         * The accessor names repeat the field spelling exactly, so a rename of the field must be
         * matched in both methods.
         */
        public String getLongtitude() {
            return longtitude;
        }

        public void setLongtitude(String longtitude) {
            this.longtitude = longtitude;
        }

        public String getFulladdress() {
            return fulladdress;
        }

        public void setFulladdress(String fulladdress) {
            this.fulladdress = fulladdress;
        }

        public String getPlaytype() {
            return playtype;
        }

        public void setPlaytype(String playtype) {
            this.playtype = playtype;
        }

        public String getOpuser() {
            return opuser;
        }

        public void setOpuser(String opuser) {
            this.opuser = opuser;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getCityname() {
            return cityname;
        }

        public void setCityname(String cityname) {
            this.cityname = cityname;
        }

        @Override
        public String toString() {
            // Builds one line listing all fields in declaration order, each value in single
            // quotes; an unset field appears as optime='null'.
            final StringBuilder sb = new StringBuilder("Egginfo{");
            sb.append("optime='").append(optime).append('\'');
            sb.append(", cateid='").append(cateid).append('\'');
            sb.append(", subtime='").append(subtime).append('\'');
            sb.append(", count='").append(count).append('\'');
            sb.append(", status='").append(status).append('\'');
            sb.append(", userid='").append(userid).append('\'');
            sb.append(", useraudiourl='").append(useraudiourl).append('\'');
            sb.append(", appid='").append(appid).append('\'');
            sb.append(", useraudiostatus='").append(useraudiostatus).append('\'');
            sb.append(", ip='").append(ip).append('\'');
            sb.append(", id='").append(id).append('\'');
            sb.append(", playid='").append(playid).append('\'');
            sb.append(", longtitude='").append(longtitude).append('\'');
            sb.append(", fulladdress='").append(fulladdress).append('\'');
            sb.append(", playtype='").append(playtype).append('\'');
            sb.append(", opuser='").append(opuser).append('\'');
            sb.append(", latitude='").append(latitude).append('\'');
            sb.append(", cityname='").append(cityname).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Second part, laid out like Egginfo but with upper-case field names; it must stay
     * Serializable for the outer EggList to serialize.
     */
    public static class Eggplayinfo  implements Serializable{
        /**
         * Sixteen public String fields with no defaults, all null after the no-argument
         * constructor.
         */
        public String PLAYCATEID;
        public String DESCRIPTION;
        public String PLAYID;
        public String AUDIOFROM;
        public String SHARECOUNT;
        public String ICONURL;
        public String ALBUMNAME;
        public String PLAYURL;
        public String OPUSER;
        /**
         * Counts such as PLAYCOUNT and COLLECTCOUNT are strings, so comparing them as text puts
         * "10" before "9"; parse them before ordering or adding.
         */
        public String PLAYCOUNT;
        public String COLLECTCOUNT;
        public String ID;
        public String AUDIOTIME;
        public String OPTIME;
        public String ANCHOR;
        public String TITLE;

        /**
         * Positional constructor over the sixteen fields in declaration order; because all
         * parameters are Strings, a misplaced argument is not caught by the compiler.
         */
        public Eggplayinfo(String PLAYCATEID, String DESCRIPTION, String PLAYID, String AUDIOFROM, String SHARECOUNT, String ICONURL, String ALBUMNAME, String PLAYURL, String OPUSER, String PLAYCOUNT, String COLLECTCOUNT, String ID, String AUDIOTIME, String OPTIME, String ANCHOR, String TITLE) {
            this.PLAYCATEID = PLAYCATEID;
            this.DESCRIPTION = DESCRIPTION;
            this.PLAYID = PLAYID;
            this.AUDIOFROM = AUDIOFROM;
            this.SHARECOUNT = SHARECOUNT;
            this.ICONURL = ICONURL;
            this.ALBUMNAME = ALBUMNAME;
            this.PLAYURL = PLAYURL;
            this.OPUSER = OPUSER;
            this.PLAYCOUNT = PLAYCOUNT;
            this.COLLECTCOUNT = COLLECTCOUNT;
            this.ID = ID;
            this.AUDIOTIME = AUDIOTIME;
            this.OPTIME = OPTIME;
            this.ANCHOR = ANCHOR;
            this.TITLE = TITLE;
        }

        /**
         * No-argument form used by the outer eggplayinfo initializer; every field starts null.
         */
        public Eggplayinfo() {
        }

        /**
         * The accessor names copy the upper-case field names, giving methods such as getPLAYCATEID
         * rather than camel case; anything that maps properties by accessor name sees these exact
         * names.
         */
        public String getPLAYCATEID() {
            return PLAYCATEID;
        }

        public void setPLAYCATEID(String PLAYCATEID) {
            this.PLAYCATEID = PLAYCATEID;
        }

        public String getDESCRIPTION() {
            return DESCRIPTION;
        }

        public void setDESCRIPTION(String DESCRIPTION) {
            this.DESCRIPTION = DESCRIPTION;
        }

        public String getPLAYID() {
            return PLAYID;
        }

        public void setPLAYID(String PLAYID) {
            this.PLAYID = PLAYID;
        }

        public String getAUDIOFROM() {
            return AUDIOFROM;
        }

        public void setAUDIOFROM(String AUDIOFROM) {
            this.AUDIOFROM = AUDIOFROM;
        }

        public String getSHARECOUNT() {
            return SHARECOUNT;
        }

        public void setSHARECOUNT(String SHARECOUNT) {
            this.SHARECOUNT = SHARECOUNT;
        }

        public String getICONURL() {
            return ICONURL;
        }

        public void setICONURL(String ICONURL) {
            this.ICONURL = ICONURL;
        }

        public String getALBUMNAME() {
            return ALBUMNAME;
        }

        public void setALBUMNAME(String ALBUMNAME) {
            this.ALBUMNAME = ALBUMNAME;
        }

        public String getPLAYURL() {
            return PLAYURL;
        }

        public void setPLAYURL(String PLAYURL) {
            this.PLAYURL = PLAYURL;
        }

        public String getOPUSER() {
            return OPUSER;
        }

        public void setOPUSER(String OPUSER) {
            this.OPUSER = OPUSER;
        }

        public String getPLAYCOUNT() {
            return PLAYCOUNT;
        }

        public void setPLAYCOUNT(String PLAYCOUNT) {
            this.PLAYCOUNT = PLAYCOUNT;
        }

        public String getCOLLECTCOUNT() {
            return COLLECTCOUNT;
        }

        public void setCOLLECTCOUNT(String COLLECTCOUNT) {
            this.COLLECTCOUNT = COLLECTCOUNT;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getAUDIOTIME() {
            return AUDIOTIME;
        }

        public void setAUDIOTIME(String AUDIOTIME) {
            this.AUDIOTIME = AUDIOTIME;
        }

        public String getOPTIME() {
            return OPTIME;
        }

        public void setOPTIME(String OPTIME) {
            this.OPTIME = OPTIME;
        }

        public String getANCHOR() {
            return ANCHOR;
        }

        public void setANCHOR(String ANCHOR) {
            this.ANCHOR = ANCHOR;
        }

        public String getTITLE() {
            return TITLE;
        }

        public void setTITLE(String TITLE) {
            this.TITLE = TITLE;
        }

        @Override
        public String toString() {
            // Same one-line format as Egginfo.toString, with fields in declaration order and
            // values in quotes; nulls print as 'null'.
            final StringBuilder sb = new StringBuilder("Eggplayinfo{");
            sb.append("PLAYCATEID='").append(PLAYCATEID).append('\'');
            sb.append(", DESCRIPTION='").append(DESCRIPTION).append('\'');
            sb.append(", PLAYID='").append(PLAYID).append('\'');
            sb.append(", AUDIOFROM='").append(AUDIOFROM).append('\'');
            sb.append(", SHARECOUNT='").append(SHARECOUNT).append('\'');
            sb.append(", ICONURL='").append(ICONURL).append('\'');
            sb.append(", ALBUMNAME='").append(ALBUMNAME).append('\'');
            sb.append(", PLAYURL='").append(PLAYURL).append('\'');
            sb.append(", OPUSER='").append(OPUSER).append('\'');
            sb.append(", PLAYCOUNT='").append(PLAYCOUNT).append('\'');
            sb.append(", COLLECTCOUNT='").append(COLLECTCOUNT).append('\'');
            sb.append(", ID='").append(ID).append('\'');
            sb.append(", AUDIOTIME='").append(AUDIOTIME).append('\'');
            sb.append(", OPTIME='").append(OPTIME).append('\'');
            sb.append(", ANCHOR='").append(ANCHOR).append('\'');
            sb.append(", TITLE='").append(TITLE).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Third part, holding five user fields; like the other two it is static and implements
     * Serializable so the outer object can be serialized.
     */
    public static class UserInfo  implements Serializable{

        public String userid;
        public String gender;
        public String account;
        public String username;
        public String imgurl;

        /**
         * Parameter order is userid, gender, account, username, imgurl, matching the field order;
         * all are Strings, so the order must be kept by hand.
         */
        public UserInfo(String userid, String gender, String account, String username, String imgurl) {
            this.userid = userid;
            this.gender = gender;
            this.account = account;
            this.username = username;
            this.imgurl = imgurl;
        }

        /**
         * Used by the outer UserInfoDTO initializer, leaving all five fields null.
         */
        public UserInfo() {
        }

        /**
         * Accessors read and write the same public fields, so either path gives the same value.
         */
        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getImgurl() {
            return imgurl;
        }

        public void setImgurl(String imgurl) {
            this.imgurl = imgurl;
        }

        @Override
        public String toString() {
            // Prints the five fields in declaration order, each value in quotes, in the same style
            // as the other two nested classes.
            final StringBuilder sb = new StringBuilder("UserInfo{");
            sb.append("userid='").append(userid).append('\'');
            sb.append(", gender='").append(gender).append('\'');
            sb.append(", account='").append(account).append('\'');
            sb.append(", username='").append(username).append('\'');
            sb.append(", imgurl='").append(imgurl).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        // Delegates to each part's toString in turn, so a freshly built EggList prints three
        // nested blocks whose values all show as 'null'.
        final StringBuilder sb = new StringBuilder("asdasdasd{");
        sb.append("egginfo=").append(egginfo);
        sb.append(", eggplayinfo=").append(eggplayinfo);
        sb.append(", UserInfoDTO=").append(UserInfoDTO);
        sb.append('}');
        return sb.toString();
    }
}
