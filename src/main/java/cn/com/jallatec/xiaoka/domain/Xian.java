/*
 * Holds two strings, s and sid, and declares no constructor. An instance therefore starts with
 * both null and is filled through the setters. It is Serializable, and toString prints both values
 * in quotes.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

public class Xian implements Serializable {
    private String s;
    private String sid;

    public void setS(String s) {
        this.s = s;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getS() {
        return s;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Xian{");
        sb.append("s='").append(s).append('\'');
        sb.append(", sid='").append(sid).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
