/*
 * Callback for a change of the current play item, with its index.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;

public interface PlayItemListener {
    void onPlayItemChanged(AudioBean playItem, int index);
}
