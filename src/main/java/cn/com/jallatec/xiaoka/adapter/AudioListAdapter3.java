/*
 * Adapts a list of AudioBean items to list rows that show a cover image, a title and a
 * description. setAudios swaps in a whole new list and triggers a redraw, after which getView
 * reads the item at each position and fills either a recycled row or a freshly inflated one.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AudioListAdapter3 extends BaseAdapter {
    int itemLayout;
    List<AudioBean> audios = new ArrayList<AudioBean>();
    Context context = null;
    TextView contentView, titleView;
    ImageView coverView;
    public int selectedIndex = -1;
    View container;

    public AudioListAdapter3(Context context, int resouceId) {
        this.context = context;
        this.itemLayout = resouceId;
    }

    //更新歌曲列表
    public void setAudios(List<AudioBean> audios) {
        // The caller's list is kept by reference and must not be null, since getCount and getView
        // call into it directly.
        this.audios = audios;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return audios.size() > 0 ? audios.size() : 0;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {

            // View.inflate is static, so calling it through the still-null view reference is legal
            // and inflates a new list_items row.
            view = view.inflate(context, R.layout.list_items, null);
        }
        LogUtils.debug(" list " + audios.get(position));

        // These fields are overwritten on every call, so they refer to the views of whichever row
        // was bound last.
        container = (View) view.findViewById(R.id.ll);

        coverView = (ImageView) view.findViewById(R.id.imgs);
        titleView = (TextView) view.findViewById(R.id.tv_titles);
        contentView = (TextView) view.findViewById(R.id.tv_contents);
        contentView.setText(audios.get(position).description == null ? "" : audios.get(position).description);
        // The moren image shows while the cover loads and if loading fails; dontAnimate sets the
        // result without a crossfade.
        Glide.with(context).load(audios.get(position).cover).placeholder(R.mipmap.moren).error(R.mipmap.moren).centerCrop().dontAnimate().into(coverView);
        titleView.setText(audios.get(position).title);
        return view;
    }
}
