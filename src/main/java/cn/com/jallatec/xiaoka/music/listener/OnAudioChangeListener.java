/*
 * Callback interface that reports a change of audio, passing the AudioBean and its int position.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;

public interface OnAudioChangeListener {
    void onAudioChange(AudioBean audio, int position);
}
