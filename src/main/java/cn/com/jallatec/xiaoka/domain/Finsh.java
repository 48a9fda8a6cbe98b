/*
 * Holds one int, isfinish, which the constructor sets and the accessors read or replace.
 */
package cn.com.jallatec.xiaoka.domain;

public class Finsh {
    int isfinish;

    public int getIsfinish() {
        return isfinish;
    }

    public void setIsfinish(int isfinish) {
        this.isfinish = isfinish;
    }

    public Finsh(int isfinish) {
        this.isfinish = isfinish;
    }
}
