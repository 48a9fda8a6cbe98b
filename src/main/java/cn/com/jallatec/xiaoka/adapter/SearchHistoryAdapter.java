/*
 * Lists saved search terms with a delete icon on each row. Tapping the icon removes the term from
 * the local search_history table, from the server as well when the user is logged in, and then
 * from the in-memory list, and redraws. When the last term is removed, the view passed to the
 * constructor is hidden.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.db.DBMusicSQLiteHelper;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

	List<String> history = null;

	Context context = null;
	View emptyView = null;

	public SearchHistoryAdapter(Context context, View emptyView) {
		super();
		this.emptyView = emptyView;
		this.context = context;
	}

	public void setHistory(List<String> history) {
		this.history = history;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		// A null history and an empty history both give zero rows.
		return history != null && history.size() > 0 ? history.size() : 0;
	}

	@Override
	public Object getItem(int i) {

		return null;
	}

	@Override
	public long getItemId(int i) {

		return 0;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		if (null == view) {
			view = View.inflate(context, R.layout.search_item, null);

		}
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		tv.setText(history.get(i));

		// The listener is set on each bind so that it captures this bind's index i.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// read the entry before it is removed below, so the thread sees the right one
				final String name = history.get(i);

				if (LoginUtil.isLoggedIn() == true) {
						// The server call runs on its own thread, so the local removal below
						// neither waits for it nor learns whether it succeeded.
						new Thread() {
							@Override
							public void run() {

								super.run();
								ServerReqMusic.deleteSearchHistory(name);
							}
						}.start();
				}


				LogUtils.debug("点击了--postion--"+i);

				// A helper is opened and closed for each delete, and the term is passed as a bound
				// argument instead of being written into the SQL text.
				DBMusicSQLiteHelper helper = new DBMusicSQLiteHelper(context.getApplicationContext());
				SQLiteDatabase db = helper.getWritableDatabase();
				db.execSQL("delete from search_history where h_name=?", new Object[]{name});
				helper.close();

				// Removing by index shifts the later entries up one place; the redraw below
				// rebinds the rows so that each listener receives its new index.
				history.remove(i);
				View.inflate(context, R.layout.footclear, null);
				//如果长度为0就关闭清除
				if (history.size() == 0 || history == null) {
					// The supplied view is hidden once no terms are left.
					emptyView.setVisibility(View.GONE);
					notifyDataSetChanged();
				}else {

					notifyDataSetChanged();

				}

			}
		});

		return view;
	}
}
