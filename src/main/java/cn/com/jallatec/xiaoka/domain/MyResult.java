/*
 * Holds one page of search hits; getList returns the list as filled, or null when it was never
 * filled.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;
import java.util.List;

/**
 * 考拉搜索结果（v1/content/search 的 result）
 */
public class MyResult implements Serializable {
    private List<CategoryContents> list;

    public List<CategoryContents> getList() {
        return list;
    }
}
