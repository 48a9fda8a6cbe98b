/*
 * Lists the car models of one brand and ticks the row that matches the currently selected brand
 * and model. setData loads a brand's models together with the selection, while selectedItem
 * changes only the selection, and both trigger a redraw. A tick appears only when the brand being
 * shown equals the selected brand, so the same model id under another brand stays unticked.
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
import cn.com.jallatec.xiaoka.domain.MsEntity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.List;

public class CarTypeAdapter extends BaseAdapter {
    private Context context;
    private List<MsEntity> list;
    private String brandIdSelected, modelsIdSelected;
    /**
     * Shared holder field reassigned on each getView call; it only carries the current row's views
     * for the duration of that call.
     */
    ViewHolder viewHolder;
    String carname;
    private String brandId;

    public CarTypeAdapter(Context c) {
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
                    R.layout.type_item, null);
            viewHolder = new ViewHolder();
            viewHolder.type_item_name = (TextView) convertView
                    .findViewById(R.id.type_item_name);
            viewHolder.iv_yes = (ImageView) convertView
                    .findViewById(R.id.iv_yes);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LogUtils.debug("brandId=" + brandId + ", brandIdSelected=" + brandIdSelected);
        // Example: with brandIdSelected "12" and brandId "12" the model check runs, and a row
        // whose getI() is 305 is ticked when modelsIdSelected is "305", because the number is
        // turned into a string before the compare.
        if (StringUtil.isNotBlank(brandIdSelected) && brandIdSelected.equals(brandId)) {
            if (StringUtil.isNotBlank(modelsIdSelected) && modelsIdSelected.equals(String.valueOf(list.get(position).getI()))) {
                LogUtils.debug("当前选中同一个车型");
                viewHolder.iv_yes.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_yes.setVisibility(View.GONE);
            }
        } else {
            viewHolder.iv_yes.setVisibility(View.GONE);
        }

        viewHolder.type_item_name.setText(list.get(position).getN());

        return convertView;
    }


    /**
     * brandId names the brand whose models are in list; the two selected ids describe the user's
     * current pick, which may belong to a different brand and then ticks nothing.
     */
    public void setData(String brandId, List<MsEntity> list, String brandIdSelected, String modelsIdSelected) {
        this.brandId = brandId;
        this.list = list;
        this.brandIdSelected = brandIdSelected;
        this.modelsIdSelected = modelsIdSelected;
        notifyDataSetChanged();
    }

    /**
     * Changes only the selection and keeps the current brand and list, so the tick can move
     * without reloading the models.
     */
    public void selectedItem(String brandIdSelected, String modelsIdSelected) {
        this.brandIdSelected = brandIdSelected;
        this.modelsIdSelected = modelsIdSelected;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView type_item_name;
        ImageView iv_yes;
    }
}
