/*
 * Callback that receives a play list when it is reported as updated.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import java.util.List;

public interface PlayListListener {
    void onPlayListUpdated(List<AudioBean> playlist);
}
