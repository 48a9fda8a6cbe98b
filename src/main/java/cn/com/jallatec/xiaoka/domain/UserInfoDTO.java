/*
 * A mutable bean for the dropping user, filled through setters; only username has a getter, so the
 * id, account, gender and image fields are read back only through toString.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * The user who dropped a music egg.
 */
public class UserInfoDTO implements Serializable {
    private String userid;
    private String username;
    private String account;
    private String gender;
    /**
     * imgurl is stored as given and not checked.
     */
    private String imgurl;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    /**
     * Unset fields print as "null", e.g. UserInfoDTO{userid=null, ...} before any setter runs.
     */
    @Override
    public String toString() {
        return "UserInfoDTO{" +
            "userid=" + userid +
            ", username=" + username +
            ", account=" + account +
            ", gender=" + gender +
            ", imgurl=" + imgurl +
            '}';
    }
}
