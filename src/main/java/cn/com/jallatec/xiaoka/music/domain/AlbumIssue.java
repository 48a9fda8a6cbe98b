/*
 * Gson target for one page of an album's programs. The result holds the items and the next page
 * number as text.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.util.List;

/**
 * 考拉专辑的一页节目（v1/audio/list），next 为下一页页号，空表示没有下一页
 */
public class AlbumIssue {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String next;
        private List<AudioBean> list;

        public String getNext() {
            return next;
        }

        public List<AudioBean> getList() {
            return list;
        }
    }
}
