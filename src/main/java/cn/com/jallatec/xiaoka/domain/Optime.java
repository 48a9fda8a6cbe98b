/*
 * Every field is a string, even the numeric ones, and each has only a setter; nothing here reads
 * them except toString, so a filled stamp can be read back only as printed text. RadarBean holds
 * one and exposes it through getOptime.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * A server time stamp, as the backend sends java.util.Date's fields.
 */
public class Optime implements Serializable {
    /**
     * Each value is kept as given, with no parsing or range check, so a malformed number such as
     * "x" for month is stored unchanged.
     */
    private String date;
    private String day;
    private String hours;
    private String minutes;
    private String month;
    private String nanos;
    private String seconds;
    private String time;
    private String timezoneOffset;
    private String year;

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setNanos(String nanos) {
        this.nanos = nanos;
    }

    public void setSeconds(String seconds) {
        this.seconds = seconds;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Unset fields print as "null", so a partly filled stamp still prints every key.
     */
    @Override
    public String toString() {
        return "Optime{" +
            "date=" + date +
            ", day=" + day +
            ", hours=" + hours +
            ", minutes=" + minutes +
            ", month=" + month +
            ", nanos=" + nanos +
            ", seconds=" + seconds +
            ", time=" + time +
            ", timezoneOffset=" + timezoneOffset +
            ", year=" + year +
            '}';
    }
}
