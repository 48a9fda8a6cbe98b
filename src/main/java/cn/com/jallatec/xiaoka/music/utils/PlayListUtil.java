/*
 * Maintains the service's play list and loads broadcast programme data. updatePlayList merges a
 * newly loaded batch into a copy of the current list and installs the result with the current play
 * type. When the list holds more than 500 items, it first drops everything before the playing
 * item. getBroadcastProgramList fetches one category's programmes and converts them with
 * AudioBeanFormat into a map.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.domain.KaolaBroadcastProgramList_V12;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放列表工具
 */

public class PlayListUtil {

    /**
     * Needs a running service; otherwise it logs and returns. A null or empty batch only clears
     * the loading flag. Any exception inside is logged and not rethrown, so callers get no failure
     * signal.
     */
    public static void updatePlayList(List<AudioBean> audioBeans, boolean leachBrocast) {
        LogUtils.debug("PlayListUtil.updatePlayList");
        try {
            AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
            LogUtils.debug("audioPlayService=" + audioPlayService);
            if (audioPlayService == null) {
                LogUtils.error("AudioPlayService未启动");
                return;
            }
            if (audioBeans == null || audioBeans.size() == 0) {
                LogUtils.error("下一批数据为空");
                if (audioPlayService.isLoadingPlayList()) {
                    LogUtils.debug("数据加载结束");
                    audioPlayService.setLoadingPlayList(false);
                }
                return;
            }

            LogUtils.debug("下一批 mList.size() " + audioBeans.size());

            // The count for the "leach_brocast" key is updated before merging; FilterAudioIds
            // reads the same key.
            if (leachBrocast) {
                LeachBroUtil.updateTimes("leach_brocast");
            }

            List<AudioBean> playList = audioPlayService.getPlayListCopy();
            LogUtils.debug("[AudioRecommendThread] getPositionPlaying=" + audioPlayService.getPlayPosition()
                    + ", getPositionPreparePlay=" + audioPlayService.getPreparePosition() + "playList.size=" + playList.size());
            //playList超过500条时，只保留当前播放位置及之后的数据，再接上新一批数据
            if (playList.size() > 500) {
                LogUtils.debug("play list cut");
                try {
                    // If the play position is out of range, the full list is kept and the position
                    // is not changed.
                    if (audioPlayService.getPlayPosition() < playList.size() && audioPlayService.getPlayPosition() >= 0) {
                        playList = playList.subList(audioPlayService.getPlayPosition(), playList.size());
                        LogUtils.debug("截取后 playList.size() " + playList.size());
                        audioPlayService.setPlayPosition(0);
                    }
                } catch (Exception e) {
                    LogUtils.logError("playList.subList异常", e);
                }

                if (playList != null && playList.size() > 0) {
                    audioBeans.addAll(0, playList);
                    LogUtils.debug("更新后playList.size=" + audioBeans.size()
                            + "\ngetPositionPlaying=" + audioPlayService.getPlayPosition()
                            + ", getPositionPreparePlay=" + audioPlayService.getPreparePosition());
                }
                audioPlayService.replacePlayList(audioBeans, audioPlayService.getPlayType());
            } else {
                LogUtils.debug("play list normal");
                // At 500 items or fewer, the batch is appended to the end of the copy and the play
                // position is left untouched.
                playList.addAll(audioBeans);
                audioPlayService.replacePlayList(playList, audioPlayService.getPlayType());
            }
        } catch (Exception e) {
            LogUtils.logError("PlayListUtil.updatePlayList异常", e);
        }
    }

    /**
     * Returns an empty map when the request gives null, a null result or an empty result;
     * otherwise it returns the map built by convertKaolaPrograms.
     */
    public static Map<String, Object> getBroadcastProgramList(String categoryId) {
        LogUtils.debug("getBroadcastProgramList=" + categoryId);
        Map<String, Object> mapProgramList = new HashMap<>();
        List<AudioBean> audioBeans = new ArrayList<>();

        KaolaBroadcastProgramList_V12 kaolaProgramList = KaolaBroadcastRequest.getBroadcastProgramList(categoryId, null);
        List<KaolaBroadcastProgramList_V12.ResultBean> resultList = kaolaProgramList != null ? kaolaProgramList.getResult() : null;

        if (kaolaProgramList != null && kaolaProgramList.getResult() != null && kaolaProgramList.getResult().size() > 0) {
            mapProgramList = AudioBeanFormat.convertKaolaPrograms(resultList);
            LogUtils.debug("广播分类节目单列表----------：" + kaolaProgramList.getResult().size() + ", " + audioBeans.size());
        }

        return mapProgramList;
    }
}
