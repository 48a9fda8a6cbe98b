/*
 * Draws the fixed letter list in equal-height cells and maps a touch position back onto a cell
 * index. The chosen field, set by touches and cleared on release, is what onDraw highlights, and
 * each touch ends in invalidate so the highlight follows the finger.
 */
package cn.com.jallatec.xiaoka.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the side of a sorted list: touching or sliding over a letter reports it to
 * the listener and shows it in the given text view until the finger lifts.
 */
public class SideBar extends View {

    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getHeight() / (float) LETTERS.length;
        // Text size is 80% of the smaller of cell height and view width: a 540 px tall view with
        // 27 letters gives 20 px cells and 16 px text.
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.rgb(155, 89, 182) : Color.DKGRAY);
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            // The baseline sits a fifth of a cell above the cell's bottom, which puts letter A at
            // y 16 in 20 px cells.
            canvas.drawText(LETTERS[i], x, cell * (i + 1) - cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mapping is proportional: y 45 in a 540 px view gives 45/540*27 = 2.25, truncated to
        // 2, which is letter C.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Lifting or cancelling clears the highlight and hides the text view wherever the finger
        // is. Other actions report only a change to a new valid index, so sliding within one cell
        // fires the listener once.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
        } else if (index >= 0 && index < LETTERS.length && index != chosen) {
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
        }
        invalidate();
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
