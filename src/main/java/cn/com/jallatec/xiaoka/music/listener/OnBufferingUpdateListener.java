/*
 * Callback interface that receives buffering updates as one int percent value.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface OnBufferingUpdateListener {
    void onBufferingUpdate(int percent);
}
