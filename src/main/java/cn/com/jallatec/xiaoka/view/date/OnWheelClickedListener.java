package cn.com.jallatec.xiaoka.view.date;

/**
 * Wheel clicked listener interface. <br>
 * The onItemClicked() method is called whenever a wheel item is clicked
 * (pressed and released)
 */
public interface OnWheelClickedListener {
	/**
	 * Callback method to be invoked when current item clicked
	 * @param wheel the wheel view
	 * @param itemIndex the index of clicked item
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
