/*
 * Serializable record of two strings, p and pid, plus a list of City items in c.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;
import java.util.List;

public class Province implements Serializable {
    private String p;
    private String pid;
    private List<City> c;

    public void setP(String p) {
        this.p = p;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getP() {
        return p;
    }

    public String getPid() {
        return pid;
    }

    public List<City> getC() {
        return c;
    }

    public void setC(List<City> c) {
        this.c = c;
    }

    /**
     * Prints the list through each City's toString, so a long list gives a long line; a null c
     * prints as c=null.
     */
    @Override
    public String toString() {
        return "Province{" +
                "p='" + p + '\'' +
                ", pid='" + pid + '\'' +
                ", c=" + c +
                '}';
    }
}
