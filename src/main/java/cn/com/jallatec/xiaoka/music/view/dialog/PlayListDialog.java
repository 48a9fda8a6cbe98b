/*
 * Shows a button page; each button click opens a full-width popup anchored to the bottom of the
 * page container, filled with 40 generated text rows through StringListAdapter. The popupWindow
 * field is shared between the click path and onDestroy, so a popup that is still showing when the
 * activity goes away is dismissed first.
 */
package cn.com.jallatec.xiaoka.music.view.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.StringListAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayListDialog extends BaseActivity{
    PopupWindow popupWindow;
    Button button;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.page_container,null);
        setContentView(view);
        button = (Button)findViewById(R.id.bt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initBaseData();
            }
        });


    }


    @Override
    protected void onDestroy() {
        // A PopupWindow still showing when its activity is destroyed leaks its window, so it is
        // dismissed before super.onDestroy runs.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onDestroy();
    }

    private List<String> getTestData(){
        List<String> lst = new ArrayList<>();
        // Builds 40 rows with suffixes 0 through 39.
        for(int i = 0; i < 40; i++)
            lst.add("测试数据" + i);
        return lst;


    }

    private void initBaseData(){
        View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_play_list, null);

         // Each click builds a new PopupWindow and replaces the field, so onDestroy only sees the
         // latest one.
         popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events such as Back.
        popupWindow.setFocusable(true);


        // ARGB colour: alpha 0xB0 (176 of 255) over black, a mostly opaque dark backdrop.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        // 设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.showAtLocation((View) findViewById(R.id.page_container), Gravity.BOTTOM, 0, 0);

        // The list is filled after showAtLocation; this works because the adapter is set on the
        // same contentView the popup already holds.
        ListView listView = (ListView) contentView.findViewById(R.id.lv);

        final List<String> list = getTestData();
        StringListAdapter adapter = new StringListAdapter(list, PlayListDialog.this);
        listView.setAdapter(adapter);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LogUtils.debug("popWindow消失");
            }
        });

    }
}
