/*
 * A mutable holder of one search key; key stays null until setKey is called.
 */
package cn.com.jallatec.xiaoka.domain;

/**
 * 一条搜索历史
 */
public class Search {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
