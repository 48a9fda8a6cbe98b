package cn.com.jallatec.xiaoka.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;

public class RapidRepeatDetector {
    private int windowMs = 500;
    private int count = 2;
    private long[] timestamps = null;

    public RapidRepeatDetector() {
        this(2);
    }

    /**
     * Counts below 2 become 2. The window is count × 300 ms; for example, count 3 gives 900 ms.
     */
    public RapidRepeatDetector(int count) {
        if (count < 2) {
            this.count = 2;
        } else {
            this.count = count;
        }
        windowMs = this.count * 300;
        timestamps = new long[this.count];
    }

    /**
     * Shifts the timestamps left and appends now. Returns true when the last count calls span more
     * than 10 ms and no more than the window. The initial zeros make the first calls return false.
     */
    public boolean isRapidRepeat() {
        if (null != timestamps) {
            System.arraycopy(timestamps, 1, timestamps, 0, timestamps.length - 1);
            // uptimeMillis is unaffected by changes to the wall clock.
            timestamps[timestamps.length - 1] = SystemClock.uptimeMillis();
            long timeInternal = timestamps[timestamps.length - 1] - timestamps[0];
            Log.d("yika", "timeInternal=" + timeInternal + ", " + Arrays.toString(timestamps));
            if (timeInternal > 10 && timeInternal <= windowMs) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
