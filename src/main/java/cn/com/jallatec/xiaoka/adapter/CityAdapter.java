/*
 * Lists the cities of one province and ticks the row that matches the currently selected province
 * and city. setData loads a province's cities together with the selection, while selectedItem
 * changes only the selection, and both trigger a redraw. A tick appears only when the province
 * being shown equals the selected province, so a city with the same id elsewhere stays unticked.
 * getCount reads the list directly, so setData must run before the adapter is attached to a list
 * view.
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
import cn.com.jallatec.xiaoka.domain.City;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.List;

public class CityAdapter extends BaseAdapter {
    private Context context;
    private List<City> list;
    private String provinceIdSelected, cityIdSelected;
    /**
     * Shared holder field reassigned on each getView call; it only carries the current row's views
     * for the duration of that call.
     */
    ViewHolder viewHolder;
    private String provinceId;

    public CityAdapter(Context c) {
        context = c;
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.city_activity, null);
            viewHolder = new ViewHolder();
            viewHolder.type_item_name = (TextView) convertView
                    .findViewById(R.id.type_item_name);
            viewHolder.iv_yes = (ImageView) convertView
                    .findViewById(R.id.iv_yes);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.type_item_name.setText(list.get(position).getN());

        LogUtils.debug("provinceId=" + provinceId + ", provinceIdSelected=" + provinceIdSelected);
        // Example: with provinceIdSelected "3" and provinceId "3" the city check runs, and a row
        // is ticked when cityIdSelected equals its getNid() value; with provinceId "4" every row
        // stays unticked.
        if (StringUtil.isNotBlank(provinceIdSelected) && provinceIdSelected.equals(provinceId)) {
            if (StringUtil.isNotBlank(cityIdSelected) && cityIdSelected.equals(list.get(position).getNid())) {
                LogUtils.debug("当前选中同一个城市");
                viewHolder.iv_yes.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_yes.setVisibility(View.GONE);
            }
        } else {
            viewHolder.iv_yes.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * provinceId names the province whose cities are in list; the two selected ids describe the
     * user's current pick, which may lie in another province.
     */
    public void setData(String provinceId, List<City> list, String provinceIdSelected, String cityIdSelected) {
        this.provinceId = provinceId;
        this.list = list;
        this.provinceIdSelected = provinceIdSelected;
        this.cityIdSelected = cityIdSelected;
        notifyDataSetChanged();
    }

    /**
     * Changes only the selection and keeps the current province and list, so the tick can move
     * without reloading the cities.
     */
    public void selectedItem(String provinceIdSelected, String cityIdSelected) {
        this.provinceIdSelected = provinceIdSelected;
        this.cityIdSelected = cityIdSelected;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView type_item_name;
        ImageView iv_yes;
    }
}
