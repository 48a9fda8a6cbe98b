/*
 * Turns Date values and millisecond or second counts into display strings for chat, call, album
 * and profile screens, and parses birthday text and ISO-8601 timestamps. Every method is static
 * and no state is shared between calls; each formatter and Calendar is created per call. The
 * Chinese chat-time methods first bucket a date by its calendar-day distance from now through
 * daysBetween, then read the device's 12/24-hour setting through getHoursSystem, which needs
 * BaseApplication's context to be available. The methods that take a Context instead compare year
 * and day-of-year against today and yesterday and defer to the locale's date and time formats from
 * that context.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.base.BaseApplication;

import com.google.common.base.Strings;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Used only by fromISO8601Date. The date part is dash-separated, as in ISO-8601 text. Other
     * text fails to parse and falls back to the default value.
     */
    private static final String dateFormatISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * The class has only static methods; the constructor is protected, so only this package and
     * subclasses can create an instance.
     */
    protected DateUtil() {
    }

    /**
     * 面对用户IM聊天时间显示进行优化
     */
    public static String getIMShowTime(Date mDate) {
        StringBuilder sBuilder = new StringBuilder();
        try {
            Date currentDate = new Date(); // 当前时间
            // The distance counts calendar days, not 24-hour spans, and is made absolute, so a
            // date three days in the future lands in the same bucket as one three days ago.
            int days = daysBetween(mDate, currentDate);// 以天数为单位取绝对值，得到时间戳的差值
            days = Math.abs(days);
            // 显示年月日
            if (days >= 7) {
                // Seven or more days away: year/month/day with no zero padding, from the
                // deprecated Date getters in the default time zone, where the year is stored minus
                // 1900 and the month is zero-based.
                sBuilder.append(mDate.getYear() + 1900).append("/")
                        .append(mDate.getMonth() + 1).append("/")
                        .append(mDate.getDate());
            }
            // 显示星期
            else if (days > 1) {
                sBuilder.append("星期");
                // getDay returns 0 for Sunday through 6 for Saturday, so the switch covers every
                // possible value.
                int weekday = mDate.getDay();
                switch (weekday) {
                    case 0:
                        sBuilder.append("日");
                        break;
                    case 1:
                        sBuilder.append("一");
                        break;
                    case 2:
                        sBuilder.append("二");
                        break;
                    case 3:
                        sBuilder.append("三");
                        break;
                    case 4:
                        sBuilder.append("四");
                        break;
                    case 5:
                        sBuilder.append("五");
                        break;
                    case 6:
                        sBuilder.append("六");
                        break;
                }
            }
            // 显示昨天
            else if (days == 1) {
                sBuilder.append("昨天");
            }
            // 显示时分
            else {
                // Any value other than "24", including null when the setting is absent, takes the
                // 12-hour branch.
                String systemTime = getHoursSystem();
                if ("24".equals(systemTime)) {
                    // HH gives a two-digit hour here, unlike getMessageShowTime, which appends the
                    // hour unpadded.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String dateString = formatter.format(mDate);
                    sBuilder.append(dateString);
                } else {
                    // The formatter supplies only the two-digit minutes; the hour is computed
                    // below from getHours.
                    SimpleDateFormat formatter = new SimpleDateFormat("mm");
                    String dateString = formatter.format(mDate);
                    // Hours 12 to 23 take 下午 and hours 0 to 11 take 上午, each shown as 1 to 12.
                    // For example, 14:05 becomes "下午 2:05" and 00:05 becomes "上午 12:05".
                    if (mDate.getHours() >= 12) {
                        sBuilder.append("下午").append(" ")
                                .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                .append(dateString);
                    } else {
                        sBuilder.append("上午").append(" ").append((mDate.getHours() + 11) % 12 + 1)
                                .append(":").append(dateString);
                    }
                }
            }

        } catch (Exception e) {
        }
        // Any exception, such as one thrown for a null date inside daysBetween, is swallowed;
        // whatever was appended so far is returned, which is empty when the failure came before
        // the first append.
        return sBuilder.toString();
    }

    /**
     * 使用在聊天界面的时间显示
     */
    public static String getMessageShowTime(Date mDate) {
        StringBuilder sBuilder = new StringBuilder();
        try {
            Date currentDate = new Date(); // 当前时间
            // Uses the same day buckets as getIMShowTime, but every bucket also carries the time
            // of day.
            int days = daysBetween(mDate, currentDate);// 以天数为单位取绝对值，得到时间戳的差值
            days = Math.abs(days);
            // 显示年月日时分
            if (days >= 7) {
                // The formatter pads minutes to two digits, while the hour is appended raw, so
                // 9:05 in 24-hour mode shows as "9:05", not "09:05".
                SimpleDateFormat formatter = new SimpleDateFormat("mm");
                String dateString = formatter.format(mDate);
                String systemTime = getHoursSystem();
                if ("24".equals(systemTime)) {
                    // 24-hour form: year/month/day, one space, then hour:minutes.
                    sBuilder.append(mDate.getYear() + 1900).append("/")
                            .append(mDate.getMonth() + 1).append("/")
                            .append(mDate.getDate()).append(" ").append(mDate.getHours())
                            .append(":").append(dateString);
                } else {
                    // The 12-hour form puts 上午 or 下午 straight after the day number with no space,
                    // then a space and the 1-to-12 hour.
                    if (mDate.getHours() >= 12) {
                        sBuilder.append(mDate.getYear() + 1900).append("/")
                                .append(mDate.getMonth() + 1).append("/")
                                .append(mDate.getDate())
                                .append("下午").append(" ")
                                .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                .append(dateString);
                    } else {
                        sBuilder.append(mDate.getYear() + 1900).append("/")
                                .append(mDate.getMonth() + 1).append("/")
                                .append(mDate.getDate())
                                .append("上午").append(" ").append((mDate.getHours() + 11) % 12 + 1)
                                .append(":").append(dateString);
                    }
                }

            }

            // 显示星期-上午 下午
            else if (days > 1) {
                sBuilder.append("星期");
                // Each case appends its weekday character straight after 星期 and then the time with
                // no separator, so Wednesday at 14:05 in 24-hour mode gives "星期三14:05".
                int weekday = mDate.getDay();
                SimpleDateFormat formatter = new SimpleDateFormat("mm");
                String dateString = formatter.format(mDate);
                switch (weekday) {
                    case 0:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("日")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("日")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("日")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }

                        break;
                    case 1:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("一")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("一")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("一")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }
                        break;
                    case 2:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("二")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("二")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("二")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }
                        break;
                    case 3:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("三")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("三")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("三")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }
                        break;
                    case 4:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("四")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("四")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("四")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }
                        break;
                    case 5:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("五")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("五")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("五")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }
                        break;
                    case 6:
                        if ("24".equals(getHoursSystem())) {
                            sBuilder.append("六")
                                    .append(mDate.getHours()).append(":")
                                    .append(dateString);
                        } else {
                            if (mDate.getHours() >= 12) {
                                sBuilder.append("六")
                                        .append("下午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1)
                                        .append(":").append(dateString);
                            } else {
                                sBuilder.append("六")
                                        .append("上午").append(" ")
                                        .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                        .append(dateString);
                            }

                        }
                        break;
                }
            }
            // 显示昨天
            else if (days == 1) {
                SimpleDateFormat formatter = new SimpleDateFormat("mm");
                String dateString = formatter.format(mDate);

                // Yesterday: 昨天 followed directly by the time in whichever clock form the setting
                // selects.
                if ("24".equals(getHoursSystem())) {
                    sBuilder.append("昨天")
                            .append(mDate.getHours()).append(":")
                            .append(dateString);
                } else {
                    if (mDate.getHours() >= 12) {
                        sBuilder.append("昨天")
                                .append("下午").append(" ")
                                .append((mDate.getHours() + 11) % 12 + 1)
                                .append(":").append(dateString);
                    } else {
                        sBuilder.append("昨天")
                                .append("上午").append(" ")
                                .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                .append(dateString);
                    }

                }


            }
            // 显示时分
            else {
                SimpleDateFormat formatter = new SimpleDateFormat("mm");
                String dateString = formatter.format(mDate);
                // Same calendar day: only the time, with the hour unpadded in 24-hour mode.
                if ("24".equals(getHoursSystem())) {
                    sBuilder.append(mDate.getHours()).append(":")
                            .append(dateString);
                } else {
                    if (mDate.getHours() >= 12) {
                        sBuilder.append("下午").append(" ")
                                .append((mDate.getHours() + 11) % 12 + 1).append(":")
                                .append(dateString);
                    } else {
                        sBuilder.append("上午").append(" ").append((mDate.getHours() + 11) % 12 + 1)
                                .append(":").append(dateString);
                    }

                }
            }

        } catch (Exception e) {
        }
        // Exceptions are swallowed the same way as in getIMShowTime, so the partly built or empty
        // string is returned.
        return sBuilder.toString();
    }

    /**
     * 得到的时间是12小时 还是24小时
     *
     * @return 12 12小时 24-24小时
     */
    public static String getHoursSystem() {
        // Reads TIME_12_24 from the system settings through the application context; the result is
        // null when the setting is absent, which callers treat as 12-hour.
        String strTimeFormat = android.provider.Settings.System.getString(
                BaseApplication.getContext().getContentResolver(),
                android.provider.Settings.System.TIME_12_24);
        return strTimeFormat;
    }

    /**
     * 描述：计算两个日期之间相差的天数.
     *
     * @return 相差的天数
     * @throws ParseException 日期解析失败
     */
    public static int daysBetween(Date smdate, Date bdate) throws ParseException {
        // Formatting to year/month/day and parsing back drops the time of day, leaving local
        // midnight of each date in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = sdf.parse(sdf.format(smdate));
        Date date1 = sdf.parse(sdf.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long time1 = cal.getTimeInMillis();
        cal.setTime(date1);
        long time2 = cal.getTimeInMillis();
        // Rounded to whole days of 86,400,000 ms, so a 23- or 25-hour day still counts as one. The
        // result is signed and positive when bdate falls on a later day than smdate.
        long between_days = Math.round((time2 - time1) / (1000.0 * 3600 * 24));

        // Going through a string turns the long into an int; a count outside the int range makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(String.valueOf(between_days));

    }

    /**
     * Labels a date as Today, Yesterday or, for any other day, the locale's short date from the
     * context; a null date gives an empty string.
     */
    public static String formatDateForChatSectionHeader(Date date, Context context) {
        String text = "";
        if (date == null) {
            return "";
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Today and yesterday come from the device clock at call time, in the default time zone.
        Calendar today = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        // Subtracting a day rolls the month and year back as needed, so on the first day of a year
        // yesterday carries the previous year, which is why the year is compared as well.
        yesterday.add(Calendar.DATE, -1);

        // Both year and day-of-year must match, because the same day-of-year recurs every year.
        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today
                .get(Calendar.DAY_OF_YEAR)) {
            text = "Today";
        } else if (calendar.get(Calendar.YEAR) == yesterday
                .get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yesterday
                .get(Calendar.DAY_OF_YEAR)) {
            text = "Yesterday";
        } else {
            // getDateFormat follows the locale and the user's date-order setting from the context.
            Format dateFormat = android.text.format.DateFormat
                    .getDateFormat(context);
            text = dateFormat.format(date).toString();
        }

        return text;
    }

    /**
     * Uses the same today and yesterday tests; those two days show the locale time after a fixed
     * English phrase, and any other day shows only the locale date.
     */
    public static String formatLastSeen(Date date, Context context) {
        String text = "";
        if (date == null) {
            return "";
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Calendar today = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == today
                .get(Calendar.DAY_OF_YEAR)) {
            String base = "last seen today at %s";
            Format timeFormat = android.text.format.DateFormat
                    .getTimeFormat(context);
            // The %s takes the locale-formatted time, for example "last seen today at 14:05" under
            // a 24-hour setting.
            text = String.format(base, timeFormat.format(date).toString());
        } else if (calendar.get(Calendar.YEAR) == yesterday
                .get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yesterday
                .get(Calendar.DAY_OF_YEAR)) {
            String base = "last seen yesterday at %s";
            Format timeFormat = android.text.format.DateFormat
                    .getTimeFormat(context);
            text = String.format(base, timeFormat.format(date).toString());
        } else {
            Format dateFormat = android.text.format.DateFormat
                    .getDateFormat(context);
            String base = "last seen %s";
            text = String.format(base, dateFormat.format(date).toString());
        }

        return text;
    }

    /**
     * Turns whole seconds into minutes:seconds with at least two minute digits, and adds an
     * unpadded hour field in front only when there is at least one full hour.
     */
    public static String toElapsedTime(int numSeconds) {
        // initialize timer vars
        int timerHours;
        int timerMinutes;
        int timerSeconds;

        // calculate rounded down min:sec time
        timerHours = numSeconds / 3600;
        // Worked example: 3725 s splits into 1 h, 2 min and 5 s, giving "1:02:05"; 125 s gives 0 h
        // and so "02:05".
        timerMinutes = numSeconds % 3600 / 60;
        // % 3600 % 60 equals % 60, since 3600 is a multiple of 60.
        timerSeconds = numSeconds % 3600 % 60;

        StringBuilder timerString = new StringBuilder();

        if (timerHours > 0) {
            timerString.append(timerHours);
            timerString.append(":");
            timerString.append(String.format("%02d", timerMinutes));
        } else {
            timerString.append(String.format("%02d", timerMinutes));
        }
        timerString.append(":");
        timerString.append(String.format("%02d", timerSeconds));

        return timerString.toString();
    }


    /**
     * Duration format
     */
    public static String formatElapsedTime(long duration) {
        // Milliseconds become h:mm:ss with an unpadded hour, and leftover milliseconds are
        // dropped; a negative duration gets a leading minus, so -3725000 gives "-1:02:05".
        StringBuilder buf = new StringBuilder(20);
        String sgn = "";
        long elapsedTime = duration;

        if (elapsedTime < 0) {
            sgn = "-";
            elapsedTime = Math.abs(elapsedTime);
        }

        // The sign goes in as the hour field's prefix with a width of 0, so the hour is never
        // zero-padded.
        append(buf, sgn, 0, (elapsedTime / 3600000));
        append(buf, ":", 2, ((elapsedTime % 3600000) / 60000));
        append(buf, ":", 2, ((elapsedTime % 60000) / 1000));
        return buf.toString();
    }

    /**
     * Appends the prefix, then val left-padded with zeros to dgt digits; a width of 0 or 1 adds no
     * padding.
     */
    private static void append(StringBuilder tgt, String pfx, int dgt, long val) {
        tgt.append(pfx);
        if (dgt > 1) {
            int pad = (dgt - 1);
            // Each digit beyond the first uses up one pad slot: with dgt 2, val 5 leaves one zero
            // and gives "05", while val 12 leaves none and gives "12".
            for (long xa = val; xa > 9 && pad > 0; pad--) {
                xa /= 10;
            }
            for (int xa = 0; xa < pad; xa++) {
                tgt.append('0');
            }
        }
        tgt.append(val);
    }

    /**
     * Returns today's date as year-month-day in the default time zone; if formatting throws, the
     * empty string is returned.
     */
    public static String getNowString() {
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String retDate = "";
        try {
            retDate = formatter.format(now);

        } catch (Exception e) {
        }

        return retDate;
    }

    /**
     * Today and yesterday show the word plus the locale time; any other day shows the locale date
     * and time joined by a space; a null date gives an empty string.
     */
    public static String formatDateForAlbum(Date date, Context context) {
        String text = "";
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar today = Calendar.getInstance();

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == today
                    .get(Calendar.DAY_OF_YEAR)) {
                String base = "Today";
                Format timeFormat = android.text.format.DateFormat
                        .getTimeFormat(context);
                text = base + " " + timeFormat.format(date);
            } else if (calendar.get(Calendar.YEAR) == yesterday
                    .get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == yesterday
                    .get(Calendar.DAY_OF_YEAR)) {
                String base = "Yesterday";
                Format timeFormat = android.text.format.DateFormat
                        .getTimeFormat(context);
                text = base + " " + timeFormat.format(date);
            } else {
                Format dateFormat = android.text.format.DateFormat
                        .getDateFormat(context);
                Format timeFormat = android.text.format.DateFormat
                        .getTimeFormat(context);
                text = dateFormat.format(date) + " " + timeFormat.format(date);
            }
        }
        return text;

    }

    /**
     * Call list entries are formatted exactly like chat list entries.
     */
    public static String formatDateForCallList(Date date, Context context) {
        return formatDateForChatList(date, context);
    }

    /**
     * Today shows only the locale time, yesterday the word Yesterday with no time, and any other
     * day, past or future, only the locale date; a null date gives an empty string.
     */
    public static String formatDateForChatList(Date date, Context context) {
        String text = "";
        if (date != null) {
            Format format = null;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            Calendar today = Calendar.getInstance();

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);

            if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == today
                    .get(Calendar.DAY_OF_YEAR)) {
                format = android.text.format.DateFormat.getTimeFormat(context);
                text = format.format(date);
            } else if (calendar.get(Calendar.YEAR) == yesterday
                    .get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == yesterday
                    .get(Calendar.DAY_OF_YEAR)) {
                text = "Yesterday";
            } else {
                format = android.text.format.DateFormat.getDateFormat(context);
                text = format.format(date);
            }
        }

        return text;
    }

    /**
     * Setting up age by date
     *
     * @param birthday 年-月-日 格式
     */
    public static int dobToAge(String birthday) {
        // Compares against the current moment.
        return dobToAge(birthday, Calendar.getInstance());
    }

    /**
     * Setting up age by date
     *
     * @param birthday 年-月-日 格式
     * @param today    对比的时间
     */
    public static int dobToAge(String birthday, Calendar today) {
        if (Strings.isNullOrEmpty(birthday)) {
            return 0;
        }

        // dob keeps the current time of day from getInstance, but only its date fields are read
        // below; Calendar is lenient by default, so an out-of-range month or day rolls into the
        // next month or year instead of failing.
        Calendar dob = Calendar.getInstance();
        // Expects at least three numeric parts in year-month-day order; fewer parts throw
        // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
        String[] date = birthday.split("-");
        // Calendar months are zero-based
        dob.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));

        int curYear = today.get(Calendar.YEAR);
        int curMonth = today.get(Calendar.MONTH);
        int curDay = today.get(Calendar.DAY_OF_MONTH);

        int year = dob.get(Calendar.YEAR);
        int month = dob.get(Calendar.MONTH);
        int day = dob.get(Calendar.DAY_OF_MONTH);

        // Starts from the year difference and subtracts one if this year's birthday, checked by
        // month and then day, has not come yet: born month 5 day 10 and compared on month 5 day 9
        // gives the difference minus one, while day 10 or later keeps the full difference.
        int age = curYear - year;

        if (curMonth < month) {
            age--;
        } else if (month == curMonth) {
            if (curDay < day) {
                age--;
            }
        }
        return age;
    }

    /**
     * Returns epoch milliseconds for text matching the pattern, including a fractional-seconds
     * part and a trailing Z; null or empty text returns defaultValue without parsing.
     */
    public static long fromISO8601Date(String text, long defaultValue) {
        long time = defaultValue;
        if (!TextUtils.isEmpty(text)) {
            try {
                // A fixed locale keeps parsing independent of the device locale.
                SimpleDateFormat format = new SimpleDateFormat(dateFormatISO8601, Locale.US);
                // Z is matched as a literal character, so the time is read as UTC only because the
                // zone is set here; an offset such as +08:00 in place of Z does not match.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                time = format.parse(text).getTime();
            } catch (Exception parserException) {
            }
        }
        return time;
    }

    public static String formatDuration(long duration) {
        // Milliseconds are rounded up to whole seconds before splitting, so 1001 ms shows as
        // "0:00:02" and 3,600,000 ms as "1:00:00"; hours are unpadded, and minutes and seconds
        // take two digits.
        long durationInSec = (long) Math.ceil(duration / 1000.0);
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d:%02d",
                durationInSec / 3600, (durationInSec % 3600) / 60, (durationInSec % 60));
    }

}
