/*
 * Scrolls a ListView one row per timer tick. run only posts a message, and the Handler does the
 * list work on the thread whose Looper it was bound to when this object was built. Direction 0
 * moves up one row unless the top row is already showing. Any other direction moves down one row
 * while rows remain below, and moves the adapter's highlight along.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.adapter.AlbumAdapter;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.List;
import java.util.TimerTask;

public class TimeTaskScroll extends TimerTask {

	private ListView listView;
	private Context context;
	/**
	 * 0 scrolls toward the top of the list, any other value toward the bottom.
	 */
	private int direction; // 滚动方向
	private List<AudioBean> list;
	private int dp;
	private AlbumAdapter adapter;

	public TimeTaskScroll(Context context, ListView listView, List<AudioBean> list, int direction,
			AlbumAdapter adapter) {
		this.listView = listView;
		this.context = context;
		this.direction = direction;
		this.list = list;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		// Timer threads can't touch views, so each tick is handed to the Handler instead.
		Message msg = this.handler.obtainMessage();
		this.handler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so an instance must
	 * be built on a thread with a Looper, normally the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// 获取可视第一行和最后一行的position
			int lastVisiblePosition = listView.getLastVisiblePosition();
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			// 获取一页的item数
			int pagePerNum = lastVisiblePosition - firstVisiblePosition;
			// 屏幕的y(dp)
			int screenY = pagePerNum * dp;
			// 屏幕Y(px)
			DisplayUtil.dip2px(context, screenY);
			LogUtils.debug(" lastVisiblePosition " + lastVisiblePosition + "   firstVisiblePosition "
					+ firstVisiblePosition + "  pagePerNum " + pagePerNum);
			if (direction == 0) {

				// At the top row there is nothing above, so the tick does nothing.
				if (firstVisiblePosition > 0) {
					LogUtils.debug("上一页 direction==0");
					listView.setSelection(firstVisiblePosition - 1);
					listView.smoothScrollBy(-1, 1);
				}

			} else {

				// The view scrolls down only while the last visible row is not the list's last
				// item. With rows 3 to 8 visible and 20 items, 8 < 19, so row 4 is selected.
				if (lastVisiblePosition < list.size() - 1) {
					LogUtils.debug("下一页 direction==1");
					listView.setSelection(firstVisiblePosition + 1);
					listView.smoothScrollBy(1, 1);
					int First = firstVisiblePosition + 1;
					// Highlights the row after the new first row. In that example the adapter
					// selects row 5, and notifyDataSetChanged redraws it.
					adapter.setSelectedItem(First + 1);
					adapter.notifyDataSetChanged();
					
				}
			}
		};
	};
}
