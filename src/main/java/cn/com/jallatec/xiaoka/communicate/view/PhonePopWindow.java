/*
 * Shows a full-screen popup with two phone choice buttons; constructing it inflates the layout,
 * starts its entry animations and displays it below the anchor at once, so callers make no
 * separate show call. Both buttons only dismiss the window.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.com.jallatec.xiaoka.R;

/**
 * 电话选择窗口
 * @Class Name PhonePopWindow
 */
public class PhonePopWindow extends PopupWindow {
    /**
     * 窗口构造方法
     * @param context 上下文
     * @param parent 锚点视图
     */
	public PhonePopWindow(Context context,View parent) {
		super(context);

		View view = View.inflate(context, R.layout.phone_select, null);
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
		RelativeLayout ll_popup = (RelativeLayout) view.findViewById(R.id.phone_select);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Alpha 0xb0 (176 of 255) black, so the full-screen window dims what lies behind it.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);

		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setContentView(view);

		// Because showing happens inside the constructor, the anchor must already be attached to a
		// window when the object is created.
		showAsDropDown(parent);

		this.update();
		Button netWorkPhone = (Button) view.findViewById(R.id.phone_select_network);
		netWorkPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        Button moneyPhone = (Button) view.findViewById(R.id.phone_select_money);
        moneyPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}

}
