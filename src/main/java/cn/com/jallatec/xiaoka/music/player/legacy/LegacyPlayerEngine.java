/*
 * An SdkPlayerEngine with no context, so its play() sets the data source from the path string.
 */
package cn.com.jallatec.xiaoka.music.player.legacy;

import cn.com.jallatec.xiaoka.music.player.sdk.SdkPlayerEngine;

/**
 * API 16 以下的播放引擎：同样使用 MediaPlayer，按路径设置数据源
 */
public class LegacyPlayerEngine extends SdkPlayerEngine {

    public LegacyPlayerEngine() {
        super(null);
    }
}
