/*
 * Holds nineteen string values for a user. These are the identity, location, birthday and vehicle
 * brand/model/trim fields also found in UserInfoDTOBean, plus IMGURL, USERNAME, ACCOUNT and CROWD,
 * but without that class's crwod. An instance can be created empty and filled through setters, or
 * built in one call with the full constructor. Getters return the stored values unchanged. Field
 * names are uppercase, so the accessors appear as getUSERID, setCROWD and so on. toString lists
 * all nineteen fields in declaration order. Nothing is validated, and any field may stay null.
 */
package cn.com.jallatec.xiaoka.domain;

/**
 *
 * Object:the user info
 *
 */
public class UserInfoDetails {
    /**
     * These fields are package-private, so code in the same package can assign them directly
     * instead of through the setters.
     */
    String USERID;
    String GENDER;
    String COUNTRY;
    String  PROVINE;
    String  PROVINENAME;
    String  CITY;
    String  CITYNAME;
    String  ADDRESS;
    String  BIRTHDAY;
    String  BRANDID;
    String  BRANDNAME;
    String  MODELID;
    String  IMGURL;
    String  USERNAME;
    String  ACCOUNT;
    String  MODELNAME;
    String TRIMID;
    String CROWD;
    String APPID;

    @Override
    public String toString() {
        // StringBuilder.append writes a null String as the text null, so a freshly built empty
        // instance prints every field as 'null'.
        final StringBuilder sb = new StringBuilder("UserInfoDetails{");
        sb.append("USERID='").append(USERID).append('\'');
        sb.append(", GENDER='").append(GENDER).append('\'');
        sb.append(", COUNTRY='").append(COUNTRY).append('\'');
        sb.append(", PROVINE='").append(PROVINE).append('\'');
        sb.append(", PROVINENAME='").append(PROVINENAME).append('\'');
        sb.append(", CITY='").append(CITY).append('\'');
        sb.append(", CITYNAME='").append(CITYNAME).append('\'');
        sb.append(", ADDRESS='").append(ADDRESS).append('\'');
        sb.append(", BIRTHDAY='").append(BIRTHDAY).append('\'');
        sb.append(", BRANDID='").append(BRANDID).append('\'');
        sb.append(", BRANDNAME='").append(BRANDNAME).append('\'');
        sb.append(", MODELID='").append(MODELID).append('\'');
        sb.append(", IMGURL='").append(IMGURL).append('\'');
        sb.append(", USERNAME='").append(USERNAME).append('\'');
        sb.append(", ACCOUNT='").append(ACCOUNT).append('\'');
        sb.append(", MODELNAME='").append(MODELNAME).append('\'');
        sb.append(", TRIMID='").append(TRIMID).append('\'');
        sb.append(", CROWD='").append(CROWD).append('\'');
        sb.append(", APPID='").append(APPID).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Leaves all nineteen fields null, for callers that fill the object through setters
     * afterwards.
     */
    public UserInfoDetails() {
    }

    /**
     * Parameters follow field declaration order, with IMGURL, USERNAME and ACCOUNT between MODELID
     * and MODELNAME, and CROWD just before APPID. All of them are Strings, so a misplaced argument
     * compiles and silently fills the wrong field.
     */
    public UserInfoDetails(String USERID, String GENDER, String COUNTRY, String PROVINE, String PROVINENAME, String CITY, String CITYNAME, String ADDRESS, String BIRTHDAY, String BRANDID, String BRANDNAME, String MODELID, String IMGURL, String USERNAME, String ACCOUNT, String MODELNAME, String TRIMID, String CROWD, String APPID) {
        this.USERID = USERID;
        this.GENDER = GENDER;
        this.COUNTRY = COUNTRY;
        this.PROVINE = PROVINE;
        this.PROVINENAME = PROVINENAME;
        this.CITY = CITY;
        this.CITYNAME = CITYNAME;
        this.ADDRESS = ADDRESS;
        this.BIRTHDAY = BIRTHDAY;
        this.BRANDID = BRANDID;
        this.BRANDNAME = BRANDNAME;
        this.MODELID = MODELID;
        this.IMGURL = IMGURL;
        this.USERNAME = USERNAME;
        this.ACCOUNT = ACCOUNT;
        this.MODELNAME = MODELNAME;
        this.TRIMID = TRIMID;
        this.CROWD = CROWD;
        this.APPID = APPID;
    }

    public String getUSERID() {
        return USERID;
    }

    public void setUSERID(String USERID) {
        this.USERID = USERID;
    }

    public String getGENDER() {
        return GENDER;
    }

    public void setGENDER(String GENDER) {
        this.GENDER = GENDER;
    }

    public String getCOUNTRY() {
        return COUNTRY;
    }

    public void setCOUNTRY(String COUNTRY) {
        this.COUNTRY = COUNTRY;
    }

    public String getPROVINE() {
        return PROVINE;
    }

    public void setPROVINE(String PROVINE) {
        this.PROVINE = PROVINE;
    }

    public String getPROVINENAME() {
        return PROVINENAME;
    }

    public void setPROVINENAME(String PROVINENAME) {
        this.PROVINENAME = PROVINENAME;
    }

    public String getCITY() {
        return CITY;
    }

    public void setCITY(String CITY) {
        this.CITY = CITY;
    }

    public String getCITYNAME() {
        return CITYNAME;
    }

    public void setCITYNAME(String CITYNAME) {
        this.CITYNAME = CITYNAME;
    }

    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }

    public String getBIRTHDAY() {
        return BIRTHDAY;
    }

    public void setBIRTHDAY(String BIRTHDAY) {
        this.BIRTHDAY = BIRTHDAY;
    }

    public String getBRANDID() {
        return BRANDID;
    }

    public void setBRANDID(String BRANDID) {
        this.BRANDID = BRANDID;
    }

    public String getBRANDNAME() {
        return BRANDNAME;
    }

    public void setBRANDNAME(String BRANDNAME) {
        this.BRANDNAME = BRANDNAME;
    }

    public String getMODELID() {
        return MODELID;
    }

    public void setMODELID(String MODELID) {
        this.MODELID = MODELID;
    }

    public String getIMGURL() {
        return IMGURL;
    }

    public void setIMGURL(String IMGURL) {
        this.IMGURL = IMGURL;
    }

    public String getUSERNAME() {
        return USERNAME;
    }

    public void setUSERNAME(String USERNAME) {
        this.USERNAME = USERNAME;
    }

    public String getACCOUNT() {
        return ACCOUNT;
    }

    public void setACCOUNT(String ACCOUNT) {
        this.ACCOUNT = ACCOUNT;
    }

    public String getMODELNAME() {
        return MODELNAME;
    }

    public void setMODELNAME(String MODELNAME) {
        this.MODELNAME = MODELNAME;
    }

    public String getTRIMID() {
        return TRIMID;
    }

    public void setTRIMID(String TRIMID) {
        this.TRIMID = TRIMID;
    }

    public String getCROWD() {
        return CROWD;
    }

    public void setCROWD(String CROWD) {
        this.CROWD = CROWD;
    }

    public String getAPPID() {
        return APPID;
    }

    public void setAPPID(String APPID) {
        this.APPID = APPID;
    }
}
