/*
 * Lists AudioBean programs as rows with a cover, the title, and the album name beneath it. setList
 * swaps the backing list and redraws. Every entry is shown, and the list's visibility is left
 * unchanged.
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

import java.util.ArrayList;
import java.util.List;

public class ProgramAdapter extends BaseAdapter {
    ImageView img;
    TextView title, content;
    int type;
    public int selectedItem = -1;
    View ll;


    List<AudioBean> list = new ArrayList<AudioBean>();

    ListView lv;

    Context Context;

    public ProgramAdapter(Context Context, ListView lv) {
        this.lv = lv;
        this.Context = Context;
    }


    public void setList(List<AudioBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Passing null to setList is tolerated and gives zero rows.
        return (list != null && list.size() > 0) ? list.size() : 0;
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
        // Only the inflated row is reused; the cover, title and content views are looked up again
        // on every bind.
        if (convertView == null) {

            convertView = View.inflate(Context, R.layout.list_items, null);

        }

        ll = convertView.findViewById(R.id.ll);
        ImageView img = (ImageView) convertView.findViewById(R.id.imgs);
        TextView title = (TextView) convertView.findViewById(R.id.tv_titles);
        TextView content = (TextView) convertView
                .findViewById(R.id.tv_contents);

        // Set visible on each bind, so a recycled row always shows its cover.
        img.setVisibility(View.VISIBLE);
        Glide.with(Context)
                .load(list.get(position).cover)
                .placeholder(R.mipmap.moren)
                .error(R.mipmap.moren)
                .dontAnimate()
                .into(img);
        // The second line shows the album name rather than the artist.
        content.setText(list.get(position).albumName);
        title.setText(list.get(position).title);

        return convertView;

    }

}
