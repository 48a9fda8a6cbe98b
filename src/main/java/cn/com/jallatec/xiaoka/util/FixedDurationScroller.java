/*
 * Scroller whose scrolls all run for one fixed duration, 1500 ms unless setDuration changes it,
 * whatever duration the caller passes in.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
    private int duration = 1500;


    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored in favour of the field, so a caller asking for 250 ms
        // still gets this.duration.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    /**
     * Takes effect on the next startScroll call. A scroll that is already running keeps the
     * duration it started with.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
