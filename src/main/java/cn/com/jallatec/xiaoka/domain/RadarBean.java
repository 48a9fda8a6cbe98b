/*
 * A mutable bean for one radar record, set field by field through its setters. Only some fields
 * have getters; the rest, such as appid, status and the genders, can be read back only through
 * toString. The time is held twice: formattime as ready text and optime as the broken-down stamp.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * One radar record: a user the radar search recommended to me.
 * optime is filled in place, so it is never null.
 */
public class RadarBean implements Serializable {
    private String id;
    private String appid;
    private String formattime;
    /**
     * Created with the record and never replaced, as there is no setter: getOptime returns this
     * same instance, so a caller writes into it through Optime's setters.
     */
    private Optime optime = new Optime();
    private String phone;
    private String status;
    private String userid;
    private String username;
    private String usergender;
    private String recommenduserid;
    private String recommendusername;
    private String recommendusergender;
    private String recommenduserurl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * formattime is kept as given beside optime; nothing here derives one from the other, so the
     * two can disagree if only one is set.
     */
    public String getFormattime() {
        return formattime;
    }

    public void setFormattime(String formattime) {
        this.formattime = formattime;
    }

    public Optime getOptime() {
        return optime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUsergender(String usergender) {
        this.usergender = usergender;
    }

    public void setRecommenduserid(String recommenduserid) {
        this.recommenduserid = recommenduserid;
    }

    public String getRecommendusername() {
        return recommendusername;
    }

    public void setRecommendusername(String recommendusername) {
        this.recommendusername = recommendusername;
    }

    public void setRecommendusergender(String recommendusergender) {
        this.recommendusergender = recommendusergender;
    }

    public String getRecommenduserurl() {
        return recommenduserurl;
    }

    public void setRecommenduserurl(String recommenduserurl) {
        this.recommenduserurl = recommenduserurl;
    }

    /**
     * Prints every field, optime through Optime.toString, with unset strings shown as "null".
     */
    @Override
    public String toString() {
        return "RadarBean{" +
            "id=" + id +
            ", appid=" + appid +
            ", formattime=" + formattime +
            ", optime=" + optime +
            ", phone=" + phone +
            ", status=" + status +
            ", userid=" + userid +
            ", username=" + username +
            ", usergender=" + usergender +
            ", recommenduserid=" + recommenduserid +
            ", recommendusername=" + recommendusername +
            ", recommendusergender=" + recommendusergender +
            ", recommenduserurl=" + recommenduserurl +
            '}';
    }
}
