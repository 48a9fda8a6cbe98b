package cn.com.jallatec.xiaoka.view.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with a rounded background, its colours, corners and stroke set by the RoundTextView
 * attributes (see RoundViewDelegate).
 */
public class RoundTextView extends TextView {

    private final RoundViewDelegate delegate;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = new RoundViewDelegate(this, context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        delegate.apply();
    }
}
