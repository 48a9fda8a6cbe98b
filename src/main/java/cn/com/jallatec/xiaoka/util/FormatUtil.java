/*
 * Formats a millisecond duration as hours'minutes'seconds'' text, and a byte count as MB or KB
 * text rounded up to two decimals.
 */
package cn.com.jallatec.xiaoka.util;

import java.math.BigDecimal;

public class FormatUtil {

    /**
     * 格式化例: 3'3'56''
     */
    public static String formatDuration(long duration) {
        // Example: 3723000 ms gives h = 1, m = 123000 / 60000 = 2 and s = 3000 / 1000 = 3, so the
        // result is "1'2'3''". Leftover milliseconds are dropped.
        long h = duration / 1000 / 60 / 60;
        long m = duration % (1000 * 60 * 60) / 1000 / 60;
        long s = duration % (1000 * 60 * 60) % (1000 * 60) / 1000;
        return h + "'" + m + "'" + s + "''";
    }

    public static String formatFileSize(long size) {
        String result = "";
        BigDecimal bytes = new BigDecimal(size);
        BigDecimal mbDivisor = new BigDecimal(1024 * 1024);
        // ROUND_UP pushes any remainder upward. So 1048577 bytes becomes 1.01 and is shown in MB,
        // while exactly 1048576 bytes is 1.00, which is not above 1, and falls through to
        // "1024.0KB".
        BigDecimal mbValue = bytes.divide(mbDivisor, 2, BigDecimal.ROUND_UP);
        float sizeMb = mbValue.floatValue();
        if (sizeMb > 1) {
            result = sizeMb + "MB";
        } else {
            BigDecimal kbDivisor = new BigDecimal(1024);
            BigDecimal kbValue = bytes.divide(kbDivisor, 2, BigDecimal.ROUND_UP);
            float sizeKb = kbValue.floatValue();
            result = sizeKb + "KB";
        }
        return result;
    }
}
