/*
 * Routes collect and play-history operations to the server when the network is connected and to
 * the local play-record database otherwise. Every method first drops a null bean or a blank audio
 * id. The local rows are told apart by the kind string "collect" or "play_history". Checks and
 * inserts run on the caller's thread, while server deletes run on a new thread and return at once.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

/**
 * 服务器和本地转换工具类
 */

public class ServerLocalDataUtil {

    public static boolean isCollect(String mAid) {
        LogUtils.debug("[ServerLocalDataUtil.isCollect]");
        // A blank id is reported as not collected, with no server or database lookup.
        if (StringUtil.isBlank(mAid)) {
            return false;
        }
        boolean CollectFlag = false;
        // Connectivity alone picks the source, so the answer can differ for the same id as the
        // network comes and goes.
        if (AppConfig.getInstance().getNetworkInfo().isConnected()) {
            // 已登录
            CollectFlag = ServerReqMusic.checkIsCollect(mAid);
        } else {
            // Offline, only the local "collect" rows are searched; the null argument leaves the
            // album unset.
            CollectFlag = PlayRecordDbUtil.isCollectedOrPlayed(mAid, null, "collect");
        }
        return CollectFlag;
    }

    /**
     * Online, the upload runs on the caller's thread. Offline, the bean is normalized before it is
     * stored locally with its own from value.
     */
    public static void insertCollect(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.insertCollect]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (AppConfig.getInstance().getNetworkInfo().isConnected()) {
            ServerReqMusic.uploadCollect(audioBean);
        } else {
            AudioBeanFormat.normalizeBean(audioBean);
            PlayRecordDbUtil.insertPlayHistoryOrCollect(audioBean, "collect", audioBean.from);
        }
    }

    public static void deleteCollect(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.deleteCollect]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (AppConfig.getInstance().getNetworkInfo().isConnected()) {
            // The server delete is fired on a new thread, so the caller gets no result or error
            // from it.
            new Thread() {
                public void run() {
                    super.run();
                    ServerReqMusic.deleteCollectItem(audioBean.aid);
                }
            }.start();
        } else {
            // The offline delete matches on both audio id and album id, while the server delete
            // uses only the audio id.
            PlayRecordDbUtil.deleteHistoryOrCollect(audioBean.aid, audioBean.albumId, "collect");
        }
    }

    /**
     * Follows the same online and offline split as insertCollect, but stores under "play_history"
     * without normalizing the bean first.
     */
    public static void insertPlayHistory(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.insertPlayHistory]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (AppConfig.getInstance().getNetworkInfo().isConnected()) {
            ServerReqMusic.uploadPlayHistory(audioBean);
        } else {
            PlayRecordDbUtil.insertPlayHistoryOrCollect(audioBean, "play_history", audioBean.from);
        }
    }

    /**
     * Mirrors deleteCollect for "play_history": online the delete runs on a new thread, offline it
     * runs on the local rows.
     */
    public static void deletePlayHistory(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.deletePlayHistory]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (AppConfig.getInstance().getNetworkInfo().isConnected()) {
            new Thread() {
                public void run() {
                    super.run();
                    ServerReqMusic.deletePlayHistoryItem(audioBean.aid);
                }
            }.start();
        } else {
            // Deletes the local history row for this audio id and album id.
            PlayRecordDbUtil.deleteHistoryOrCollect(audioBean.aid, audioBean.albumId, "play_history");
        }
    }

}
