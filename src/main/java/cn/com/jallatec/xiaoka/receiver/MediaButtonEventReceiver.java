/*
 * Turns media button broadcasts into music controls on the user info held by AppConfig. onReceive
 * reads the key event from the intent and acts only on key presses. Each key code maps to one
 * call: toggle, next, previous, resume or pause. Every readable key event, press or release, is
 * then taken out of an ordered broadcast.
 */
package cn.com.jallatec.xiaoka.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.LogUtils;

/**
 * 处理媒体按键广播
 */
public class MediaButtonEventReceiver extends BroadcastReceiver {
    /**
     * Set to true on a press and to false on any other action. It is held across calls because the
     * platform reuses a manifest-declared receiver only within one delivery, so it only reflects
     * the last event handled by this instance.
     */
    private boolean isKeyDown = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String intentAction = intent.getAction();
            LogUtils.info("MediaButtonEventReceiver intentAction=" + intentAction);
            // Only media button intents are handled; any other action falls through and is not
            // aborted.
            if (intentAction != null && Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                LogUtils.debug("keyEvent=" + keyEvent);
                if (keyEvent != null) {
                    int keyCode = keyEvent.getKeyCode();
                    int keyAction = keyEvent.getAction();
                    long eventTime = keyEvent.getEventTime();
                    // Only ACTION_DOWN triggers an action. The matching ACTION_UP only clears
                    // isKeyDown, so one physical press acts once rather than twice.
                    if (keyAction == KeyEvent.ACTION_DOWN) {
                        isKeyDown = true;
                        switch (keyCode) {
                            // The headset hook and the play/pause key share a case, so a wired
                            // headset button toggles playback.
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                //媒体键 暂停/开始
                                AppConfig.getInstance().getUserInfo().toggleMusic();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                //下一首
                                AppConfig.getInstance().getUserInfo().nextMusic();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                //上一首
                                AppConfig.getInstance().getUserInfo().previousMusic();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                //播放
                                AppConfig.getInstance().getUserInfo().resumeMusic();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                //暂停
                                AppConfig.getInstance().getUserInfo().pauseMusic();
                                break;
                        }
                    } else {
                        isKeyDown = false;
                    }
                    // abortBroadcast is only valid for ordered broadcasts, hence the check.
                    // Aborting keeps lower-priority receivers from also reacting to the same key,
                    // for both press and release events.
                    if (isOrderedBroadcast()) {
                        abortBroadcast();
                    }
                }
            }
        } catch (Exception ignore) {
            // Any exception, such as a null user info from AppConfig, is logged and swallowed, so
            // a bad event never escapes onReceive.
            LogUtils.logError("MediaButtonEventReceiver异常", ignore);
        }
    }
}
