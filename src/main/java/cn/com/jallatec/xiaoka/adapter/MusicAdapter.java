/*
 * Lists AudioBean tracks as rows that show a cover image, the title and the artist. Any type other
 * than 1 caps the rows at five. setList swaps in a new list, refreshes, and makes the ListView
 * passed to the constructor visible.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import com.bumptech.glide.Glide;

import java.util.List;

public class MusicAdapter extends BaseAdapter {
    List<AudioBean> list;
    View ll;
    public int selectedItem = -1;
    ListView listView = null;
    int type = 0;
    Context context;

    public MusicAdapter(Context Context, int type, ListView lv) {
        this.listView = lv;
        this.context = Context;
        this.type = type;
    }


    public void setList(List<AudioBean> list) {
        this.list = list;
        notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount() {
        if (list == null)
            return 0;
        // Type 1 shows every track. Otherwise a list of 8 yields 5 rows and a list of 3 yields 3.
        if (type == 1)
            return list.size();
        return list.size() > 5 ? 5 : list.size();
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
        // Only the inflated row is reused; its child views are looked up again on every bind.
        if (convertView == null) {

            convertView = View.inflate(context, R.layout.list_items, null);
        }
        // After each bind this points at the row bound most recently.
        ll = convertView.findViewById(R.id.ll);
        ImageView img = (ImageView) convertView.findViewById(R.id.imgs);
        TextView title = (TextView) convertView.findViewById(R.id.tv_titles);
        TextView content = (TextView) convertView
                .findViewById(R.id.tv_contents);
        AudioBean audioBean = list.get(position);
        title.setText(audioBean.title);
        content.setText(audioBean.artist);
        // Glide shows the moren image while loading and when the cover fails, and dontAnimate
        // skips the transition when rows are rebound.
        Glide.with(context)
                .load(list.get(position).cover)
                .placeholder(R.mipmap.moren)
                .error(R.mipmap.moren)
                .dontAnimate()
                .into(img);
        return convertView;
    }
}
