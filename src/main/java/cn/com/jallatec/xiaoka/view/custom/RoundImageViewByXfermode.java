package cn.com.jallatec.xiaoka.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture inside a circle: the picture is drawn, then a circle mask is
 * laid over it with an Xfermode that keeps only what lies inside the circle.
 */
public class RoundImageViewByXfermode extends ImageView {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageViewByXfermode(Context context) {
        this(context, null);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0 || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        int layer = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskCanvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, circle);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
        mask.recycle();
    }
}
