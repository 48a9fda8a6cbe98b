/*
 * Binds a list of EggList records to rows that show a username, a song title and the submission
 * day, and deletes rows once the user confirms. The adapter keeps the caller's list itself and
 * removes entries from it directly. When the base class reports a confirmed delete, a worker
 * thread asks the server to delete that record and then posts the row position to the handler. The
 * handler removes the row and refreshes the list.
 */
package cn.com.jallatec.xiaoka.communicate.my.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseItemDeleteAdapter;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 彩蛋记录适配器
 */
public class MeetEggAdapter extends BaseItemDeleteAdapter {

	List<EggList> lists;
	Context mcontext;

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds the adapter. The
	 * list change and notifyDataSetChanged therefore run there, not on the worker thread. Only
	 * what == 1 is handled, with the row position in arg1.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				int position = msg.arg1;
				lists.remove(position);
				notifyDataSetChanged();
			}
		}
	};

	public MeetEggAdapter(Context context, List<EggList> lists) {
		this.mcontext = context;
		this.lists = lists;

	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		super.getView();
		ViewHolder viewHolder = null;

		// Child views are looked up once, when no recycled row is given, and cached in the tag.
		// Recycled rows reuse that holder.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_meet_egg, null);
			viewHolder.mIvEggIcons = (ImageView) convertView.findViewById(R.id.iv_egg_icon);
			viewHolder.mTvAddressInfos = (TextView) convertView.findViewById(R.id.tv_address_info);
			viewHolder.mTvMusicNames = (TextView) convertView.findViewById(R.id.tv_music_name);
			viewHolder.mTvPercents = (TextView) convertView.findViewById(R.id.tv_percent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The full date-time in subtime is reduced to a two-digit year, month and day separated by
		// slashes. Text that doesn't match the pattern is only logged, so a recycled row keeps its
		// previous date text.
		String formatType = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		try {
			Date date = formatter.parse(lists.get(position).egginfo.getSubtime());
			String Type = "yy/MM/dd";
			SimpleDateFormat format = new SimpleDateFormat(Type);
			String format1 = format.format(date);
			viewHolder.mTvPercents.setText(format1);
		} catch (ParseException e) {
			LogUtils.logException(e);
		}
		viewHolder.mTvMusicNames.setText(lists.get(position).eggplayinfo.getTITLE());
		LogUtils.debug("歌曲" + lists.get(position).eggplayinfo.getTITLE());
		viewHolder.mTvAddressInfos.setText(lists.get(position).UserInfoDTO.getUsername());

		return convertView;
	}

	@Override
	public void onItemDeleteCancel(int position) {
		super.onItemDeleteCancel(position);
	}

	@Override
	public void onItemDeleteOk(final int position) {
		super.onItemDeleteOk(position);
		LogUtils.debug("开始处理item确认删除事件 position=" + position);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The position is read inside the thread, so it indexes the list as it stands when
				// the thread runs.
				Map<String, String> stringStringMap = ServerRequests.deleteMetEgg(lists.get(position).egginfo.getId());

				LogUtils.debug("我命中的彩蛋删除.status" + stringStringMap.get("status") + "message" + stringStringMap.get("stringStringMap"));

				LogUtils.debug("开始处理item确认删除事件 position=" + position);
				// The row is removed whatever the server replied; the reply is only logged.
				Message message = new Message();
				message.what = 1;
				message.arg1 = position;
				handler.sendMessage(message);
			}
		}).start();

	}

	static class ViewHolder {
		ImageView mIvEggIcons;
		TextView mTvAddressInfos, mTvMusicNames, mTvPercents;
		RelativeLayout mCancels;
	}

}
