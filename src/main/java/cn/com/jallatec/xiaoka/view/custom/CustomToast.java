/*
 * Shows a short, centered toast whose view is inflated from a custom layout holding one text view.
 * Before the toast is shown, reflection reaches the toast's internal object and its window layout
 * parameters to change the window animation. mTN and mObj keep the reflected field and object from
 * the latest call, and each call builds a new Toast that replaces mToast.
 */
package cn.com.jallatec.xiaoka.view.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;

import java.lang.reflect.Field;

public class CustomToast {
    private Field mTN;
    private Object mObj;
    private Toast mToast;
    
    /**
     * 显示toast
     */
    public void ToastShow(Context context, String tvString ) {
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        TextView toastInfo = (TextView) layout.findViewById(R.id.tv_toast_info);
        toastInfo.setText(tvString);
        
        mToast = new Toast(context);
        // The animation field is changed before show, so the parameters already hold the new value
        // when the toast window appears.
        initTN(mToast);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setView(layout);
        mToast.show();
    }

    // Disables the toast window animation via reflection on Toast's internal TN object
    private void initTN(Toast toast) {
        Class<?> toastClass = Toast.class;
        try {
            // A missing field or denied access throws here and is caught below, where only the
            // message is printed, so the toast still shows with its default animation.
            this.mTN = toastClass.getDeclaredField("mTN");
            this.mTN.setAccessible(true);
            this.mObj = this.mTN.get(toast);

            Field mParamsField = mObj.getClass().getDeclaredField("mParams");
            if (mParamsField != null) {
                mParamsField.setAccessible(true);
                Object mParamsObj = mParamsField.get(mObj);
                // The cast only happens when the reflected value really is a
                // WindowManager.LayoutParams.
                if(mParamsObj != null && mParamsObj instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mParamsObj;
                    layoutParams.windowAnimations = -1;
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
