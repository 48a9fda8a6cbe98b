/*
 * Shows each string as one row of the item_play_list layout, with the row's playing icon hidden. A
 * null list shows no rows.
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

/**
 * 一行一个字符串的列表
 */
public class StringListAdapter extends BaseAdapter {

    List<String> list;
    Context context;

    public StringListAdapter(List<String> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_play_list, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(list.get(i));
        // The layout's playing icon is hidden on every row, new or recycled, so no row ever shows
        // it.
        view.findViewById(R.id.img_playing).setVisibility(View.GONE);
        return view;
    }
}
