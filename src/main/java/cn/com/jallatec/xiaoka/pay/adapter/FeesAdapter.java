/*
 * Supplies an AdapterView with ten rows of the item_fees_record layout, each showing a time, phone
 * number, call duration and cost. getView inflates a row only when no recycled view is passed in,
 * and caches the row's four TextViews in an ItemViewHolder set as the view's tag, so reused rows
 * skip findViewById.
 */
package cn.com.jallatec.xiaoka.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class FeesAdapter extends BaseAdapter{
	private Context mContext;


	public FeesAdapter(Context mContext){
		this.mContext=mContext;
	}
	
	@Override
	public int getCount() {
		// The row count is fixed, because the adapter holds no data to count.
		return 10;
	}

	@Override
	public Object getItem(int position) {
		// No item objects back the rows, so every position gives null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ItemViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_fees_record, null);
			mViewHolder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
			mViewHolder.mTvNumber = (TextView) convertView.findViewById(R.id.tv_number);
			mViewHolder.mTvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
			mViewHolder.mTvCost = (TextView) convertView.findViewById(R.id.tv_cost);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ItemViewHolder) convertView.getTag();
		}
		
		// Every row gets the same fixed strings, whatever its position.
		mViewHolder.mTvTime.setText("4/2 22:10");
		mViewHolder.mTvNumber.setText("1300000000");
		mViewHolder.mTvDuration.setText("240秒");
		mViewHolder.mTvCost.setText("1.3元");
		
		
	    return convertView;
	}

	
	class TitleViewHolder{
		/** 月份*/
		TextView mTvMonth;
		/** 总流量*/
		TextView mTvTotalNum;
	}
	
	
	class ItemViewHolder{
		/** 时间*/
		TextView mTvTime;
		/**电话号码*/
		TextView mTvNumber;
		/**通话时间*/
		TextView mTvDuration;
		/**花费*/
		TextView mTvCost;
	}
}
