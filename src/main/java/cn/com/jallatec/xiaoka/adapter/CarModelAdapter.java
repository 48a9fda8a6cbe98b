/*
 * Feeds a letter-sorted list of SortModel rows to a list view, drawing a letter header above the
 * first row of each letter, an optional country flag, the name, and a highlight on one selected
 * row. The SectionIndexer methods map a row to its first sort letter and a letter back to the
 * first row that has it, and getView compares the two to decide whether to show a header. The
 * caller's list is used as is, so it must already be ordered by sort letter.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.SortModel;

import java.util.List;

public class CarModelAdapter extends BaseAdapter implements SectionIndexer {
    private List<SortModel> models = null;
    private Context context;
    String logoBaseUrl = "http://203.0.113.10/brandlogo/";

    public CarModelAdapter(Context context, List<SortModel> list) {
        this.context = context;
        this.models = list;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    int modelId;
    private int selectedPosition = -1;

    /**
     * 选中的品牌行，getView 高亮它
     */
    public void setSelectedPosition(int position) {
        // Only stores the index; the highlight appears once the list redraws its rows, for example
        // after notifyDataSetChanged.
        this.selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SortModel model = models.get(position);
        CarModelViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new CarModelViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_car_model, null);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            viewHolder.flagView = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CarModelViewHolder) convertView.getTag();
        }

        //如果position 等于 之前得到的section的首字母作为的position就赋值
        if (position == getPositionForSection(getSectionForPosition(position))) {
            viewHolder.catalogView.setVisibility(View.VISIBLE);
            viewHolder.catalogView.setText(model.getSortLetters());
        } else {
            viewHolder.catalogView.setVisibility(View.GONE);
        }
        modelId = models.get(position).getId();
        // A brand row (the car-model picker) has no country, so it draws no flag.
        if (models.get(position).getWorld() != null) {
        String countycode = models.get(position).getWorld().getCountyCode();
        // The drawable is looked up by name as flag_64_ plus the lower-cased country code, so code
        // CN looks for flag_64_cn.
        int resid = context.getResources().getIdentifier("flag_64_"+countycode.toLowerCase(), "drawable", context.getPackageName());
        viewHolder.flagView.setImageResource(resid);
        }
        viewHolder.titleView.setText(models.get(position).getName());
        // Both branches set a colour so that a recycled row that was once selected loses its
        // highlight; the second value is fully transparent.
        convertView.setBackgroundColor(position == selectedPosition ? 0xFFD0E4FF : 0x00000000);
        return convertView;

    }


    final static class CarModelViewHolder {
        TextView titleView;
        TextView catalogView;
        ImageView flagView;
    }


    @Override
    public int getSectionForPosition(int position) {
        // The section number is the char code of the first sort letter, with its case left
        // unchanged.
        return models.get(position).getSortLetters().charAt(0);
    }


    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = models.get(i).getSortLetters();
            // Only the stored string is upper-cased here, so headers need upper-case sort letters:
            // a lower-case first letter from getSectionForPosition matches nothing, yields -1, and
            // the row gets no header.
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
