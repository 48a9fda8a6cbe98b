/*
 * Holds a start time and an end time as plain longs with getters and setters; no unit or order
 * between them is checked.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

public class TimeInfo {
    private long startTime;
    private long  endTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
