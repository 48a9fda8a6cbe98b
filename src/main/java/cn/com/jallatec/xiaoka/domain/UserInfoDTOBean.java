/*
 * Carries sixteen string values for a user: userid, gender, crwod, country, location codes with
 * their names, address, birthday, brand, model and trim ids, and appid. It is a plain mutable
 * holder. Every instance comes from the one constructor, which takes all sixteen values in field
 * order. Setters can then change fields one at a time, getters read them back, and toString
 * renders every field for logging. No value is checked, so any field may be null or empty.
 */
package cn.com.jallatec.xiaoka.domain;

/**
 *
 * Object:the user info
 *
 */

public class UserInfoDTOBean {
    /**
     * These fields are package-private, so classes in the same package can read or assign them
     * directly without going through the setters.
     */
    String userid;
    String gender;
    String crwod;
    String country;
    String provine;
    String provineName;
    String city;
    String cityName;
    String address;
    String birthday;
    String brandid;
    String brandName;
    String modelid;
    String modelName;
    String trimid;
    String appid;

    /**
     * Fields print in declaration order, each wrapped in single quotes. String concatenation turns
     * a null into the text null, so a null userid with gender "m" starts the output as
     * UserInfoDTOBean{userid='null', gender='m'.
     */
    @Override
    public String toString() {
        return "UserInfoDTOBean{" +
                "userid='" + userid + '\'' +
                ", gender='" + gender + '\'' +
                ", crwod='" + crwod + '\'' +
                ", country='" + country + '\'' +
                ", provine='" + provine + '\'' +
                ", provineName='" + provineName + '\'' +
                ", city='" + city + '\'' +
                ", cityName='" + cityName + '\'' +
                ", address='" + address + '\'' +
                ", birthday='" + birthday + '\'' +
                ", brandid='" + brandid + '\'' +
                ", brandName='" + brandName + '\'' +
                ", modelid='" + modelid + '\'' +
                ", modelName='" + modelName + '\'' +
                ", trimid='" + trimid + '\'' +
                ", appid='" + appid + '\'' +
                '}';
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setCrwod(String crwod) {
        this.crwod = crwod;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvine(String provine) {
        this.provine = provine;
    }

    public void setProvineName(String provineName) {
        this.provineName = provineName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setBrandid(String brandid) {
        this.brandid = brandid;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setTrimid(String trimid) {
        this.trimid = trimid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getUserid() {
        return userid;
    }

    public String getGender() {
        return gender;
    }

    public String getCrwod() {
        return crwod;
    }

    public String getCountry() {
        return country;
    }

    public String getProvine() {
        return provine;
    }

    public String getProvineName() {
        return provineName;
    }

    public String getCity() {
        return city;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getBrandid() {
        return brandid;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getModelid() {
        return modelid;
    }

    public String getModelName() {
        return modelName;
    }

    public String getTrimid() {
        return trimid;
    }

    public String getAppid() {
        return appid;
    }

    /**
     * All sixteen parameters are Strings, so two arguments passed in the wrong order still compile
     * and land silently in the wrong fields. The sequence differs from the UserInfoDetails
     * constructor, which has no crwod and puts CROWD eighteenth. Because no no-argument
     * constructor is declared, the class cannot be created without supplying all sixteen values.
     */
    public UserInfoDTOBean(String userid, String gender, String crwod, String country, String provine, String provineName, String city, String cityName, String address, String birthday, String brandid, String brandName, String modelid, String modelName, String trimid, String appid) {
        this.userid = userid;
        this.gender = gender;
        this.crwod = crwod;
        this.country = country;
        this.provine = provine;
        this.provineName = provineName;
        this.city = city;
        this.cityName = cityName;
        this.address = address;
        this.birthday = birthday;
        this.brandid = brandid;
        this.brandName = brandName;
        this.modelid = modelid;
        this.modelName = modelName;
        this.trimid = trimid;
        this.appid = appid;
    }
}
