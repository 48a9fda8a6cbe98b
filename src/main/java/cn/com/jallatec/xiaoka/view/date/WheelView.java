/*
 * Keeps the selected index and rebuilds all its children around it on every change, asking the
 * adapter for up to five views. Touch drags convert finger travel into whole item steps that are
 * fed to setCurrentItem. The adapter's data-change callback also triggers a rebuild. Listeners
 * hear a start on each press and a finish on release or cancel.
 */
package cn.com.jallatec.xiaoka.view.date;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.jallatec.xiaoka.view.date.dateadapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A picking wheel: shows the current item in the middle with its neighbours above and below.
 * Dragging up or down moves one item per item height; the scrolling listeners hear when a drag
 * starts and ends.
 */
public class WheelView extends LinearLayout {

    /**
     * This is the window size: with 5, two items show above the current one and two below it.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private float lastY;
    private float dragged;
    private boolean scrolling;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        // Out-of-range indexes are clamped: with 10 items, -3 becomes 0 and 12 becomes 9.
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        // The empty-children check forces the first build even when the index equals the current
        // 0.
        if (index != currentItem || getChildCount() == 0) {
            currentItem = index;
            rebuild();
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void rebuild() {
        removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        // Keeps the index valid when the data shrinks: index 8 of 10 items becomes index 4 when
        // only 5 items remain.
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        for (int i = currentItem - VISIBLE_ITEMS / 2; i <= currentItem + VISIBLE_ITEMS / 2; i++) {
            // Empty items fill the slots before the first item and after the last one, so the
            // current item stays centred as long as getEmptyItem returns a view. For index 0, the
            // first two slots are empty.
            View item = i >= 0 && i < count ? viewAdapter.getItem(i, null, this) : viewAdapter.getEmptyItem(null, this);
            if (item != null) {
                item.setAlpha(i == currentItem ? 1f : 0.4f);
                addView(item);
            }
        }
    }

    private int itemHeight() {
        // Uses the first child's height, or a fifth of the view's height before layout. The result
        // is at least 1, so the division in the move step cannot be by zero.
        return getChildCount() > 0 && getChildAt(0).getHeight() > 0 ? getChildAt(0).getHeight() : Math.max(1, getHeight() / VISIBLE_ITEMS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewAdapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                scrolling = true;
                // Listeners are notified from a copy, so a listener can add listeners during the
                // callback without breaking the loop.
                for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                    l.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged += lastY - event.getY();
                lastY = event.getY();
                int steps = (int) (dragged / itemHeight());
                if (steps != 0) {
                    // Whole steps move the selection, toward later items for an upward drag, and
                    // the remainder carries over. With 40 px items, 95 px gives 2 steps and leaves
                    // 15 px.
                    dragged -= steps * itemHeight();
                    setCurrentItem(currentItem + steps);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                        l.onScrollingFinished(this);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
