/*
 * Gson target for ranking and recommendation answers. The items sit in result.dataList, and
 * getResult is null when the JSON has no result.
 */
package cn.com.jallatec.xiaoka.music.domain;

import java.util.List;

/**
 * 考拉排行与推荐（v1/content/top, v1/content/recommend）
 */
public class TopList {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private List<AudioBean> dataList;

        public List<AudioBean> getDataList() {
            return dataList;
        }
    }
}
