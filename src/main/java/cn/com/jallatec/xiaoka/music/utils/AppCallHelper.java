/*
 * Pauses all app audio and keeps the returned pause id, then hands that same id back on resume, so
 * the pause call has to come before the resume call.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.music.service.AppAudioManager;

public class AppCallHelper {

    public static void appMusicPause(boolean pause) {
        if (pause) {
            pauseId = AppAudioManager.getInstance().pauseAppAllAudio("AppCallHelper");
        } else {
            AppAudioManager.getInstance().resumeAppAllAudio(pauseId);
        }
    }

    /**
     * Shared static state: it is 0 until the first pause, and each later pause overwrites the
     * previous id.
     */
    static int pauseId;
}
