/*
 * Chooses which player screen to open from the audio service's state, and closes the top screen
 * only when it is one of the two player activities.
 */
package cn.com.jallatec.xiaoka.view;

import android.app.Activity;

import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.view.PlayBrocastActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;

/**
 * 播放界面：有音频在播放或暂停时打开对应的播放器，否则进入私人电台（选兴趣或生成电台）
 */
public class PlayerDialogs {

    public static void show() {
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        // A missing service, no current audio, or audio that is neither playing nor paused all
        // lead to the else branch.
        if (service != null && service.getCurrentAudio() != null
                && (service.isPlaying() || service.isPaused())) {
            StartActivityUtil.intentToAudioPLayingActivity();
        } else {
            StartActivityUtil.intentToBrocastAnimationActivity();
        }
    }

    /**
     * 关闭最上层的播放界面
     */
    public static void dismiss() {
        Activity top = ActivityStack.getInstance().getTopActivity();
        // instanceof is false for a null top activity, so an empty stack does nothing.
        if (top instanceof PlayBrocastActivity || top instanceof PlaySearchActivity) {
            top.finish();
        }
    }
}
