/*
 * Callback that reports a volume change as a percentage.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface VolumeListener {
    void onVolumeChanged(int percent);
}
