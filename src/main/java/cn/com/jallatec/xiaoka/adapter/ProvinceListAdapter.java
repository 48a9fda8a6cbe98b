/*
 * Shows provinces as rows of the type_item layout, each named by its getP() value, and marks one
 * chosen row with a tick and a highlight colour. A null list shows no rows.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.Province;

import java.util.List;

/**
 * 省份列表，选中的省份打勾并高亮
 */
public class ProvinceListAdapter extends BaseAdapter {
    private List<Province> list;
    private Context context;
    /**
     * -1 matches no position, so no row is marked until setSelectedPosition is called. That setter
     * does not refresh the list, so rows change only on their next getView.
     */
    private int selectedPosition = -1;

    public ProvinceListAdapter(List<Province> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.type_item, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.type_item_name);
        ImageView tick = (ImageView) convertView.findViewById(R.id.iv_yes);
        name.setText(list.get(position).getP());
        boolean selected = position == selectedPosition;
        // The tick and the background are set on both branches because convertView may be a
        // recycled row that was marked before; the unselected branch clears it to transparent.
        tick.setVisibility(selected ? View.VISIBLE : View.GONE);
        convertView.setBackgroundColor(selected ? 0xFFD0E4FF : 0x00000000);
        return convertView;
    }
}
