/*
 * Callback that carries the new play type when it changes.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;

public interface PlayTypeListener {
    void onPlayTypeChanged(PlayerConstant.PlayType playType);
}
