/*
 * Binds AudioBean entries into list_items rows showing cover, title and description. setList
 * replaces the list and calls notifyDataSetChanged, so the ListView asks getCount and getView
 * again. The row views are kept in fields and overwritten on each getView call, so they hold only
 * the most recently bound row.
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

public class ZjAdapter extends BaseAdapter {
  public int selectedItem = -1;
  View ll;
  List<AudioBean> list = new ArrayList<AudioBean>();
  Context context;
  TextView tv_singer;
  int type;
  ImageView img;
  TextView title;
  TextView content;

  public ZjAdapter(Context context, int type) {
    this.context = context;
    this.type = type;
  }

  public void setList(List<AudioBean> list) {
    this.list = list;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // A non-empty list gives its own size and an empty one gives 0, so 4 beans give 4 rows.
    return list.size() > 0 ? list.size() : 0;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup) {

    if (convertView == null) {
      convertView =
          View.inflate(context, R.layout.list_items, null);
    }
    // Logs the bean being bound at debug level on every bind, including rebinding of recycled
    // rows.
    LogUtils.debug(" list " + list.get(i));

    ll = convertView.findViewById(R.id.ll);
    img = (ImageView) convertView.findViewById(R.id.imgs);
    title = (TextView) convertView.findViewById(R.id.tv_titles);
    content = (TextView) convertView.findViewById(R.id.tv_contents);
    // A null description becomes an empty string, so a recycled row never keeps text from its
    // previous item.
    content.setText(list.get(i).description == null ? "" : list.get(i).description);
    // dontAnimate skips Glide's transition, centerCrop fills the ImageView, and moren shows while
    // loading and on error.
    Glide.with(context).load(list.get(i).cover).placeholder(R.mipmap.moren).error(R.mipmap.moren).dontAnimate().centerCrop().into(img);
    title.setText(list.get(i).title);
    return convertView;
  }


}
