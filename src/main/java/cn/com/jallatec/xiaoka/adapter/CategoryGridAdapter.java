/*
 * Drives a grid of fixed content-category labels that the user taps to select, in single-select or
 * multi-select mode. The selection is held in a Vector with one flag per slot. The constructor
 * seeds these flags from a list of preselected indexes, and each tap calls toggleSelection, which
 * updates the flags and redraws. getView then paints each label with a checked or a normal
 * background from its flag and picks the label's width from its text length.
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
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @description:  内容分类 Grid View的适配器
 */
public class CategoryGridAdapter extends BaseAdapter {



    private Context context;

    /**
     * This is set at construction and does not change afterwards; it decides whether
     * toggleSelection first clears the remembered slot.
     */
    private  boolean multiSelect;
    private List<Integer> selectedList;

    /**
     * 选中状态的个数
     */
    public  final  static   int CATEGORY_COUNT=12;


    /**
     * The length of this array, not CATEGORY_COUNT, sets the number of grid cells; the label at
     * position i reads its flag at index i of selected.
     */
    public   String[] categoryNames ={
            "新闻",
            "科技",
            "汽车",
            "财经",
            "体育",
            "军事",
            "脱口秀",
            "吐槽评论",
            "段子",
            "小说",
            "相声评书"
    };

    /**
     * Holds one flag per slot, indexed by grid position; the constructor fills it with
     * CATEGORY_COUNT false values.
     */
    public  Vector<Boolean> selected = new Vector<>();

    public CategoryGridAdapter(Context context, boolean multiSelect, List<Integer> selectedList) {
        this.context = context;
        this.multiSelect = multiSelect;
        this.selectedList=selectedList;
        // Every flag must exist before the preselected indexes are applied, because Vector.set
        // throws for an index at or past the current size.
        for (int i = 0; i <CATEGORY_COUNT ; i++) {
            selected.add(false);
        }
        if(selectedList!=null&&selectedList.size()>0){
            for (int i = 0; i < selectedList.size(); i++) {
                // Each preselected index must be below CATEGORY_COUNT. In single-select mode the
                // last index in the list becomes the remembered slot: with [2, 5], slot 5 is
                // remembered while both 2 and 5 stay flagged.
                selected.set(selectedList.get(i),true);
                if(!multiSelect) selectedPosition=selectedList.get(i);
            }
        }



    }

    @Override
    public int getCount() {
        return categoryNames.length;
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

        CategoryViewHolder holder;

        // A new cell inflates the layout and caches its views in a holder stored as the view's
        // tag; a recycled cell reads that holder back instead of searching the view tree again.
        if(view==null){
            holder=new CategoryViewHolder();

            view=View.inflate(context, R.layout.gv_item,null);
            holder.titleView = (TextView) view.findViewById(R.id.tv); //控制文字
            // Both holder fields point at the same TextView, so the text and the background are
            // set on one view.
            holder.backgroundView = (TextView) view.findViewById(R.id.tv); //控制背景

            view.setTag(holder);
        }else{
            holder= (CategoryViewHolder) view.getTag();
        }



        // setBackground exists only from API 16 onward, so older devices take the
        // setBackgroundDrawable path instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            //sdk4.1 及以上
            holder.backgroundView.setBackground(getStateDrawable(selected.elementAt(position)));
        } else {
            holder.backgroundView.setBackgroundDrawable(getStateDrawable(selected.elementAt(position)));
        }

        holder.titleView.setText(categoryNames[position]);

        // The width follows the label's length in characters: two characters give 60dp, three give
        // 70dp and any other length gives 100dp, all 30dp high. For example, a four-character
        // label gets 100dp.
        if(categoryNames[position].length()==2){
            holder.titleView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context,60.0F),DisplayUtil.dpToPx(context,30.0F)));
        }else if (categoryNames[position].length()==3){
            holder.titleView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context,70.0F),DisplayUtil.dpToPx(context,30.0F)));
        }else {
            holder.titleView.setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context,100.0F),DisplayUtil.dpToPx(context,30.0F)));
        }




        // A new listener is set on every bind so that it captures this call's position, which
        // changes when the cell is recycled.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Boolean> mImage_bs = new ArrayList<Boolean>();
                LogUtils.debug("mImage_bs---"+selected.size());
                for (int i = 0; i <CATEGORY_COUNT ; i++) {
                    if (selected.get(i)){
                        mImage_bs.add(selected.get(i));

                    }
                }

                // The tap ends in toggleSelection, which redraws the whole grid from the new
                // flags.
                toggleSelection(position);
            }
        });
        return view;
    }


    /**
     * Picks the checked or the normal background for a cell and fetches the drawable from the
     * resources on every call.
     */
    private  Drawable getStateDrawable(boolean checked){
            return  checked?context.getResources().getDrawable(R.drawable.checked_bg):context.getResources().getDrawable(R.drawable.normal_bg);

    }

    /**
     * -1 means no item is remembered as selected. The constructor seeds it from the pre-selected
     * entries in single-select mode; after that only toggleSelection updates it.
     */
    private int selectedPosition = -1;

    /**
     * In multi-select mode only the tapped flag flips. In single-select mode the remembered slot
     * is cleared first, then the tapped flag flips and the tapped slot becomes the remembered one.
     * Because the clear comes before the flip, tapping the remembered slot sets it again. Example:
     * with 3 remembered, tapping 7 clears 3 and sets 7; tapping 7 again clears 7 and then flips it
     * back on.
     */
    public void toggleSelection(int position)
    {
        if (multiSelect) {
            selected.setElementAt(!selected.elementAt(position), position);
        }
        else {
            if(selectedPosition!=-1) selected.setElementAt(false,selectedPosition);
            selected.setElementAt(!selected.elementAt(position), position);
            selectedPosition = position;
        }
        this.notifyDataSetChanged();
    }


    /**
     * Caches the cell's views so that getView skips findViewById for recycled cells.
     */
    static class CategoryViewHolder{
        TextView titleView;
        TextView backgroundView;

    }

}
