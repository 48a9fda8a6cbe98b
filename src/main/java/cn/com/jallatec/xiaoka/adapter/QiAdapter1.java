/*
 * Feeds a ListView with at most ten CategoryContents rows, each showing an image loaded by Glide,
 * the name as title and the album name as content. The list is stored by reference, not copied, so
 * later changes to it appear on the next layout pass; each getView call reuses or inflates a
 * list_items row and rewrites its views.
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

public class QiAdapter1 extends BaseAdapter {
  TextView content;
  ImageView img;
  TextView title;
  List<CategoryContents> list;
  Context context;
  int type;

  public QiAdapter1(Context context, List<CategoryContents> list) {

    this.context = context;
    this.list = list;
  }

  @Override
  public int getCount() {
    // Caps the row count at ten: a null list gives 0, 7 items give 7 and 25 items give 10, so
    // getView is only asked for indexes 0 to 9.
    int count = 0;
    if (list == null) {
      count = 0;
    } else if (list.size() <= 10) {
      count = list.size();
    } else if (list.size() > 10) {
      count = 10;
    }
    return count;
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
    // Inflates list_items only when the ListView has no recycled row to hand back.
    if (convertView == null) {
      convertView =
          View.inflate(context, R.layout.list_items, null);
    }
    ImageView img = (ImageView) convertView.findViewById(R.id.imgs);
    TextView title = (TextView) convertView.findViewById(R.id.tv_titles);
    TextView content = (TextView) convertView.findViewById(R.id.tv_contents);
    TextView tv_singer = (TextView) convertView.findViewById(R.id.tv_singers);
    // Forces the image visible on every bind, whatever visibility the layout or an earlier use of
    // this row left.
    img.setVisibility(View.VISIBLE);
    // DiskCacheStrategy.ALL keeps Glide's disk copies, and the moren drawable shows both while
    // loading and when the load fails.
    Glide.with(context).load(list.get(i).img).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.moren).error(R.mipmap.moren).into(img);
    content.setText(list.get(i).albumName);
    title.setText(list.get(i).name);
    // Blanks the singer field on every bind, since this adapter has no value for it.
    tv_singer.setText("");
    return convertView;
  }

}
