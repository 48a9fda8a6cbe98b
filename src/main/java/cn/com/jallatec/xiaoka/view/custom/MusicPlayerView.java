/*
 * Stores max, progress and buffered percent through synchronized setters. Each setter clamps its
 * value and calls postInvalidate, so it can be called from any thread. onDraw turns the three
 * values into three arcs on one oval.
 */
package cn.com.jallatec.xiaoka.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The player's ring around the cover: the buffered part (in percent) in a light colour and the
 * played part (in the units of max, milliseconds) over it, both from the top, clockwise.
 */
public class MusicPlayerView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private int bufferedPercent;

    public MusicPlayerView(Context context) {
        this(context, null);
    }

    public MusicPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public synchronized void setMax(int max) {
        this.max = Math.max(0, max);
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // The value is clamped against the current max, so setMax must come first: with max 100,
        // setProgress(250) stores 100.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setBufferedProgress(int bufferedPercent) {
        this.bufferedPercent = Math.max(0, Math.min(bufferedPercent, 100));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a 25th of the smaller side, with a minimum of 4: 300 px gives 12 and 50 px
        // gives 4. The oval is inset by half a stroke so the ring stays inside the view.
        float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 25f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.rgb(90, 90, 90));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(200, 200, 200));
        // The arc sweeps 3.6 degrees per percent, so 50% buffered sweeps 180 degrees.
        canvas.drawArc(oval, -90, 3.6f * bufferedPercent, false, paint);
        // The played arc is skipped when max is 0, which avoids dividing by zero. Progress 30000
        // of max 240000 sweeps 45 degrees.
        if (max > 0) {
            paint.setColor(Color.rgb(155, 89, 182));
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
