/*
 * Paging numbers parsed from a list answer, with toString for logging; a nextPage of -1 marks the
 * last page.
 */
package cn.com.jallatec.xiaoka.music.domain;

/**
 * 分页信息，nextPage 为 -1 表示没有下一页
 */
public class PageInfo {
    public int nextPage;
    public int perPageSize;
    public int prevPage;
    public int thisPage;
    public int total;
    public int totalPage;

    @Override
    public String toString() {
        return "PageInfo{nextPage=" + nextPage + ", perPageSize=" + perPageSize + ", prevPage=" + prevPage
                + ", thisPage=" + thisPage + ", total=" + total + ", totalPage=" + totalPage + '}';
    }
}
