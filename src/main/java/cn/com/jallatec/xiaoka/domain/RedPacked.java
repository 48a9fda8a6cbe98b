/*
 * A mutable bean for one red packet, filled field by field through its setters. Only pocketId,
 * redstatus and uptime have getters; the others, such as redid, phone and userid, are read back
 * only through toString.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * One red packet of the user's red packet list. redstatus is its kind: "1" call credit, "2" data.
 */
public class RedPacked implements Serializable {
    private String redid;
    private String ip;
    private String phone;
    private String pocketId;
    /**
     * redstatus is a string, so the kinds are the texts "1" and "2"; null or any other text is
     * neither kind.
     */
    private String redstatus;
    /**
     * uptime is kept as raw text with no parsing.
     */
    private String uptime;
    private String userid;
    private String username;

    public void setRedid(String redid) {
        this.redid = redid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPocketId() {
        return pocketId;
    }

    public void setPocketId(String pocketId) {
        this.pocketId = pocketId;
    }

    public String getRedstatus() {
        return redstatus;
    }

    public void setRedstatus(String redstatus) {
        this.redstatus = redstatus;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Unset fields print as "null".
     */
    @Override
    public String toString() {
        return "RedPacked{" +
            "redid=" + redid +
            ", ip=" + ip +
            ", phone=" + phone +
            ", pocketId=" + pocketId +
            ", redstatus=" + redstatus +
            ", uptime=" + uptime +
            ", userid=" + userid +
            ", username=" + username +
            '}';
    }
}
