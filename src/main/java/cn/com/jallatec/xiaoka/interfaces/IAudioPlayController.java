/*
 * Contract for controlling audio playback: a query for whether audio is playing, the play,
 * pausePlay, playPauseContinue, continuePlay, playPrevious and playNext commands, access to the
 * audio play service and music notification, and methods to open the playing activity or start the
 * service.
 */
package cn.com.jallatec.xiaoka.interfaces;

import cn.com.jallatec.xiaoka.music.IAudioPlayService;
import cn.com.jallatec.xiaoka.music.IMusicNotification;

public interface IAudioPlayController {

    public boolean isPlaying();

    public void play();

    public void pausePlay();

    public void playPauseContinue();

    public void continuePlay();

    public void playPrevious();

    public void playNext();

    public IAudioPlayService getAudioPlayService();

    public IMusicNotification getMusicNotification();

    public void openAudioPlayingActivity();

    public void startAudioPlayService();
}
