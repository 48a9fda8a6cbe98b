/*
 * Turns a list of CategoryContents into rows. An item whose type is "0" becomes a search_result
 * row labelled 专辑, and every other item becomes an empty View. convertView is never reused, so
 * each bind builds a fresh view.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.CategoryContents;

import java.util.List;

public class PlayListAdapter extends BaseAdapter {
    Context context;
    private List<CategoryContents> list;
    private List<CategoryContents> qlist;
    private List<CategoryContents> flist;
    private List<CategoryContents> zlist;

    String TYPES;
    String TYPES_TITLE = "title";
    String TYPES_ITEM = "item";

    public PlayListAdapter(Context context, List<CategoryContents> list,
                           List<CategoryContents> flist, List<CategoryContents> zlist,
                           List<CategoryContents> qlist) {
        this.context = context;
        this.list = list;
        this.flist = flist;
        this.zlist = zlist;
        this.qlist = qlist;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the ListView never calls getView for it.
        return list == null ? 0 : list.size();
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
        View view = null;
        // equals is called on the type field itself, so every item needs a non-null type or
        // binding throws.
        if (list.get(position).type.equals("0")) {
            view = View.inflate(context, R.layout.search_result, null);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText("专辑");
            return view;
        }

        // Any other type gets a bare View with no content.
        return new View(context);
    }
}
