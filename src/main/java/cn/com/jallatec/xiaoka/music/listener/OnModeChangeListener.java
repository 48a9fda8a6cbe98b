/*
 * Callback interface that receives the new playback mode as an int code.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface OnModeChangeListener {
    void onModeChange(int mode);
}
