/*
 * Shows up to three CategoryContents rows, each with an image, name and description. The list is
 * held by reference; setList only replaces it without notifying, so callers refresh the ListView
 * themselves. Rows reuse recycled views, and every bind rewrites the image, title and content
 * views held in fields.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.domain.CategoryContents;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class ZjAdapter1 extends BaseAdapter {
  TextView content;
  ImageView img;
  TextView title;
  TextView tv_singer;
  List<CategoryContents> list;
  Context context;
  int type;

  public ZjAdapter1(Context context, List<CategoryContents> list) {
    this.list = list;
    this.context = context;
    this.type = type;
  }

  public void setList(List<CategoryContents> list) {
    this.list = list;
  }

  @Override
  public int getCount() {
    if (list != null) {
      // Caps the count at three: 2 items give 2 and 5 items give 3, while a null list gives 0.
      return list.size() < 3 ? list.size() : 3;
    } else {
      return 0;
    }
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
      convertView = View.inflate(context, R.layout.list_items, null);
    }
    img = (ImageView) convertView.findViewById(R.id.imgs);
    title = (TextView) convertView.findViewById(R.id.tv_titles);
    content = (TextView) convertView.findViewById(R.id.tv_contents);
    // A null description is shown as empty text, clearing whatever a recycled row displayed
    // before.
    content.setText(list.get(i).description == null ? "" : list.get(i).description);
    // Caches all image variants on disk and shows moren while loading and when the load fails.
    Glide.with(context).load(list.get(i).img).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.moren).error(R.mipmap.moren).into(img);
    title.setText(list.get(i).name);
    return convertView;
  }

}
