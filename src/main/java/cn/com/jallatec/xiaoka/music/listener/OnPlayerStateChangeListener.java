/*
 * Callback interface for player state transitions that passes the old and new int states, with the
 * current play list and index.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import java.util.List;

public interface OnPlayerStateChangeListener {

    void onStateChange(int fromState, int toState, List<AudioBean> audioList, int index);

}
