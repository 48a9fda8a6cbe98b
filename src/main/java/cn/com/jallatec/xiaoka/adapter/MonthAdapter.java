/*
 * Shows the month numbers from the list given to the constructor as text rows with the 月 suffix
 * appended, and getItem returns the month number at a position.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

import java.util.List;

public class MonthAdapter extends BaseAdapter {

    TextView monthView;
    List<Integer> months;
    Context context;

    public MonthAdapter(Context context, List<Integer> months) {
        this.context = context;
        this.months = months;
    }


    @Override
    public int getCount() {
        // The list must be non-null, because it is read directly with no fallback.
        return months.size();
    }

    @Override
    public Object getItem(int i) {
        return months.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {

            // Passing the parent with attachToRoot set to false keeps the layout's own layout
            // parameters and leaves attaching the row to the list.
            view = LayoutInflater.from(context).inflate(R.layout.month_item, viewGroup, false);

        }
        monthView = (TextView) view.findViewById(R.id.tv_month);
        // Example: a value of 3 is shown as 3月.
        monthView.setText(months.get(i) + "月");

        return view;
    }
}
