/*
 * Callback that carries the new play mode as an int.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface PlayModeListener {
    void onPlayModeChanged(int playMode);
}
