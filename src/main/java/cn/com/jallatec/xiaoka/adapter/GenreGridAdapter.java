/*
 * Drives a grid of fixed music-genre labels for single-select or multi-select picking, with the
 * selection held as one flag per slot in a Vector. The constructor seeds the flags from
 * preselected indexes. Each tap goes to toggleSelection, which flips flags and redraws. getView
 * paints every label with a checked or a normal background and sizes it by its text length.
 */
package cn.com.jallatec.xiaoka.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @description:  音乐流派 Grid View的适配器
 */
public class GenreGridAdapter extends BaseAdapter {



    private Context context;

    private  boolean multiSelect;
    private List<Integer> selectedList;

    /*
    *  选中状态的个数
    */
    public  final  static   int GENRE_COUNT=12;


    /**
     * The array length sets the cell count, and the label at position i reads flag i of selected.
     */
    public   String[] genreNames ={
            "流行",
            "摇滚",
            "民谣",
            "布鲁斯",
            "嘻哈",
            "劲爆",
            "经典老歌",
            "中国风",
            "纯音乐",
            "网络歌曲",
            "影视歌曲"
    };

    private Vector<Integer> unusedIds = new Vector<Integer>();
    /**
     * After construction this holds GENRE_COUNT flags, indexed by grid position.
     */
    public  Vector<Boolean> selected = new Vector<>();

    /**
     * -1 means no genre has been picked yet. The constructor and toggleSelection update it.
     */
    private int lastSelected = -1;



    public GenreGridAdapter(Context context, boolean multiSelect, List<Integer> selectedList) {
        this.context = context;
        this.multiSelect = multiSelect;
        this.selectedList=selectedList;
        // All flags are added before the preselected ones are set, because Vector.set needs the
        // index to exist already.
        for (int i = 0; i <GENRE_COUNT ; i++) {
            selected.add(false);
        }
        if(selectedList!=null&&selectedList.size()>0){
            for (int i = 0; i < selectedList.size(); i++) {
                selected.set(selectedList.get(i),true);
                // This is done in both modes, and the last preselected index wins: with [1, 4],
                // slot 4 is remembered while both flags stay set.
                lastSelected = selectedList.get(i);
            }
        }



    }

    @Override
    public int getCount() {
        return genreNames.length;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        GenreViewHolder holder;

        // Only a new cell inflates and looks up its views; a recycled cell reuses the holder
        // stored as its tag.
        if(view==null){
            holder=new GenreViewHolder();

            view=View.inflate(context, R.layout.gv_item,null);
            holder.titleView=(TextView)view.findViewById(R.id.tv); //控制文字
            // The text and the background are both applied to this same TextView.
            holder.backgroundView=(TextView) view.findViewById(R.id.tv); //控制背景

            view.setTag(holder);
        }else{
           holder= (GenreViewHolder) view.getTag();
        }



        // setBackground needs API 16, so older versions fall back to setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            //sdk4.1 及以上
            holder.backgroundView.setBackground(getStateDrawable(selected.elementAt(position)));
        } else {
            holder.backgroundView.setBackgroundDrawable(getStateDrawable(selected.elementAt(position)));
        }

        holder.titleView.setText(genreNames[position]);

        // Two characters give 60dp, three give 70dp and longer names get 85dp, all 30dp high. For
        // example, the three-character label at index 3 gets 70dp.
        if(genreNames[position].length()==2){
            holder.titleView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context,60.0F),DisplayUtil.dpToPx(context,30.0F)));
        }else if (genreNames[position].length()==3){
            holder.titleView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context,70.0F),DisplayUtil.dpToPx(context,30.0F)));
        }else {
            holder.titleView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context,85.0F),DisplayUtil.dpToPx(context,30.0F)));
        }

        // The listener is set again on each getView so that it uses the current position of a
        // recycled cell.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Boolean> mImage_bs = new ArrayList<Boolean>();

                for (int i = 0; i < GenreGridAdapter.GENRE_COUNT ; i++) {
                    if (selected.get(i)){
                        mImage_bs.add(selected.get(i));

                    }
                }
                toggleSelection(position);
            }
        });


        return view;
    }


    /**
     * Chooses the checked or the normal background resource from the flag and loads it on every
     * call.
     */
    private  Drawable getStateDrawable(boolean checked){
        return  checked?context.getResources().getDrawable(R.drawable.checked_bg):context.getResources().getDrawable(R.drawable.normal_bg);

    }



    /**
     * Multi-select flips only the tapped flag. Single-select clears the remembered slot, flips the
     * tapped one and remembers it. Since the clear runs before the flip, tapping the remembered
     * slot leaves it selected: with 2 remembered, tapping 2 clears it and then flips it back to
     * true. notifyDataSetChanged then repaints every cell from the flags.
     */
    public void toggleSelection(int position)
    {
        if (multiSelect) {
            selected.setElementAt(!selected.elementAt(position), position);
        }
        else {
            if(lastSelected!=-1) selected.setElementAt(false,lastSelected);
            selected.setElementAt(!selected.elementAt(position), position);
            lastSelected = position;
        }
        this.notifyDataSetChanged();
    }


    /**
     * Keeps the cell's views so that recycled cells skip the lookups.
     */
    static class GenreViewHolder {
        TextView titleView;
        TextView backgroundView;

    }

}
