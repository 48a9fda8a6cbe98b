/*
 * Holds a single int, curr, which is given at construction and changeable through setCurr.
 */
package cn.com.jallatec.xiaoka.domain;

public class More {
    int curr;

    public More(int curr) {
        this.curr = curr;
    }

    public int getCurr() {
        return curr;
    }

    public void setCurr(int curr) {
        this.curr = curr;
    }
}
