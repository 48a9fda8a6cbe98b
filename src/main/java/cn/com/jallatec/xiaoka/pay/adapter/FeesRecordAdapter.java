/*
 * A list adapter that always reports ten rows and fills each one with the same fixed time, number,
 * duration and cost text. It uses a view holder stored in each row's tag, so recycled rows skip
 * the findViewById lookups.
 */
package cn.com.jallatec.xiaoka.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class FeesRecordAdapter extends BaseAdapter {

    private Context context;

    public FeesRecordAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 10;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers cannot read row data through getItem.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeesRecordViewHolder holder;
        // A row is inflated only when no recycled view is offered, and its holder is attached as
        // the tag for later reuse.
        if (convertView == null) {
            holder = new FeesRecordViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fees_record, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
            holder.durationText = (TextView) convertView.findViewById(R.id.tv_duration);
            holder.costText = (TextView) convertView.findViewById(R.id.tv_cost);

            convertView.setTag(holder);
        } else {
            holder = (FeesRecordViewHolder) convertView.getTag();
        }
        // The text is set on both fresh and recycled rows, so a reused row never keeps stale
        // values.
        holder.timeText.setText("4/2 22:10");
        holder.numberText.setText("1300000000");
        holder.durationText.setText("240秒");
        holder.costText.setText("1.3元");
        return convertView;
    }

    class FeesRecordViewHolder {
        TextView timeText;
        TextView numberText;
        TextView durationText;
        TextView costText;
    }
}
