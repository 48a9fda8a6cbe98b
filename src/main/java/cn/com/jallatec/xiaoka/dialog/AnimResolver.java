/*
 * Maps a gravity value to a slide or fade animation resource, for entering or leaving.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.view.Gravity;

import cn.com.jallatec.xiaoka.R;

public class AnimResolver {

    /**
     * Matches gravity exactly, so combined flags such as TOP|CENTER_HORIZONTAL fall to the
     * default. A true in picks the enter animation; false picks the exit one.
     */
    static int getAnimRes(int gravity, boolean in) {
        int resId;
        switch (gravity) {
            case Gravity.TOP:
                resId = in ? R.anim.svslide_in_top : R.anim.svslide_out_top;
                break;
            case Gravity.BOTTOM:
                resId = in ? R.anim.svslide_in_bottom : R.anim.svslide_out_bottom;
                break;
            case Gravity.CENTER:
                resId = in ? R.anim.svfade_in_center : R.anim.svfade_out_center;
                break;
            default:
                // -1 means no animation; callers must check for it before using the value as a
                // resource id.
                resId = -1;
                break;
        }
        return resId;
    }

}
