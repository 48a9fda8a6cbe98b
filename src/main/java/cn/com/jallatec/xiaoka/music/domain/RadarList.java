/*
 * Models a response envelope: status, message, requestAction and requestModule strings, two gis
 * strings and an MDatas payload. MDatas holds one RecomenduserBean and a list of MyUserInfoDTO;
 * each of those wraps a UserInfoDTO with displaycount and distance strings, and RecomenduserBean
 * adds an AudioBean playlist. Each class is a Serializable bean with a no-arg constructor, getters
 * and setters, so a graph can be built empty, filled field by field and then passed or stored as
 * one object. Each toString includes its nested objects' toString output, so printing a RadarList
 * prints the whole tree.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.io.Serializable;
import java.util.List;

public class RadarList implements Serializable {

    /**
     * Payload of the response; it stays null until setDatas runs, and toString then prints it as
     * null.
     */
    MDatas datas;
    /**
     * status and message are kept as raw Strings; no getter here compares, parses or checks them.
     */
    String status;
    String message;
    String requestAction;
    String requestModule;
    /**
     * gisDatas and gisdatasize are independent Strings; nothing here keeps the size text
     * consistent with the data text.
     */
    String gisDatas;
    String gisdatasize;

    /**
     * Leaves every field null, so each must be filled by its setter before use.
     */
    public RadarList() {
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the stored MDatas itself, so changes made through it show up in this object.
     */
    public MDatas getDatas() {
        return datas;
    }

    public String getRequestAction() {
        return requestAction;
    }

    public String getRequestModule() {
        return requestModule;
    }

    public String getGisDatas() {
        return gisDatas;
    }

    public String getGisdatasize() {
        return gisdatasize;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDatas(MDatas datas) {
        this.datas = datas;
    }

    public void setRequestAction(String requestAction) {
        this.requestAction = requestAction;
    }

    public void setRequestModule(String requestModule) {
        this.requestModule = requestModule;
    }

    public void setGisDatas(String gisDatas) {
        this.gisDatas = gisDatas;
    }

    public void setGisdatasize(String gisdatasize) {
        this.gisdatasize = gisdatasize;
    }

    @Override
    public String toString() {
        // Plain concatenation prints null fields as null and expands datas through
        // MDatas.toString, which in turn expands every nested user and playlist.
        return "RadarList{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", datas=" + datas +
                ", requestAction='" + requestAction + '\'' +
                ", requestModule='" + requestModule + '\'' +
                ", gisDatas='" + gisDatas + '\'' +
                ", gisdatasize='" + gisdatasize + '\'' +
                '}';
    }

    /**
     * Static nested, so it can be built without an enclosing RadarList; serializing a RadarList
     * writes this object too, which needs every nested object and list to be serializable as well.
     */
    public static class MDatas implements Serializable {
        /**
         * Inside this file the name resolves to the nested RecomenduserBean below, not the
         * top-level class of the same name in this package.
         */
        RecomenduserBean recomenduser;
        /**
         * Entries are MyUserInfoDTO, which lack the playlist that recomenduser carries.
         */
        List<MyUserInfoDTO> searchuserlist;

        public MDatas() {
        }

        public RecomenduserBean getRecomenduser() {
            return recomenduser;
        }

        public List<MyUserInfoDTO> getSearchuserlist() {
            return searchuserlist;
        }

        public void setRecomenduser(RecomenduserBean recomenduser) {
            this.recomenduser = recomenduser;
        }

        public void setSearchuserlist(List<MyUserInfoDTO> searchuserlist) {
            this.searchuserlist = searchuserlist;
        }

        @Override
        public String toString() {
            // Uses List.toString, so each searchuserlist entry is printed in order; a null list
            // prints as null.
            return "MDatas{" +
                    "recomenduser=" + recomenduser +
                    ", searchuserlist=" + searchuserlist +
                    '}';
        }
    }

    /**
     * Carries the same user, displaycount and distance as MyUserInfoDTO plus an AudioBean
     * playlist; it uses this file's UserInfoDTO rather than UserInfoDTOBean.
     */
    public static class RecomenduserBean implements Serializable {
        UserInfoDTO userInfoDTO;
        /**
         * displaycount and distance are Strings, so any arithmetic on them needs parsing by the
         * caller; nothing here validates them.
         */
        String displaycount;
        String distance;
        List<AudioBean> playlist;

        public RecomenduserBean() {
        }

        public UserInfoDTO getUserInfoDTO() {
            return userInfoDTO;
        }

        public String getDisplaycount() {
            return displaycount;
        }

        public String getDistance() {
            return distance;
        }

        /**
         * Returns the stored list itself, so edits to it change this bean's playlist.
         */
        public List<AudioBean> getPlaylist() {
            return playlist;
        }

        @Override
        public String toString() {
            // Prints the whole playlist through List.toString, so output grows with the number of
            // AudioBean entries.
            return "RecomenduserBean{" +
                    "userInfoDTO=" + userInfoDTO +
                    ", displaycount='" + displaycount + '\'' +
                    ", distance='" + distance + '\'' +
                    ", playlist=" + playlist +
                    '}';
        }

        public void setUserInfoDTO(UserInfoDTO userInfoDTO) {
            this.userInfoDTO = userInfoDTO;
        }

        public void setDisplaycount(String displaycount) {
            this.displaycount = displaycount;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public void setPlaylist(List<AudioBean> playlist) {
            this.playlist = playlist;
        }
    }

    /**
     * Element type of the search user list: a UserInfoDTO with displaycount and distance, without
     * a playlist.
     */
    public static class MyUserInfoDTO implements Serializable {
        UserInfoDTO userInfoDTO;
        String displaycount;
        String distance;

        public MyUserInfoDTO() {
        }

        /**
         * Stores the given object by reference; a null argument is kept as null.
         */
        public void setUserInfoDTO(UserInfoDTO userInfoDTO) {
            this.userInfoDTO = userInfoDTO;
        }

        public void setDisplaycount(String displaycount) {
            this.displaycount = displaycount;
        }

        public void setDistance(String distance) {
            this.distance = distance;
        }

        public UserInfoDTO getUserInfoDTO() {
            return userInfoDTO;
        }

        public String getDisplaycount() {
            return displaycount;
        }

        public String getDistance() {
            return distance;
        }

        @Override
        public String toString() {
            return "MyUserInfoDTO{" +
                    "userInfoDTO=" + userInfoDTO +
                    ", displaycount='" + displaycount + '\'' +
                    ", distance='" + distance + '\'' +
                    '}';
        }
    }

    /**
     * Every field, ids and birthday included, is a String. No getter or setter here checks format
     * or content. This type is separate from cn.com.jallatec.xiaoka.domain.UserInfoDTOBean, and the
     * two are not interchangeable.
     */
    public static class UserInfoDTO implements Serializable {
        /**
         * Each field stays null until its setter runs; getters return whatever was stored.
         */
        String account;
        String userid;
        String gender;
        String crwod;
        String country;
        /**
         * provine and provineName, like city and cityName, are set independently; no setter keeps
         * a pair consistent.
         */
        String provine;
        String provineName;
        String city;
        String cityName;
        String address;
        String birthday;
        /**
         * brandid and brandName, and modelid and modelName, follow the same rule: each is stored
         * on its own.
         */
        String brandid;
        String brandName;
        String modelid;
        String modelName;
        String trimid;
        String appid;
        String imgurl;

        public UserInfoDTO() {
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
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

        public String getImgurl() {
            return imgurl;
        }

        public void setImgurl(String imgurl) {
            this.imgurl = imgurl;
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

        @Override
        public String toString() {
            // Prints every field, including account, address and birthday, so any log line built
            // from it carries all of them.
            return "UserInfoDTO{" +
                    "account='" + account + '\'' +
                    ", userid='" + userid + '\'' +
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
                    ", imgurl='" + imgurl + '\'' +
                    '}';
        }
    }
}
