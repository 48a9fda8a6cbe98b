/*
 * Looks up the play service through PlayServiceHelper and returns it cast to AudioPlayService, or
 * null if there is no service.
 */
package cn.com.jallatec.xiaoka.music.manager;

import cn.com.jallatec.xiaoka.music.IAudioPlayService;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;

public class AudioPlayServiceManager {

    public static AudioPlayService getInstance(){
        IAudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        AudioPlayService service = null;
        // If no service is registered, or the service is another IAudioPlayService type, the
        // method returns null, so callers need a null check.
        if(audioPlayService!=null && audioPlayService instanceof AudioPlayService){
            service = (AudioPlayService) audioPlayService;
        }
        return service;
    }

}
