/*
 * Derives a slide step in pixels once, at class load, from the screen size. It defaults to 80 and
 * otherwise becomes one eighth of the shorter screen side.
 */
package cn.com.jallatec.xiaoka.slide;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class SlideDirectionManager {
    public static int slideStep = 80;
    static {
        try {
            int width =  DisplayUtil.getScreenWidth(BaseApplication.getAppContext());
            int height =  DisplayUtil.getScreenHeight(BaseApplication.getAppContext());

            LogUtils.debug("SlideDirectionManager.init width=" + width +", height=" + height);

            // Uses the shorter side so the step is the same in either orientation; for example,
            // 1080x1920 gives 1080 / 8 = 135.
            if (height < width ) {
                width = height;
            }
            if (width > 0) {
                LogUtils.debug("SlideDirectionManager.init width=" + width);
                int num = width / 8;
                LogUtils.debug("num=" + num);
                // A zero result, from a side under 8 px, keeps the 80 default, as does any
                // exception in this block.
                if (num > 0) {
                    slideStep = num;
                }
            }
        } catch (Exception e) {
            LogUtils.logError("SlideDirectionManager初始化异常", e);
        }

    }
}
