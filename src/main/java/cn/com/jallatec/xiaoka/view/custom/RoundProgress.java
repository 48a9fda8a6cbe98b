/*
 * Keeps max and progress through synchronized setters that clamp the value and call
 * postInvalidate. It draws them as a full ring plus an arc sweeping 360 * progress / max degrees.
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
 * Round progress: a grey ring with the part done drawn over it as an arc from the top, clockwise.
 */
public class RoundProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgress(Context context) {
        this(context, null);
    }

    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public synchronized void setMax(int max) {
        this.max = Math.max(0, max);
        postInvalidate();
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setProgress(int progress) {
        // Progress is clamped to 0..max using the max current at the call, so set max before
        // progress.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a 20th of the smaller side, with a minimum of 4 px, so 200 px gives 10.
        // The half-stroke inset keeps the ring inside the view.
        float stroke = Math.max(4, Math.min(getWidth(), getHeight()) / 20f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.rgb(220, 220, 220));
        canvas.drawArc(oval, 0, 360, false, paint);
        // No arc is drawn while max is 0. With max 100 and progress 25, the arc sweeps 90 degrees
        // from 12 o'clock.
        if (max > 0) {
            paint.setColor(Color.rgb(155, 89, 182));
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
