/*
 * Backs a grid of music-style labels, with the choices held as Boolean flags in mImage_bs.
 * Preselected positions arrive through the constructor. getView draws each label's checked or
 * normal background from its flag and sizes the label by its length. A click on a label routes to
 * changeState, which toggles flags under single- or multi-choice rules and then triggers a redraw
 * so the new backgrounds appear.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Xiaoka Application
 * 音乐风格
 */
public class MusiAdapter extends BaseAdapter {
	// 上下文对象
	private Context mContext;
	public String[] img_text = { "流行", "摇滚", "民谣", "布鲁斯", "嘻哈", "劲爆",
			"经典老歌", "中国风", "纯音乐", "网络歌曲", "影视歌曲" };
	private StringBuffer intents;

	private Vector<Integer> mImageIds = new Vector<Integer>();
	/**
	 * Twelve false entries are added at construction; index i turns true when style i is chosen.
	 */
	public Vector<Boolean> mImage_bs = new Vector<Boolean>();

	private boolean multiChoose;//是否是多选
	/**
	 * Index whose flag a single-choice click clears first; -1 until something is chosen.
	 */
	private int lastPosition = -1;
	private List<Integer> list;

	public MusiAdapter(Context c, boolean isMulti, List<Integer> list) {
		mContext = c;
		this.multiChoose = isMulti;
		this.list = list;

		for (int i = 0; i < 12; i++) {
			mImage_bs.add(false);
		}

		// Positions outside 0..11 make Vector.set throw. After [0, 3], flags 0 and 3 are true and
		// lastPosition is 3, so only 3 is cleared by the next single-choice click.
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				mImage_bs.set(list.get(i), true);
				lastPosition = list.get(i);
			}
		}
	}

	// 获取条目的个数
	public int getCount() {
		return img_text.length;
	}

	// 获取条目的位置
	public Object getItem(int position) {
		return position;
	}

	// 获取条目ID
	public long getItemId(int position) {
		return position;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.gv_item, null);
			holder.tv = (TextView) convertView.findViewById(R.id.tv);
			// This is the same TextView as holder.tv, so the background is drawn behind the label
			// itself.
			holder.layout = (TextView) convertView.findViewById(R.id.tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// API 16 added setBackground, so earlier versions use setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT >= 16) {
			holder.layout.setBackground(makeBmp(mImage_bs.elementAt(position)));
		} else {
			holder.layout.setBackgroundDrawable(makeBmp(mImage_bs.elementAt(position)));
		}
		holder.tv.setText(img_text[position]);
		int i = img_text[position].length();
		// The height is always 30dp. 流行 (2 chars) is 60dp wide, 布鲁斯 (3) is 70dp, and 经典老歌 (4) or
		// anything longer is 85dp.
		if (i == 2) {
			holder.tv.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil
					.dip2px(mContext, 60), DisplayUtil.dip2px(mContext, 30)));
		} else if (i == 3) {
			holder.tv.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil
					.dip2px(mContext, 70), DisplayUtil.dip2px(mContext, 30)));
		} else {
			holder.tv.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil
					.dip2px(mContext, 85), DisplayUtil.dip2px(mContext, 30)));
	 }

		// Reattached per bind so the click uses this call's position even on a recycled view.
		holder.tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Boolean> list = new ArrayList<Boolean>();
				for (int i = 0; i < 12; i++) {
					if (mImage_bs.get(i)) {
						list.add(mImage_bs.get(i));
					}
				}
				changeState(position);
			}
		});

		return convertView;
	}

	private Drawable makeBmp(boolean isChosen) {
		Drawable drawable;
		if (isChosen) {
			drawable = mContext.getResources().getDrawable(R.drawable.checked_bg);
		} else {
			drawable = mContext.getResources().getDrawable(R.drawable.normal_bg);
		}
		return drawable;
	}

	static class ViewHolder {
		TextView tv;
		TextView layout;
	}

	/**
	 * In multi-choice mode only the clicked flag flips. In single-choice mode, clicking 4 while 7
	 * is chosen clears 7 and sets 4. Clicking 7 again clears it and flips it back to true, so it
	 * stays chosen.
	 */
	public void changeState(int position) {
		if (multiChoose) {
			mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
		} else {
			if (lastPosition != -1) {
				mImage_bs.setElementAt(false, lastPosition);
			}
			mImage_bs.setElementAt(!mImage_bs.elementAt(position), position);
			lastPosition = position;
		}
		// Makes getView run again with the updated flags.
		notifyDataSetChanged();
	}

}
