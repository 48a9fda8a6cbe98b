/*
 * Shows each MoneyType as a row with two price texts, reusing recycled rows through a ViewHolder
 * stored in the view's tag. Items come by position from the list passed in, and each item's id
 * equals its position.
 */
package cn.com.jallatec.xiaoka.communicate.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.MoneyType;

import java.util.List;

/**
 * 充值界面
 *
 */
public class RechargePriceAdapter extends BaseAdapter {

    private Context mContext;
    private List<MoneyType> mMoneyTypeList;

    public RechargePriceAdapter(Context context, List<MoneyType> moneyTypeList) {
        this.mContext = context;
        this.mMoneyTypeList = moneyTypeList;
    }

    @Override
    public int getCount() {
        return mMoneyTypeList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMoneyTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (converView == null) {
            // A new row is inflated and its two text views are cached only when no recycled view
            // is offered.
            converView = View.inflate(mContext, R.layout.recharge_price, null);
            viewHolder = new ViewHolder();
            viewHolder.mPracticalText = (TextView) converView.findViewById(R.id.shiji_price);
            viewHolder.mFavorableText = (TextView) converView.findViewById(R.id.shoujia_price);
            converView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) converView.getTag();
        }

        // Both texts are set on every call, so a recycled row never shows the prices of the item
        // it held before.
        viewHolder.mPracticalText.setText(mMoneyTypeList.get(position).getPractical());
        viewHolder.mFavorableText.setText(mMoneyTypeList.get(position).getFavorable());

        return converView;
    }

    /**
     * Holds the two price views of one row so findViewById runs once per inflated row.
     */
    public class ViewHolder {

        TextView mPracticalText;//实际 价格
        TextView mFavorableText;//实收 价格
    }
}
