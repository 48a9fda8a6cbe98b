package cn.com.jallatec.xiaoka.view.date;

/**
 * Wheel scrolled listener interface. <br>
 * The onScrollingStarted() method is called when the wheel
 * scrolling has been just started.<br>
 * The onScrollingFinished() method is called when the wheel
 * scrolling has been finished.
 */
public interface OnWheelScrollListener {
   /**
    * Callback method to be invoked when scrolling started.
    * @param wheel the wheel view whose state has changed
    */
   void onScrollingStarted(WheelView wheel);

   /**
    * Callback method to be invoked when scrolling ended.
    * @param wheel the wheel view whose state has changed
    */
   void onScrollingFinished(WheelView wheel);
}
