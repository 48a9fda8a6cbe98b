/*
 * Caches the three views a RecyclerView row needs, finding each by id once when the holder is
 * created so later binds can reuse them.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.jallatec.xiaoka.R;

class MyViewHolder extends RecyclerView.ViewHolder
{

	ImageView tv;
	View show;

	LinearLayout show_item;

	public MyViewHolder(View itemView)
	{
		super(itemView);
		tv = (ImageView) itemView.findViewById(R.id.id_tv);
		show = itemView.findViewById(R.id.show);
		show_item = (LinearLayout) itemView.findViewById(R.id.show_item);
	}

}
