/*
 * Serializable record of one chat entry, with sender, receiver, content, time and voice length all
 * kept as public Strings that callers set directly.
 */
package cn.com.jallatec.xiaoka.communicate.Bean;

import java.io.Serializable;

public class AiHttpBean implements Serializable {
    public String appid;
    public String chatcontent;
    public String chatuserid;
    public String chatusername;
    public String id;
    public String optime;
    public String userid;
    public String username;
    public String chatcontenttype;
    public String chatvoicelength;

    /**
     * Lists every field wrapped in single quotes; an unset field prints as appid='null', which
     * cannot be told apart from the literal text null.
     */
    @Override
    public String toString() {
        return "AiHttpBean{" +
                "appid='" + appid + '\'' +
                ", chatcontent='" + chatcontent + '\'' +
                ", chatuserid='" + chatuserid + '\'' +
                ", chatusername='" + chatusername + '\'' +
                ", id='" + id + '\'' +
                ", optime='" + optime + '\'' +
                ", userid='" + userid + '\'' +
                ", username='" + username + '\'' +
                ", chatcontenttype='" + chatcontenttype + '\'' +
                ", chatvoicelength='" + chatvoicelength + '\'' +
                '}';
    }
}
