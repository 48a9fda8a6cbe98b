/*
 * Callback interface that receives the new PlayerConstant.PlayType after a play type change.
 */
package cn.com.jallatec.xiaoka.music.listener;

import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;

public interface OnPlayTypeChangeListener {
    void onPlayTypeChange(PlayerConstant.PlayType playType);
}
