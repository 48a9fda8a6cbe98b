/*
 * Callback interface that is notified when shared data is committed, with its key and value.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface OnSharedataCommitListener {
    void onSharedataCommit(String key, Object data);
}
