/*
 * Shows the fee record list. onCreateView keeps the inflater, createContentView uses it to build
 * the list layout, and loadData gives the list its adapter. createContentView must therefore run
 * after onCreateView, and loadData must run after createContentView.
 */
package cn.com.jallatec.xiaoka.pay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.pay.adapter.FeesRecordAdapter;

public class FeesRecordFragment extends BaseFragment {
    LayoutInflater inflater;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because createContentView takes no inflater argument. A null here would
        // make createContentView fail.
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView() {
        View view = inflater.inflate(R.layout.fragment_fees_and_recharge, null);
        listView = (ListView) view.findViewById(R.id.lv_fees_and_recharge);
        return view;
    }

    @Override
    public void loadData() {
        // listView is only set by createContentView, so calling this before the view is built
        // would throw a NullPointerException.
        listView.setAdapter(new FeesRecordAdapter(BaseApplication.getAppContext()));
    }
}
