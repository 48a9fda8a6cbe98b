/*
 * Pairs a list of CategoryContents with an int, both given at construction and replaceable by
 * setters; the list is kept by reference, so later changes to the caller's list show here.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

public class MyNeedResult {
    List<CategoryContents> mlist;
    int i;

    public List<CategoryContents> getMlist() {
        return mlist;
    }

    public void setMlist(List<CategoryContents> mlist) {
        this.mlist = mlist;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public MyNeedResult(List<CategoryContents> mlist, int i) {
        this.mlist = mlist;
        this.i = i;
    }
}
