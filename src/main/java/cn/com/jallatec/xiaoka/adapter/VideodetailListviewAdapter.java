/*
 * Lists BitmapEntity items with name, size, duration and a thumbnail read from a local file. Each
 * getView call inflates a new row and a new ViewHolder, stores the holder as the row's tag, then
 * hands it to initializeViews to fill. setObjects swaps the backing list without notifying the
 * ListView, so callers call notifyDataSetChanged afterwards for the change to show.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.BitmapEntity;
import cn.com.jallatec.xiaoka.util.TimeChange;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"InflateParams", "ViewHolder"})
public class VideodetailListviewAdapter extends BaseAdapter {
  private List<BitmapEntity> objects = new ArrayList<BitmapEntity>();
  private LayoutInflater layoutInflater;
  private Context context;

  public VideodetailListviewAdapter(Context context,
                                    List<BitmapEntity> objects) {
    super();
    this.context = context;
    this.layoutInflater = LayoutInflater.from(context);
    this.objects = objects;
  }

  // Stores the new list and returns that same reference; no refresh of the ListView happens here.
  public List<BitmapEntity> setObjects(List<BitmapEntity> objects) {
    return this.objects = objects;

  }

  @Override
  public int getCount() {
    return objects.size();
  }

  @Override
  public BitmapEntity getItem(int position) {
    return objects.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids are the positions themselves, so an id changes whenever items are inserted or
    // removed before it.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is ignored, so each call inflates a fresh row; the null parent means the
    // layout's root parameters are not applied, which the suppressed lint warnings cover.
    View view = layoutInflater.inflate(R.layout.newcluedetail_listview, null);
    ViewHolder holder = this.new ViewHolder();
    holder.imgv = (ImageView) view.findViewById(R.id.imgv);
    holder.tv = (TextView) view.findViewById(R.id.tv);
    holder.size = (TextView) view.findViewById(R.id.video_size);
    holder.duration = (TextView) view.findViewById(R.id.video_time_long);

    // The holder is set as the tag and read straight back, so initializeViews receives the same
    // holder just filled.
    view.setTag(holder);
    initializeViews(getItem(position), (ViewHolder) view.getTag());
    return view;
  }

  /**
   * 给控件赋值
   *
   * @param object
   * @param holder
   */
  private void initializeViews(final BitmapEntity object, ViewHolder holder) {

    holder.tv.setText(object.getName());
    // The byte count goes through TimeChange.bytes2kb, and the empty-string prefix turns its
    // result into a String for setText.
    holder.size.setText("" + TimeChange.bytes2kb(object.getSize()));
    holder.duration.setText(TimeChange.setTime(object.getDuration()));

    // The thumbnail path is wrapped in a File, so Glide loads it from local storage.
    Glide.with(context).load(new File(object.getUri_thumb())).into(holder.imgv);


  }

  protected class ViewHolder {
    private ImageView imgv;
    private TextView tv, size, duration;

  }
}
