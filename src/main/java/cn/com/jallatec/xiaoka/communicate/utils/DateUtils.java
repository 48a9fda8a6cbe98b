/*
 * Formats message timestamps for the chat UI and converts timestamp text, millisecond values and
 * durations. formatChatTime and formatDetailedTime both take the absolute calendar-day distance
 * from now using daysBetween. They pick a full date for 7 or more days, a weekday for 2 to 6,
 * yesterday for 1 and a time of day for 0, and the detailed form adds the time to each of these.
 * Both read the device's 12/24-hour setting through is24HourFormat on every call. Both catch every
 * exception and return whatever text was built by then. parseUtcTime and formatDuration stand
 * alone.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.base.BaseApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具类
 */
public class DateUtils {

    //格式化聊天显示日期
    public static String formatChatTime(Date sendtime) {
        StringBuilder timeStr = new StringBuilder();
        DateFormat format;

        try {
            // Math.abs treats a date in the future like one in the past, so a stamp two days ahead
            // also reads as a weekday.
            int day = Math.abs(DateUtils.daysBetween(sendtime, new Date()));
            if (day >= 7) {
                //7天及以上
                timeStr.append(sendtime.getYear() + 1900).append("/").append(sendtime.getMonth() + 1).append("/").append(sendtime.getDate());
            } else if (day > 1) {
                //最近一周
                timeStr.append("星期");
                // getDay runs from 0 for Sunday to 6 for Saturday, and 日 marks Sunday.
                switch (sendtime.getDay()) {
                    case 0:
                        timeStr.append("日");
                        break;
                    case 1:
                        timeStr.append("一");
                        break;
                    case 2:
                        timeStr.append("二");
                        break;
                    case 3:
                        timeStr.append("三");
                        break;
                    case 4:
                        timeStr.append("四");
                        break;
                    case 5:
                        timeStr.append("五");
                        break;
                    case 6:
                        timeStr.append("六");
                        break;
                }
            } else if (day == 1) {
                //昨天
                timeStr.append("昨天");
            } else {
                //今天
                if ("24".equals(is24HourFormat())) {
                    //24小时制
                    format = new SimpleDateFormat("HH:mm");
                    timeStr.append(format.format(sendtime));
                } else {
                    // Only the zero-padded minutes come from the formatter. The hour is computed
                    // by hand below.
                    format = new SimpleDateFormat("mm");
                    String minute = format.format(sendtime);
                    // In 12-hour mode hours 12 to 23 count as afternoon, each shown as 1 to 12, so
                    // 12:30 reads "下午 12:30" and 00:05 "上午 12:05". The hour is not padded.
                    if (sendtime.getHours() >= 12) {
                        timeStr.append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                    } else {
                        timeStr.append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                    }
                }
            }
        } catch (Exception e) {

        }
        // If daysBetween throws, nothing has been appended and the result is an empty string.
        return timeStr.toString();
    }


    /**
     * Every branch ends with a time of day. In 12-hour mode, 上午 or 下午 follows the date, weekday or
     * 昨天 with no space, then a space and the hour. In 24-hour mode, the unpadded hour follows the
     * weekday or 昨天 directly, with a space only after a full date. For example, in 24-hour mode a
     * message from two days back on a Tuesday at 9:05 gives 星期二9:05, and in 12-hour mode it gives
     * 星期二上午 9:05.
     */
    public static String formatDetailedTime(Date sendtime) {
        StringBuilder timeStr = new StringBuilder();
        DateFormat format;
        try {
            int day = Math.abs(DateUtils.daysBetween(sendtime, new Date()));
            if (day >= 7) {
                //7天及以上
                format = new SimpleDateFormat("mm");
                String minute = format.format(sendtime);
                // The system setting is read again at each comparison, so a change to the 12/24
                // setting takes effect on the next call.
                if ("24".equals(is24HourFormat())) {
                    //24小时制
                    timeStr.append(sendtime.getYear() + 1900).append("/").append(sendtime.getMonth() + 1).append("/").append(sendtime.getDate());
                    // A space separates the date from the hour. Hours in 24-hour mode are not
                    // zero-padded, giving 9:05 rather than 09:05.
                    timeStr.append(" ").append(sendtime.getHours()).append(":").append(minute);
                } else {
                    //12小时制
                    if (sendtime.getHours() >= 12) {
                        // The 12-hour full-date form runs the date straight into 上午 or 下午, for
                        // example y/m/d下午 3:07 for 15:07.
                        timeStr.append(sendtime.getYear() + 1900).append("/").append(sendtime.getMonth() + 1).append("/").append(sendtime.getDate());
                        timeStr.append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);

                    } else {
                        timeStr.append(sendtime.getYear() + 1900).append("/").append(sendtime.getMonth() + 1).append("/").append(sendtime.getDate());
                        timeStr.append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                    }
                }
            } else if (day > 1) {
                //最近一周
                timeStr.append("星期");
                int weekDay = sendtime.getDay();
                format = new SimpleDateFormat("mm");
                String minute = format.format(sendtime);
                // Each case has the same shape, and only the weekday character changes.
                switch (weekDay) {
                    case 0:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("日");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("日").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("日").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;
                    case 1:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("一");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("一").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("一").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;
                    case 2:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("二");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("二").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("二").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;
                    case 3:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("三");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("三").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("三").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;
                    case 4:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("四");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("四").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("四").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;
                    case 5:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("五");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("五").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("五").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;
                    case 6:
                        if ("24".equals(is24HourFormat())) {
                            //24小时制
                            timeStr.append("六");
                            timeStr.append(sendtime.getHours()).append(":").append(minute);
                        } else {
                            if (sendtime.getHours() >= 12) {
                                timeStr.append("六").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            } else {
                                timeStr.append("六").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                            }
                        }
                        break;

                }

            } else if (day == 1) {
                //昨天
                format = new SimpleDateFormat("mm");
                String minute = format.format(sendtime);
                if ("24".equals(is24HourFormat())) {
                    //24小时制
                    timeStr.append("昨天");
                    // In 24-hour mode, yesterday at 9:05 gives 昨天9:05.
                    timeStr.append(sendtime.getHours()).append(":").append(minute);
                } else {
                    if (sendtime.getHours() >= 12) {
                        timeStr.append("昨天").append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                    } else {
                        timeStr.append("昨天").append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);

                    }
                }
            } else {
                //今天
                format = new SimpleDateFormat("mm");
                String minute = format.format(sendtime);
                if ("24".equals(is24HourFormat())) {
                    //24小时制
                    timeStr.append(sendtime.getHours()).append(":").append(minute);
                } else {
                    if (sendtime.getHours() >= 12) {
                        timeStr.append("下午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                    } else {
                        timeStr.append("上午").append(" ").append((sendtime.getHours() + 11) % 12 + 1).append(":").append(minute);
                    }
                }
            }
        } catch (Exception e) {

        }
        // If daysBetween throws, the string is empty.
        return timeStr.toString();
    }


    /**
     * Returns the raw TIME_12_24 system value rather than a boolean. Callers compare it with "24",
     * so any other value, including null when the setting is unset, gives 12-hour text.
     */
    public static String is24HourFormat() {
        ContentResolver cv = BaseApplication.getAppContext().getContentResolver();
        return Settings.System.getString(cv, Settings.System.TIME_12_24);
    }

    /**
     * 比较两个时间之间差几天
     */
    public static int daysBetween(Date smdate, Date bdate) throws ParseException {
        // Formatting each date to yyyy/MM/dd and parsing it back moves it to midnight in the
        // default time zone, so only calendar days count. For example, 23:59 and 00:01 the next
        // morning are 1 day apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        smdate = sdf.parse(sdf.format(smdate));
        bdate = sdf.parse(sdf.format(bdate));
        // Both midnights come from the same Calendar, and rounding the division absorbs a 23- or
        // 25-hour day at a daylight-saving change.
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        long time2 = cal.getTimeInMillis();
        // Positive when bdate is later. The division is rounded to the nearest whole day.
        long between_days = Math.round((time2 - time1) / (1000.0 * 3600 * 24));
        // The long is converted to int through its text. A count outside the int range throws
        // NumberFormatException, which the formatters catch.
        return Integer.parseInt(String.valueOf(between_days));
    }

    public static long parseUtcTime(String dateStr, long defaultTimeMillis) {
        // Null or empty text, or any parse failure, returns defaultTimeMillis unchanged.
        if (!TextUtils.isEmpty(dateStr))
            try {
                // Expects an ISO-8601 (XEP-0082) stamp with dashes in the date and a literal T. Any
                // fraction and zone letter after the seconds are not read; the text is read as UTC.
                DateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                defaultTimeMillis = dateFormat.parse(dateStr).getTime();
            } catch (Exception localException) {
            }
        return defaultTimeMillis;
    }

    public static String formatDuration(long milliseconds) {
        // The value is rounded up to whole seconds first, so 1 ms gives 0:00:01 and 3,723,000 ms
        // gives 1:02:03. Hours are neither padded nor capped at 24.
        long seconds = (long) Math.ceil(milliseconds / 1000.0);
        return String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(seconds / 3600L), Long.valueOf(seconds % 3600L / 60L), Long.valueOf(seconds % 60L));
    }
}
