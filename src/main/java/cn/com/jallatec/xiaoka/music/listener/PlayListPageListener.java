/*
 * Callback for a loaded play-list page: page number, size, items and total.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;

import java.util.List;

public interface PlayListPageListener {
    void onPlayListPageLoaded(int pageNo, int pageSize, List<AudioBean> resultTotal, int total);
}
