/*
 * Fills a list of six payment rows that all show the same fixed title and price text, and caches
 * each row's views in a holder kept in the row's tag.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class PayAdapter extends BaseAdapter {

	private Context context;
	
	public PayAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {	
		// The row count is fixed at six and does not depend on any data.
		return 6;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayViewHolder holder;
		// Only a new row is inflated and has its views looked up; a recycled row reuses the holder
		// stored as its tag.
		if(convertView==null){
			holder=new PayViewHolder();
			convertView= LayoutInflater.from(context).inflate(R.layout.item_pay, null);
			holder.titleView=(TextView)convertView.findViewById(R.id.tv_title);
			holder.contentView= (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(holder);
		}else{
			holder=(PayViewHolder) convertView.getTag();
		}

		// Every position gets the same text, so the position plays no part in binding.
		holder.titleView.setText("话费5元");
		holder.contentView.setText("售6.66元");
		
		return convertView;
	}

	private static class PayViewHolder{
		private TextView titleView,contentView;
	}
}
