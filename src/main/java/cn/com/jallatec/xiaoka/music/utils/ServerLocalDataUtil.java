package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.interfaces.JallatecManager;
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
        // Blank ids return false without querying either store.
        if (StringUtil.isBlank(mAid)) {
            return false;
        }
        boolean CollectFlag = false;
        // Logged-in users are checked against the server, others against the local collect table.
        if (JallatecManager.getInstance().getLoginInfo().isLogin()) {
            // 已登录
            CollectFlag = ServerReqMusic.checkIsCollect(mAid);
        } else {
            CollectFlag = PlayRecordDbUtil.isHaveHistory(mAid, null, "collect");
        }
        return CollectFlag;
    }

    public static void insertCollect(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.insertCollect]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (JallatecManager.getInstance().getLoginInfo().isLogin()) {
            // Runs on the caller's thread. Only the server deletes below start their own thread.
            ServerReqMusic.uploadCollectHistory(audioBean);
        } else {
            // Logged-out collects are formatted before the local insert. Play history is inserted
            // as it is.
            AudioBeanFormat.format(audioBean);
            PlayRecordDbUtil.insertPlayHistoryOrCollect(audioBean, "collect");
        }
    }

    public static void deleteCollect(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.deleteCollect]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (JallatecManager.getInstance().getLoginInfo().isLogin()) {
            // The server delete runs on a new thread, so this returns before it completes and
            // reports no result.
            new Thread() {
                public void run() {
                    super.run();
                    ServerReqMusic.DelUsercollect(audioBean.aid);
                }
            }.start();
        } else {
            // The local delete matches on both aid and albumId.
            PlayRecordDbUtil.deletePlayHistoryOrCollect(audioBean.aid, audioBean.albumId, "collect");
        }
    }

    public static void insertPlayHistory(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.insertPlayHistory]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (JallatecManager.getInstance().getLoginInfo().isLogin()) {
            ServerReqMusic.uploadPlayHistory(audioBean);
        } else {
            // Local play history and collects share one helper and are told apart by the table
            // name.
            PlayRecordDbUtil.insertPlayHistoryOrCollect(audioBean, "play_history");
        }
    }

    public static void deletePlayHistory(final AudioBean audioBean) {
        LogUtils.debug("[ServerLocalDataUtil.deletePlayHistory]");
        if (audioBean == null || StringUtil.isBlank(audioBean.aid)) {
            return;
        }
        if (JallatecManager.getInstance().getLoginInfo().isLogin()) {
            new Thread() {
                public void run() {
                    super.run();
                    ServerReqMusic.DelUserhistory(audioBean.aid);
                }
            }.start();
        } else {
            PlayRecordDbUtil.deletePlayHistoryOrCollect(audioBean.aid, audioBean.albumId, "play_history");
        }
    }

}
