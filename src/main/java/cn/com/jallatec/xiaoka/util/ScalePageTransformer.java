/*
 * Scales each ViewPager page by its distance from the centre: the position is clamped to [-1, 1]
 * and mapped linearly to a scale of 1.2 at 0 and 0.6 at -1 or 1.
 */
package cn.com.jallatec.xiaoka.util;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.com.jallatec.xiaoka.R;

/**
 * 缩放动画
 * 
 * @title ScalePageTransformer.java
 *
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    public static final float MIN_SCALE = 0.60f;// 最小缩放比例
    public static final float MAX_SCALE = 1.20f;// 最大缩放比例
    public static final float SLOPE = 0.60f;// 缩放动画斜率

    @Override
    public void transformPage(View page, float position) {
    	// 对该完美曲线限制其x的范围(-1,1)
    	float x = position;
    	if (x < -1) {
			x = -1;
		} 
    	else if (x > 1) {
			x = 1;
		}

    	float scaleVal = x < 0 ? (1 + x) : (1 - x);
    	// For example, position 0.5 gives 1 - 0.5 = 0.5, then 0.6 * 0.5 + 0.6 = 0.9. Beyond one
    	// page the clamp holds the scale at 0.6.
    	scaleVal = (MAX_SCALE - MIN_SCALE) * scaleVal + MIN_SCALE;

        // The page must carry an Integer tag under R.id.tag_animator, or the cast or unboxing here
        // throws before any scaling is applied.
        int pageWidth = (Integer) page.getTag(R.id.tag_animator);
        page.setScaleX(scaleVal);
        page.setScaleY(scaleVal);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            page.getParent().requestLayout();
        }
    }
}
