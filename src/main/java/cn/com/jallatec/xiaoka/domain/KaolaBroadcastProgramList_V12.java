/*
 * A read-only reply model: nothing here assigns a field, so every value comes from whatever fills
 * the object, and result holds one ResultBean per program of the schedule.
 */
package cn.com.jallatec.xiaoka.domain;

import java.util.List;

/**
 * 考拉广播电台的节目单（v2/broadcast/programlist）。startTime/finishTime 为毫秒时间戳
 */
public class KaolaBroadcastProgramList_V12 {
    /**
     * Null until filled; getResult returns it as is, so an absent result reaches the caller as
     * null.
     */
    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private long programId;
        private String title;
        private String broadcastName;
        private String backLiveUrl;
        /**
         * beginTime and endTime are held as text, apart from the numeric startTime and finishTime;
         * nothing here converts one form into the other.
         */
        private String beginTime;
        private String endTime;
        private long startTime;
        private long finishTime;
        private String broadcastImg;

        public long getProgramId() {
            return programId;
        }

        public String getTitle() {
            return title;
        }

        public String getBroadcastName() {
            return broadcastName;
        }

        public String getBackLiveUrl() {
            return backLiveUrl;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getFinishTime() {
            return finishTime;
        }

        public String getBroadcastImg() {
            return broadcastImg;
        }
    }
}
