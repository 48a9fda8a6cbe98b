/*
 * Watches each gesture in onInterceptTouchEvent and takes it from the children once a move is far
 * enough right and flat enough. Later events then arrive in onTouchEvent, which fires the listener
 * on release if the rightward distance passes a quarter of the width. Both methods share downX,
 * downY and sliding. Both fall back to normal handling while interception is off or no listener is
 * set.
 */
package cn.com.jallatec.xiaoka.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Root layout that turns a swipe to the right into a "go back" for its screen. While intercepting
 * is on, a mostly horizontal swipe to the right longer than a quarter of the width is taken from
 * the children and reported to the listener.
 */
public class SlideRightRelativeLayout extends RelativeLayout {

    private SlideRightListener slideRightListener;
    private boolean interceptSlideRightEvent;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean sliding;

    public SlideRightRelativeLayout(Context context) {
        this(context, null);
    }

    public SlideRightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Touch slop is the system's minimum distance a finger must travel before a touch counts
        // as a scroll.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideRightListener(SlideRightListener slideRightListener) {
        this.slideRightListener = slideRightListener;
    }

    public void setInterceptSlideRightEvent(boolean interceptSlideRightEvent) {
        this.interceptSlideRightEvent = interceptSlideRightEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptSlideRightEvent || slideRightListener == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                sliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = Math.abs(ev.getY() - downY);
                // A move must pass the slop and be more than twice as horizontal as vertical: dx
                // 60 with dy 20 is taken, but dx 60 with dy 40 is not. Leftward moves are never
                // taken.
                if (dx > touchSlop && dx > 2 * dy) {
                    sliding = true;
                    // Returning true makes Android send the child a cancel and route the rest of
                    // the gesture to onTouchEvent.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interceptSlideRightEvent || slideRightListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                sliding = false;
                // The down arrives here when no child took it, and claiming it keeps the gesture's
                // later events coming to this layout.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (dx > touchSlop && dx > 2 * Math.abs(event.getY() - downY)) {
                    sliding = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Firing needs the slide flag plus more than a quarter of the width at release,
                // which is over 270 px on a 1080 px wide layout.
                if (sliding && event.getX() - downX > getWidth() / 4f) {
                    slideRightListener.onSlideRight();
                }
                sliding = false;
                return true;
            default:
                return true;
        }
    }

    public interface SlideRightListener {
        void onSlideRight();
    }
}
