package cn.com.jallatec.xiaoka.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of places, each given as "name,poiId". Tapping a row picks the place; in the history
 * and search modes a route button beside it asks for the route to it at once.
 */
public class PoiListAdapter extends BaseAdapter {

    /** Rows from the search history. */
    public static final int MODE_HISTORY = 1;
    /** Rows from input tips or a place search. */
    public static final int MODE_SEARCH = 2;
    /** Rows to pick a place from, without the route button. */
    public static final int MODE_PICK = 3;

    private Context context;
    private List<String> items;
    private int mode;
    private HistoryItemListener listener;

    public PoiListAdapter(Context context, List<String> items, int mode, HistoryItemListener listener) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<String>();
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_poi_list, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_poi_name);
            holder.route = (TextView) convertView.findViewById(R.id.tv_poi_route);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String[] place = split(items.get(position));
        holder.name.setText(place[0]);
        holder.route.setVisibility(mode == MODE_PICK ? View.GONE : View.VISIBLE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemSelected(place[0], place[1]);
                }
            }
        });
        holder.route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(place[0], place[1]);
                }
            }
        });
        return convertView;
    }

    /** The name and the place id; the name may itself hold commas, the id never does. */
    static String[] split(String item) {
        int comma = item.lastIndexOf(',');
        if (comma < 0) {
            return new String[]{item, ""};
        }
        return new String[]{item.substring(0, comma), item.substring(comma + 1)};
    }

    private static class ViewHolder {
        TextView name;
        TextView route;
    }

    public interface HistoryItemListener {
        /** The row was tapped. */
        void onItemSelected(String name, String poiId);

        /** The row's route button was tapped. */
        void onItemAction(String name, String poiId);
    }
}
