/*
 * Callback interface that reports through one boolean whether preparation has finished.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface OnPreparRadayListener {
    void onPrepar(boolean isprepared);
}
