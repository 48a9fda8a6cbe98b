package cn.com.jallatec.xiaoka.util;

import java.math.BigDecimal;

public class FormatUtil {

    /**
     * 格式化例: 3'3'56''
     */
    public static String formatDuration(long duration) {
        // Hours are not capped. For example, 3,723,000 ms gives h=1, m=2, s=3, which formats as
        // "1'2'3''".
        long h = duration / 1000 / 60 / 60;
        long m = duration % (1000 * 60 * 60) / 1000 / 60;
        long s = duration % (1000 * 60 * 60) % (1000 * 60) / 1000;
        return h + "'" + m + "'" + s + "''";
    }

    public static String formatFileSize(long size) {
        String result = "";
        BigDecimal mb = new BigDecimal(size);
        BigDecimal div1 = new BigDecimal(1024 * 1024);
        // Rounds up to two decimals. Exactly 1,048,576 bytes gives 1.00, which is not greater than
        // 1, so it shows as 1024.0KB. 1536 bytes shows as 1.5KB.
        BigDecimal result1 = mb.divide(div1, 2, BigDecimal.ROUND_UP);
        float sizez = result1.floatValue();
        if (sizez > 1) {
            result = sizez + "MB";
        } else {
            BigDecimal div2 = new BigDecimal(1024);
            BigDecimal result2 = mb.divide(div2, 2, BigDecimal.ROUND_UP);
            float sizek = result2.floatValue();
            result = sizek + "KB";
        }
        return result;
    }
}
