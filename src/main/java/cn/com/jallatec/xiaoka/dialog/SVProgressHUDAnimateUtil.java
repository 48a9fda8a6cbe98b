/*
 * Maps a gravity to the slide or fade animation resource for entering or leaving.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.view.Gravity;

import cn.com.jallatec.xiaoka.R;

public class SVProgressHUDAnimateUtil {

	private static final int INVALID = -1;

	static int getAnimationResource(int gravity, boolean isInAnimation) {

		int animId = INVALID;

		// Only the exact values TOP, CENTER and BOTTOM match; any other gravity, including
		// combined flags, returns INVALID.
		switch (gravity) {

		case Gravity.TOP: {

			if (isInAnimation) {
				animId = R.anim.svslide_in_top;
			} else {
				animId = R.anim.svslide_out_top;
			}

			break;
		}

		case Gravity.CENTER: {

			if (isInAnimation) {
				animId = R.anim.svfade_in_center;
			} else {
				animId = R.anim.svfade_out_center;
			}

			break;
		}

		case Gravity.BOTTOM: {

			if (isInAnimation) {
				animId = R.anim.svslide_in_bottom;
			} else {
				animId = R.anim.svslide_out_bottom;
			}

			break;
		}
		}

		return animId;
	}
}
