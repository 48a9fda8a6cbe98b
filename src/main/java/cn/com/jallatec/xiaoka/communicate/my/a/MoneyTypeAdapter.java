/*
 * Shows a list of recharge price options, each row holding a MoneyType's practical and favorable
 * prices. The list is stored as passed, without a null check, so getCount and getView need it to
 * be non-null.
 */
package cn.com.jallatec.xiaoka.communicate.my.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.MoneyType;

import java.util.List;

public class MoneyTypeAdapter extends BaseAdapter {
    private Context context;
    private List<MoneyType> moneyTypes;

    public MoneyTypeAdapter(Context context, List<MoneyType> moneyTypes) {
        this.context = context;
        this.moneyTypes = moneyTypes;
    }

    @Override
    public int getCount() {
        return moneyTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return moneyTypes.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The row id is just the position.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        View view;
        PriceViewHolder holder;
        // Rows are inflated once and their two text views cached in a PriceViewHolder tag, which
        // recycled rows reuse.
        if (convertView == null) {
            view = View.inflate(context,R.layout.recharge_price, null);
            holder = new PriceViewHolder();
            holder.practicalView = (TextView) view.findViewById(R.id.shiji_price);
            holder.favorableView = (TextView) view.findViewById(R.id.shoujia_price);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PriceViewHolder) view.getTag();
        }

        holder.practicalView.setText(moneyTypes.get(position).getPractical());
        holder.favorableView.setText(moneyTypes.get(position).getFavorable());
        return view;
    }

    public class PriceViewHolder{
        TextView practicalView;
        TextView favorableView;
    }

}
