/*
 * Immutable: both values are set once in the constructor and have no setters.
 */
package cn.com.jallatec.xiaoka.domain;

/**
 * 搜索结果页刷新事件：哪一页和结果条数
 */
public class ReflashBean {
    private int type;
    private int size;

    public ReflashBean(int type, int size) {
        this.type = type;
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }
}
