/*
 * Callback interface that receives the whole replacement play list of AudioBean items.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import java.util.List;

public interface OnPlayListChangeListener {
    void onPlayListChange(List<AudioBean> audioList);
}
