/*
 * Launches screens from the application context, so both methods that start an activity add
 * FLAG_ACTIVITY_NEW_TASK. One method asks the audio manager for its play type and opens a player
 * screen only when the play list has entries. The other reads two saved comma-separated preference
 * lists and chooses between the interest picker and the broadcast list. Two methods have empty
 * bodies and do nothing.
 */
package cn.com.jallatec.xiaoka.view;

import android.content.Context;
import android.content.Intent;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.manager.AudioPlayServiceManager;
import cn.com.jallatec.xiaoka.music.view.BrocastAnimationActivity;
import cn.com.jallatec.xiaoka.music.view.PlayBrocastActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.fragment.InterestActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

public class StartActivityUtil {
    /**
     * 播放音乐时的界面
     */
    public static void intentToAudioPLayingActivity() {
        Context tempContext = BaseApplication.getAppContext();
        LogUtils.debug("[StartActivityUtil.intentToAudioPLayingActivity] context=" + tempContext);
        // Nothing is launched when the manager is missing or its play list is empty, so a caller
        // gets no screen and no error in that case.
        if(AudioPlayServiceManager.getInstance() != null
                && AudioPlayServiceManager.getInstance().getPlayListSize() > 0) {
            PlayerConstant.PlayType playType = AudioPlayServiceManager.getInstance().getPlayType();
            LogUtils.debug("playType=" + playType);

            Intent intent = null;
            // Only RECOMMEND opens the broadcast player; every other play type falls to the
            // default branch and opens the search player.
            switch (playType) {
                case RECOMMEND:
                    //推荐
                    //播放电台
                    intent = new Intent(tempContext, PlayBrocastActivity.class);
                    break;
                default:
                    //播放搜索的音乐
                    intent = new Intent(tempContext, PlaySearchActivity.class);
                    break;
            }
            if (intent != null) {
                // The application context is not an activity, so Android needs a new task flag to
                // start an activity from it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tempContext.startActivity(intent);
            }
        }
    }
    
    /**
     * 通讯行页面
     */
    public static void intentToCommunicationActivity() {
    }
    
    /**
     * 跳转到地图导航页面
     */
    public static void intentToNavigationMapActivity() {
    }
    
    /**
     * 电台列表
     */
    public static void intentToBrocastAnimationActivity() {
        Context tempContext = BaseApplication.getAppContext();
        
        LogUtils.debug("[intentToBrocastAnimationActivity] context=" + tempContext);
        String brocast = SpHelper.getString2(tempContext, "sp", "slect_brocast");
        String music = SpHelper.getString2(tempContext, "sp", "slect_music");
        LogUtils.debug("[intentToBrocastAnimationActivity], brocast=" + brocast + ", music=" + music);

        int brocasts = 0;
        int musics = 0;
        // A blank string counts as zero; otherwise the count is the number of split pieces, so
        // "a,b" gives 2, and a trailing comma adds nothing because split drops trailing empty
        // strings.
        if (StringUtil.isNotBlank(brocast)) {
            String[] br = brocast.split(",");
            brocasts = br.length;
            LogUtils.debug("brocasts--" + brocasts);
        }
        if (StringUtil.isNotBlank(music)) {
            String[] split = music.split(",");
            musics = split.length;
            LogUtils.debug("musics--" + musics);
        }

        Intent intent = null;
        // The two counts are summed, so 1 broadcast and 1 music gives 2, below 3, and the interest
        // screen opens; 2 and 1 gives 3, which opens the broadcast list.
        if(brocasts+musics<3){
            intent = new Intent(tempContext, InterestActivity.class);
        } else {
            intent = new Intent(tempContext, BrocastAnimationActivity.class);
        }
        //偏好不足3个时跳转到选择偏好,否则跳转到电台列表
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tempContext.startActivity(intent);
    }
}
