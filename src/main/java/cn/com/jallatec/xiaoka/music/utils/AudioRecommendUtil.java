package cn.com.jallatec.xiaoka.music.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.com.jallatec.xiaoka.domain.KaolaBrocast;
import cn.com.jallatec.xiaoka.domain.KuwoCategory;
import cn.com.jallatec.xiaoka.domain.KuwoCategroyPlayList;
import cn.com.jallatec.xiaoka.domain.KuwoPlayListDetail;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AlbumInfo;
import cn.com.jallatec.xiaoka.music.domain.AlbumIssue;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.music.listener.OnProgressUpdateListener;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 推荐工具类
 */
public class AudioRecommendUtil {

    public static final int RECOMMEND_BY_TIME = 1;
    public static final int RECOMMEND_BY_LIST_SIZE = 2;
    /**
     * The four shares sum to 1.0 of the target duration: 0.7 split across interests, 0.1 Kaola
     * top, 0.1 Kaola recommend and 0.1 random Kuwo music.
     */
    public static double INTEREST_PERCENT = 0.7;
    public static double KAOLA_TOP_PERCENT = 0.1;
    public static double KAOLA_RECOMMEND_PERCENT = 0.1;
    public static double KUWO_RANDOM_PERCENT = 0.1;
    public static int PRE_LOADING_INDEX = -1;
    public static int PRE_LOADING_SIZE = -1;
    public static final int CATEGROY_RECOMMEND_DEFAULT_LIST_SIZE = 20;


    /**
     * 首页获取音频列表推荐
     *
     * @return 返回获取的音频的父对象列表
     */
    public static List<AudioBean> getAudioRecommend() {
        List<UserInterestScore> userSoces = UserInterestScoresUtil.getUserInterestScore();
        LogUtils.debug("userSoces=" + userSoces);
        Map<String, Integer> filterIntegerMap = RecommendFilterUtil.getFilterAudioIds();
        // The home page passes PlayerConstant.TIME as the target duration and no progress handler.
        return genAudioRecommend(PlayerConstant.TIME, userSoces, filterIntegerMap, null);
    }

    /**
     * 根据用户兴趣生成推荐列表
     *
     * @param userScores           带积分信息的兴趣数据
     * @param handlerUpdateProgress 更新进度
     * @return 返回结果音频列表
     */
    public static synchronized List<AudioBean> genAudioRecommend(long time, List<UserInterestScore> userScores, Map<String, Integer> filterIntegerMap, final Handler handlerUpdateProgress) {
        // Synchronized so that only one build runs at a time, since the steps below change the
        // UserInterestScore objects passed in. With a null or empty score list nothing is fetched
        // and an empty list is returned. An exception ends the build and returns whatever had been
        // added up to that point.
        LogUtils.debug("[AudioRecommendUtil.genAudioRecommend] time=" + time);
        List<AudioBean> recommendAudioList = new ArrayList<>();
        if (null != userScores && userScores.size() > 0) {
            try {
                // Ticks from this timer are forwarded as progress messages to
                // handlerUpdateProgress.
                ProgressUpdate progressUpdate = new ProgressUpdate(8000L, 50L, new OnProgressUpdateListener() {

                    @Override
                    public void onProgressUpdate(int progress) {
                        updateProgess(handlerUpdateProgress, progress);
                    }
                });
                //开始进度计时器
                progressUpdate.start();

                // This must run before the fetch steps. It clears each list, sets each interest's
                // time budget, may swap cateId, and appends the random-music entry that the Kuwo
                // step then fills.
                getmyScore(time, userScores);

                LogUtils.debug("filterIntegerMap.size=" + filterIntegerMap.size() + ": " + filterIntegerMap);

                getKuwoCategroyList(userScores, filterIntegerMap);

                getKaolaCategroyList(userScores, filterIntegerMap);

                LogUtils.debug("处理完兴趣分类userScores=" + userScores);

                List<AudioBean> userInterestScoreList = new ArrayList<>();
                List<AudioBean> randomMusicList = new ArrayList<>();

                // Random-music tracks are kept apart so they end up after the interest, Kaola top
                // and Kaola recommend tracks in the result.
                for (UserInterestScore userInterestScore : userScores) {
                    if (userInterestScore.isRandomMusic) {
                        randomMusicList.addAll(userInterestScore.list);
                    } else {
                        userInterestScoreList.addAll(userInterestScore.list);
                    }
                }
                recommendAudioList.addAll(userInterestScoreList);

                List<AudioBean> kaolaTopList = getKaolaTopList(time, filterIntegerMap);
                LogUtils.debug("kaolaTopList.size=" + kaolaTopList.size());
                recommendAudioList.addAll(kaolaTopList);

                List<AudioBean> kaolaRecommendList = getKaolaRecommendList(time, filterIntegerMap);
                LogUtils.info("kaolaRecommendList.size=" + kaolaRecommendList.size());
                recommendAudioList.addAll(kaolaRecommendList);

                LogUtils.info("randomMusicList.size=" + randomMusicList.size());

                recommendAudioList.addAll(randomMusicList);

                //结束计时器
                progressUpdate.end();

                LogUtils.info("recommendAudioList---" + recommendAudioList.size());
            } catch (Exception e) {
                LogUtils.logError("AudioRecommendUtil.genAudioRecommend异常", e);
            }
        }
        LogUtils.debug("recommendAudioList.size=" + recommendAudioList.size());

        return recommendAudioList;
    }

    /**
     * 更新进度
     *
     * @param handlerUpdateProgress
     * @param progress
     */
    private static void updateProgess(Handler handlerUpdateProgress, int progress) {
        if (handlerUpdateProgress != null) {
            // The handler receives the scale in arg1 and the current progress in arg2. With a null
            // handler no message is sent.
            Message message = handlerUpdateProgress.obtainMessage();
            message.arg1 = 100;//100%
            message.arg2 = progress;
            handlerUpdateProgress.sendMessage(message);
        }
    }

    /**
     * 首页请求考拉的兴趣分类的推荐数据
     *
     * @param userInterestScores
     * @param filterIntegerMap
     */
    public static void getKaolaCategroyList(List<UserInterestScore> userInterestScores, Map<String, Integer> filterIntegerMap) {
        LogUtils.debug("[AudioRecommendUtil.getKaolaCategroyList]");
        try {
            for (int i = 0; i < userInterestScores.size(); i++) {
                UserInterestScore userInterestScore = userInterestScores.get(i);
                //0 表示考拉FM
                if ("0".equals(userInterestScore.categroyFrom)) {
                    Long userScoresTime = userInterestScore.time;
                    String cid = userInterestScore.cateId;
                    int totalTime = 0;
                    //===================================================================
                    KaolaBrocast categoryContent = KaolaReq.getCategoryContent(cid, "1", "50");
                    if (categoryContent != null && categoryContent.getResult() != null && categoryContent.getResult().getList() != null && categoryContent.getResult().getList().size() > 0) {
                        List<KaolaBrocast.ResultBean.ListBean> list = categoryContent.getResult().getList();
                        LogUtils.debug("list.size---" + list.size());
                        Random random = new Random();
                        //随机取一个专辑，并获取该专辑的节目列表
                        while (list.size() > 0) {
                            // Albums are drawn at random without replacement, since each drawn one
                            // is removed. The loop therefore ends after at most the 50 albums of
                            // the first page.
                            int albumIndex = random.nextInt(list.size());
                            String cids = list.get(albumIndex).getCid();
                            LogUtils.debug("专辑id=" + cids + ", albumIndex=" + albumIndex);
                            AlbumIssue albumIssue = getAlbumPageNext(cids, "1", "50");
                            list.remove(albumIndex);
                            if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() > 0) {
                                List<AudioBean> Aulist = albumIssue.getResult().getList();
                                for (int index = 0; index < Aulist.size(); index++) {
                                    LogUtils.debug("index=" + (index) + ",recommendByType=" + userInterestScore.recommendByType + ", cateTime=" + userInterestScore.time
                                            + ", totalTime=" + totalTime + ", listSize=" + userInterestScore.listSize + ", size=" + userInterestScore.list.size());
                                    AudioBean bean = Aulist.get(index);
                                    //排除已经收听过的音乐
                                    if (null == filterIntegerMap || !filterIntegerMap.containsKey(bean.aid)) {
                                        totalTime += bean.duration;
                                        LogUtils.debug("cid1=" + cid + ", cid2=" + bean.categoryId);
                                        //这里使用用户的兴趣分类id
                                        bean.categoryId = cid;
                                        AudioBeanFormat.format(bean);
                                        userInterestScore.list.add(bean);
                                        //按列表大小取音乐
                                        if (2 == userInterestScore.recommendByType) {
                                            if (userInterestScore.list.size() >= userInterestScore.listSize) {
                                                break;
                                            }
                                        } else {
                                            //按时长取音乐时，每个专辑只取一条
                                            break;
                                        }
                                    } else {
                                        LogUtils.debug("需要过滤aid=" + bean.aid + ", index=" + (index + 1));
                                    }
                                }
                                // In time mode, the album loop stops once the summed durations of
                                // added tracks reach the interest's time budget. In list-size mode
                                // it stops once the list reaches the requested size.
                                if (1 == userInterestScore.recommendByType) {
                                    if (totalTime >= userScoresTime) {
                                        break;
                                    }
                                } else if (2 == userInterestScore.recommendByType) {
                                    if (userInterestScore.list.size() >= userInterestScore.listSize) {
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("AudioRecommendUtil.getKaolaCategroyList异常", e);
        }
    }

    /**
     * 获取考拉Top文档配比的音频列表
     *
     * @param duration         总音频时长
     * @param hasArrivedAudios 已经收听过的音频
     * @return
     */
    public static List<AudioBean> getKaolaTopList(long duration, Map<String, Integer> hasArrivedAudios) {
        LogUtils.debug("[AudioRecommendUtil.getKaolaTopList]");
        List<AudioBean> rtnList = new ArrayList<>();
        try {
            List<AudioBean> topList = KaolaReq.getTopList("1", "50");
            if (topList != null && topList.size() > 0) {
                LogUtils.debug("topList.size=" + topList.size());
                // The budget is 10% of duration truncated to int, e.g. 360000 for 3600000. Only
                // the first unheard track of each randomly drawn album is taken. Drawing stops
                // once the summed durations reach the budget or the albums run out.
                int targetTime = (int) (duration * KAOLA_TOP_PERCENT);
                int totalTime = 0;
                Random random = new Random();
                //随机取一个专辑，并获取该专辑的节目列表
                while (topList.size() > 0) {
                    int albumIndex = random.nextInt(topList.size());
                    LogUtils.debug("专辑id=" + topList.get(albumIndex).aid + ", albumIndex=" + albumIndex);
                    AlbumIssue albumPageNext = getAlbumPageNext(topList.get(albumIndex).aid, "1", "50");
                    topList.remove(albumIndex);
                    if (albumPageNext != null && albumPageNext.getResult() != null && albumPageNext.getResult().getList() != null && albumPageNext.getResult().getList().size() != 0) {
                        List<AudioBean> Aulist = albumPageNext.getResult().getList();
                        LogUtils.debug("Aulist.size=" + Aulist.size());
                        for (int index = 0; index < Aulist.size(); index++) {
                            AudioBean bean = Aulist.get(index);
                            //音乐没有收听过
                            if (null == hasArrivedAudios || !hasArrivedAudios.containsKey(bean.aid)) {
                                totalTime += bean.duration;
                                AudioBeanFormat.format(bean);
                                rtnList.add(bean);
                                break;
                            } else {
                                LogUtils.debug("需要过滤aid=" + bean.aid + ", index=" + (index));
                            }
                        }
                        if (totalTime >= targetTime) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("AudioRecommendUtil.getKaolaTopList异常", e);
        }
        return rtnList;
    }

    /**
     * 获取考拉首页推荐部分的音频列表
     *
     * @param duration         总时长
     * @param hasArrivedAudios 收听过的过滤
     * @return
     */
    public static List<AudioBean> getKaolaRecommendList(long duration, Map<String, Integer> hasArrivedAudios) {
        LogUtils.debug("[AudioRecommendUtil.getKaolaRecommendList]");
        List<AudioBean> rtnList = new ArrayList<>();
        try {
            List<AudioBean> topList = KaolaReq.getRecommendList("1", "50");
            if (topList != null && topList.size() > 0) {
                LogUtils.debug("topList.size=" + topList.size());
                // Same scheme as getKaolaTopList, but drawing from the Kaola recommend list with
                // its own 10% budget.
                int targetTime = (int) (duration * KAOLA_RECOMMEND_PERCENT);
                int totalTime = 0;
                Random random = new Random();
                //随机取一个专辑，并获取该专辑的节目列表
                while (topList.size() > 0) {
                    int albumIndex = random.nextInt(topList.size());
                    AlbumIssue albumPageNext = getAlbumPageNext(topList.get(albumIndex).aid, "1", "50");
                    topList.remove(albumIndex);
                    if (albumPageNext != null && albumPageNext.getResult() != null && albumPageNext.getResult().getList() != null && albumPageNext.getResult().getList().size() != 0) {
                        List<AudioBean> Aulist = albumPageNext.getResult().getList();
                        LogUtils.debug("Aulist.size=" + Aulist.size());
                        for (int index = 0; index < Aulist.size(); index++) {
                            AudioBean bean = Aulist.get(index);
                            //音乐没有收听过
                            if (null == hasArrivedAudios || !hasArrivedAudios.containsKey(bean.aid)) {
                                totalTime += bean.duration;
                                AudioBeanFormat.format(bean);
                                rtnList.add(bean);
                                break;
                            } else {
                                LogUtils.debug("需要过滤aid=" + bean.aid + ", index=" + (index));
                            }
                        }
                        if (totalTime >= targetTime) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("AudioRecommendUtil.getKaolaRecommendList异常", e);
        }
        return rtnList;
    }

    /**
     * 获取酷我歌单的推荐
     *
     * @param userInterestScores
     * @param filterIntegerMap
     */
    public static void getKuwoCategroyList(List<UserInterestScore> userInterestScores, Map<String, Integer> filterIntegerMap) {
        LogUtils.debug("[AudioRecommendUtil.getKuwoCategroyList]");
        try {
            for (int i = 0; i < userInterestScores.size(); i++) {
                UserInterestScore userInterestScore = userInterestScores.get(i);
                //如果是酷我
                if ("1".equals(userInterestScore.categroyFrom)) {
                    int totalTime = 0;
                    long userScoresTime = userInterestScore.time;
                    String cid = userInterestScore.cateId;
                    LogUtils.debug("cid=" + cid + ":" + userInterestScore.categroyName);
                    //===================获取该用户兴趣分类下，所有音乐派生的歌单===========================================
                    KuwoCategroyPlayList kuwoCategroyPlayList = KuwoReq.getPlayListCategroy(cid, 0, 1);
                    if (kuwoCategroyPlayList != null && kuwoCategroyPlayList.getData() != null && kuwoCategroyPlayList.getData().getTotal() > 0) {
                        int total = kuwoCategroyPlayList.getData().getTotal();
                        //单页为50
                        int totalPage = (total + 49) / 50;
                        Random random = new Random();
                        int page = random.nextInt(totalPage);
                        LogUtils.debug("1、兴趣分类categroyId=" + cid + "，总歌单数total=" + total + ", totalPage=" + totalPage + ", page=" + page);
                        //===================将所有的歌单列表存储==============================
                        kuwoCategroyPlayList = KuwoReq.getPlayListCategroy(cid, page, 50);
                        if (kuwoCategroyPlayList != null && kuwoCategroyPlayList.getData() != null && kuwoCategroyPlayList.getData().getList() != null && kuwoCategroyPlayList.getData().getList().size() > 0) {
                            total = kuwoCategroyPlayList.getData().getList().size();
                            //从可选的歌单数中，随机取一个歌单
                            int playListIdIndex = random.nextInt(total);
                            String playListId = kuwoCategroyPlayList.getData().getList().get(playListIdIndex).getCatId();
                            LogUtils.debug("本次获取歌单数total=" + total + ", playListIdIndex=" + playListIdIndex
                                    + ", playListId=" + playListId);
                            //====================获取该歌单下的音乐列表============================================
                            KuwoPlayListDetail kuwoPlayListDetail = KuwoReq.getPlayListDetail(playListId, 1, 1);
                            if (kuwoPlayListDetail != null && kuwoPlayListDetail.getData() != null && kuwoPlayListDetail.getData().getTotal() > 0) {
                                total = kuwoPlayListDetail.getData().getTotal();
                                //单页为100
                                totalPage = (total + 99) / 100;
                                page = random.nextInt(totalPage);
                                LogUtils.debug("2、本歌单歌曲数total=" + total + ", totalPage=" + totalPage + ", page=" + page);
                                kuwoPlayListDetail = KuwoReq.getPlayListDetail(playListId, page, 100);
                                if (kuwoPlayListDetail != null && kuwoPlayListDetail.getData() != null && kuwoPlayListDetail.getData().getMusicList() != null && kuwoPlayListDetail.getData().getMusicList().size() > 0) {
                                    List<KuwoPlayListDetail.DataBean.MusicListBean> musicList = kuwoPlayListDetail.getData().getMusicList();
                                    LogUtils.debug("total=" + musicList.size() + ",recommendByType=" + userInterestScore.recommendByType + ", cateTime=" + userInterestScore.time
                                            + ", totalTime=" + totalTime + ", listSize=" + userInterestScore.listSize + ", size=" + userInterestScore.list.size());
                                    //随机取 数据列表中music
                                    while (musicList.size() > 0) {
                                        int index = random.nextInt(musicList.size());
                                        KuwoPlayListDetail.DataBean.MusicListBean bean = musicList.get(index);
                                        //检查该音乐是否Listen过
                                        if (null == filterIntegerMap || !filterIntegerMap.containsKey(bean.getId())) {
                                            AudioBean audioBean = AudioBeanFormat.wrapKuwoPlayListItem(bean, cid, playListId, false);
                                            totalTime += audioBean.duration;
                                            AudioBeanFormat.format(audioBean);
                                            LogUtils.debug("cid1=" + cid + ", cid2=" + audioBean.categoryId);
                                            audioBean.categoryId = cid;
                                            userInterestScore.list.add(audioBean);
                                        }else{
                                            LogUtils.debug("需要过滤aid=" + bean.getId() + ", index=" + (index));
                                        }
                                        // The drawn track is removed whether it was kept or
                                        // filtered, so the loop always ends once the page is used
                                        // up.
                                        musicList.remove(index);
                                        if (2 == userInterestScore.recommendByType) {
                                            if (userInterestScore.list.size() >= userInterestScore.listSize) {
                                                break;
                                            }
                                        } else {
                                            // In time mode the loop stops once summed durations
                                            // reach the interest's budget set by getmyScore.
                                            if (totalTime >= userScoresTime) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("AudioRecommendUtil.getKuwoCategroyList异常", e);
        }
    }

    /**
     * 根据用户兴趣分类的对应的积分，计算对应的时长
     *
     * @param duration    目标时长
     * @param userScores  兴趣积分
     */
    private static void getmyScore(long duration, List<UserInterestScore> userScores) {
        try {

            //取兴趣总评分
            int totalScores = 0;

            //兴趣分类id修复
            Random random = new Random();
            int i = 0;
            // Entries flagged isRandomMusic are left over from an earlier run. They are dropped so
            // the list holds only real interests before a fresh random entry is appended at the
            // end. The index is not advanced after a removal, so the element that shifts into slot
            // i is still visited.
            while (i < userScores.size()) {

                UserInterestScore userScore = userScores.get(i);
                // Lists are cleared here because the fetch steps only append to them. Without
                // this, a second run over the same objects would keep the previous tracks.
                userScore.list.clear();
                if(userScore.isRandomMusic){
                    //从总的数据中剔除
                    userScores.remove(i);
                    continue;
                }
                int score = userScore.score;
                //取兴趣总评分
                totalScores += score;

                userScore.cateId = getRandomCategroyId(userScore.cateId, random);
                i++;
            }

            if (totalScores > 0) {
                BigDecimal totalScoreDecimal = new BigDecimal(totalScores);
                BigDecimal interestTimeDecimal = new BigDecimal(duration * INTEREST_PERCENT);
                //计算分类配比时长
                for (int j = 0; j < userScores.size(); j++) {
                    UserInterestScore userScore = userScores.get(j);
                    BigDecimal interestScore = new BigDecimal(userScore.score);
                    // Each interest gets a share of 70% of the target duration in proportion to
                    // its score. The result is rounded half-up to one decimal and then truncated
                    // by longValue. Example: duration 3600000 gives 2520000; scores 30 and 10
                    // (total 40) give 1890000 and 630000.
                    userScore.time = (interestScore.multiply(interestTimeDecimal).divide(totalScoreDecimal, 1, BigDecimal.ROUND_HALF_UP)).longValue();
                    LogUtils.debug("totalScores=" + totalScores + ", thisScore=" + userScore.score + ", time=" + userScore.time);
                }
            }

            //随机音乐处理（独立于兴趣分类列表外）
            UserInterestScore randomMusicScore = new UserInterestScore();
            randomMusicScore.isRandomMusic = true;
            randomMusicScore.categroyFrom = "1";
            randomMusicScore.score = 0;
            // The random-music entry gets 10% of the duration, e.g. 360000 for 3600000. Its score
            // of 0 means it takes nothing from the interest shares computed above.
            randomMusicScore.time = (long) (duration * KUWO_RANDOM_PERCENT);

            KuwoCategory kuwoCategory = KuwoReq.getMusicCategroy();
            if(kuwoCategory != null && kuwoCategory.getData()!=null && kuwoCategory.getData().getList()!=null && kuwoCategory.getData().getList().size()>0){
                int index = random.nextInt(kuwoCategory.getData().getList().size());
                KuwoCategory.DataBean.ListBean listBean = kuwoCategory.getData().getList().get(index);
                if(listBean != null ){
                    List<KuwoCategory.DataBean.ListBean.ChildrenBean> cateIds = listBean.getChildren();
                    if(cateIds!=null && cateIds.size()>0){
                        index = random.nextInt(cateIds.size());
                        KuwoCategory.DataBean.ListBean.ChildrenBean categoryBean = cateIds.get(index);
                        if(categoryBean != null){
                            randomMusicScore.cateId = String.valueOf(categoryBean.getCatId());
                            randomMusicScore.categroyName = categoryBean.getName();
                            // The entry is appended only when a Kuwo category with a child was
                            // found, and always at the end, so earlier indexes keep the real
                            // interests. Because its categroyFrom is "1", getKuwoCategroyList
                            // fills it along with the Kuwo interests.
                            userScores.add(randomMusicScore);
                        }

                    }
                }
            }

        } catch (Exception e) {
            LogUtils.logError("AudioRecommendUtil.getmyScore异常", e);
        }
        LogUtils.debug("分数排序前userScores=" + userScores);
    }

    /**
     * 获取积分总数
     * @param userScores
     * @return
     */
    private static int getTotalScore(List<UserInterestScore> userScores) {
        int totalScores = 0;
        if(null != userScores && userScores.size()>0){
            for (UserInterestScore userScore : userScores) {
                if(null != userScore){
                    totalScores+=userScore.score;
                }
            }
        }
        return totalScores;
    }

    /**
     * 计算兴趣分数占比
     * @param userScores
     */
    public static void computeScorePercent(List<UserInterestScore> userScores) {
        int totalScores = getTotalScore(userScores);
        LogUtils.debug("totalScores=" + totalScores);
        if(totalScores>0){
            for (UserInterestScore userScore : userScores) {
                if(null != userScore){
                    // This is the share of the total score; for example, 30 out of 40 gives 0.75.
                    // Null entries are skipped, and when the total is 0 or less no share is
                    // written.
                    userScore.scoreInToalPercent = userScore.score * 1.0 / totalScores;
                }
            }
        }
    }
    /**
     * 兴趣分类id修复，部分分类随机替换为相关分类
     *
     * @param cateId
     * @param random
     * @return
     */
    private static String getRandomCategroyId(String cateId, Random random) {
        String categroyId;
        if (StringUtil.isNotBlank(cateId)) {
            // Each of the four listed ids is kept or replaced by its paired id with equal odds.
            // Any other id, and a blank one, is returned unchanged.
            if ("170".equals(cateId)) {
                if (random.nextInt(2) == 0) {
                    categroyId = cateId;
                } else {
                    categroyId = "166";
                }
            } else if ("88079".equals(cateId)) {
                if (random.nextInt(2) == 0) {
                    categroyId = cateId;
                } else {
                    categroyId = "171";
                }
            } else if ("88085".equals(cateId)) {
                if (random.nextInt(2) == 0) {
                    categroyId = cateId;
                } else {
                    categroyId = "174";
                }
            } else if ("88091".equals(cateId)) {
                if (random.nextInt(2) == 0) {
                    categroyId = cateId;
                } else {
                    categroyId = "88090";
                }
            } else {
                categroyId = cateId;
            }
            if (!cateId.equals(categroyId)) {
                LogUtils.debug("重置categoryIdOld=" + cateId + ", categoryIdNew=" + categroyId);
            }
        } else {
            categroyId = cateId;
        }
        return categroyId;
    }

    /***
     * 获取下一页的专辑列表
     * @param currentAlbumId，当前专辑id
     * @param size,分页大小
     */
    private static AlbumIssue getAlbumPageNext(String currentAlbumId, String page, String size) {
        LogUtils.debug("AlbumActivity.getAlbumPageNext  currentAlbumId=" + currentAlbumId + ", nextPage=" + page + ", size=" + size);
        String response = KaolaReq.getAudioList(currentAlbumId, page, size, null);
        // The raw response is parsed as AlbumIssue. Callers treat a null result or an empty list
        // as an album with nothing to add.
        return GsonUtil.fromJson(response, AlbumIssue.class);
    }

    /**
     * 获取专辑列表最多4个
     *
     * @return
     */
    public static List<AlbumInfo> getAlbumRecommend() {
        int totalAlbum = 4;
        List<AlbumInfo> albumInfoList = new ArrayList<>(totalAlbum);
        List<UserInterestScore> userScores = UserInterestScoresUtil.getUserInterestScore();
        LogUtils.debug("userScores1=" + userScores);
        if(userScores != null && userScores.size() != 0) {
            //计算各兴趣分数占总分数的百分比
            computeScorePercent(userScores);
            LogUtils.debug("userScores2=" + userScores);
            UserInterestScore topScore = userScores.get(0);
            LogUtils.debug("userScore1=" + topScore);
            if(!isUISOk(topScore)){
                LogUtils.error("userScore1不合法");
            } else {

                //按四分位原则，如果第一个化超过75%，且后面有两个或以上
                if(topScore.scoreInToalPercent > 0.75){
                    if(userScores.size()>=2 && isUISOk(userScores.get(1))){
                        //取前2个
                        userScores = userScores.subList(0, 2);
                        //前一个取3个专辑
                        userScores.get(0).needAlbums = 3;
                        //后一个取1个专辑
                        userScores.get(1).needAlbums = 1;
                    }else{
                        userScores.get(0).needAlbums = totalAlbum;
                    }
                }else if(topScore.scoreInToalPercent > 0.5){
                    if(userScores.size()>=3
                            &&isUISOk(userScores.get(1))
                            && isUISOk(userScores.get(2))){
                        //取前3个
                        userScores = userScores.subList(0, 3);
                        //第一个2个专辑
                        userScores.get(0).needAlbums = 2;
                        //第二个1个专辑
                        userScores.get(1).needAlbums = 1;
                        userScores.get(2).needAlbums = 1;
                    }else if(userScores.size()==2 && isUISOk(userScores.get(1))){
                        //前一个取3个专辑
                        userScores.get(0).needAlbums = 3;
                        //后一个取1个专辑
                        userScores.get(1).needAlbums = 1;
                    }else{
                        userScores.get(0).needAlbums = totalAlbum;
                    }
                }else{
                    if(userScores.size()>=4 && isUISOk(userScores.get(1))
                            && isUISOk(userScores.get(2))
                            && isUISOk(userScores.get(3))){
                        //取前4个
                        userScores = userScores.subList(0, 4);
                        //每个取1个专辑
                        for(int index=0;index<4;index++){
                            userScores.get(index).needAlbums = 1;
                        }
                    }else if(userScores.size()==3
                            && isUISOk(userScores.get(1))
                            && isUISOk(userScores.get(2))){
                        userScores.get(0).needAlbums = 2;
                        userScores.get(1).needAlbums = 1;
                        userScores.get(2).needAlbums = 1;
                    }else if(userScores.size()==2 && isUISOk(userScores.get(1))){
                        //2 2
                        userScores.get(0).needAlbums = 2;
                        userScores.get(1).needAlbums = 2;
                    }else{
                        userScores.get(0).needAlbums = totalAlbum;
                    }
                }
                LogUtils.debug("userScores3=" + userScores);

                // This re-applies the single-interest and above-0.75 cases on the possibly trimmed
                // list; the results match those set above.
                if(userScores.size()==1){//如果只有1个分类，则给该分类分配4
                    topScore.needAlbums = totalAlbum;
                }else if(topScore.scoreInToalPercent > 0.75){
                    if(isUISOk(userScores.get(1))){
                        //大于0.75，前一个取3个专辑
                        topScore.needAlbums = 3;
                        //后一个取1个专辑
                        userScores.get(1).needAlbums = 1;
                    }else{
                        topScore.needAlbums = totalAlbum;
                    }
                }else if(topScore.scoreInToalPercent > 0.5){
                }
                //过滤的音乐
                Map<String, Integer> filterIntegerMap = RecommendFilterUtil.getFilterAudioIds();
                LogUtils.debug("filterIntegerMap=" + filterIntegerMap);
                //获取专辑列表
                for (UserInterestScore userInterestScore:userScores) {
                    LogUtils.debug("userInterestScore=" + userInterestScore);
                    if(isUISOk(userInterestScore) && userInterestScore.needAlbums>0){
                        if("0".equals(userInterestScore.categroyFrom)){
                            String cid = userInterestScore.cateId;
                            //===================================================================
                            LogUtils.debug("cid=" + cid+":"+userInterestScore.categroyName+ ", needAlbums=" + userInterestScore.needAlbums);
                            KaolaBrocast categoryContent = KaolaReq.getCategoryContent(cid, "1", "50");
                            if (categoryContent != null && categoryContent.getResult() != null && categoryContent.getResult().getList() != null
                                    && categoryContent.getResult().getList().size() > 0){
                                List<KaolaBrocast.ResultBean.ListBean> albumList = categoryContent.getResult().getList();
                                LogUtils.debug("albumList.size=" + albumList.size() );
                                int total = albumList.size();
                                Random random = new Random();
                                //随机取一个专辑，并获取该专辑的节目列表
                                for(int albumNums=0;albumNums<userInterestScore.needAlbums && total > 0;albumNums++){
                                    int albumIndex = random.nextInt(total);
                                    KaolaBrocast.ResultBean.ListBean albumBean = albumList.get(albumIndex);
                                    String albumid = albumBean.getCid();
                                    LogUtils.debug("专辑id=" + albumid + ", albumIndex=" +albumIndex);
                                    //将albumList 转换为 AlbumInfo
                                    AlbumInfo albumInfo = new AlbumInfo();
                                    albumInfo.categroyId = cid;
                                    albumInfo.categroyName = userInterestScore.categroyName;
                                    albumInfo.albumId = albumid;
                                    albumInfo.albumName = albumBean.getName();
                                    albumInfo.albumCover = albumBean.getImg();
                                    albumInfo.from = "0";
                                    if(StringUtil.isBlank(albumInfo.albumName)){
                                        albumInfo.albumName = "未知";
                                    }
                                    // Kaola album pages start at 1.
                                    albumInfo.nextPage = 1;
                                    albumInfo = getKaolaAlbumInfo(albumInfo, filterIntegerMap);
                                    if(albumInfo != null && albumInfo.list != null && albumInfo.list.size()>0) {
                                        albumInfoList.add(albumInfo);
                                    }
                                    //删除该专辑
                                    albumList.remove(albumIndex);
                                    total = albumList.size();
                                }
                            }
                        } else if("1".equals(userInterestScore.categroyFrom)) {
                            //取对应的兴趣分类
                            String cid = userInterestScore.cateId;
                            //需要查找的专辑数
                            int needAlbum = userInterestScore.needAlbums;
                            LogUtils.debug("cid=" + cid + ":" + userInterestScore.categroyName + ", needAlbum=" + needAlbum);
                            //===================获取该用户兴趣分类下，所有音乐派生的歌单===========================================
                            KuwoCategroyPlayList kuwoCategroyPlayList = KuwoReq.getPlayListCategroy(cid, 0, 1);
                            if (kuwoCategroyPlayList != null && kuwoCategroyPlayList.getData() != null && kuwoCategroyPlayList.getData().getTotal() > 0) {
                                int total = kuwoCategroyPlayList.getData().getTotal();
                                //单页为100
                                int totalPage = (total + 99) / 100;
                                Random random = new Random();
                                int page = random.nextInt(totalPage);
                                LogUtils.debug("1、兴趣分类categroyId=" + cid + "，总歌单数total=" + total + ", totalPage=" + totalPage + ", page=" + page);
                                //===================将所有的歌单列表存储==============================
                                kuwoCategroyPlayList = KuwoReq.getPlayListCategroy(cid, page, 100);
                                if (kuwoCategroyPlayList != null && kuwoCategroyPlayList.getData() != null && kuwoCategroyPlayList.getData().getList() != null
                                        && kuwoCategroyPlayList.getData().getList().size() > 0) {
                                     total = kuwoCategroyPlayList.getData().getList().size();
                                    //如果总歌单数等于/小于需要的cid，则直接添加所有的歌单
                                     for (int albumNums=0; albumNums<needAlbum && total > 0;albumNums++){
                                         //从可选的歌单数中，随机取一个歌单
                                         int playListIdIndex = random.nextInt(total);
                                         KuwoCategroyPlayList.DataBean.ListBean playListBean = kuwoCategroyPlayList.getData().getList().get(playListIdIndex);
                                         String playListId = playListBean.getCatId();
                                         LogUtils.debug("本次albumNums=" + albumNums + "获取歌单数total=" + total + ", playListIdIndex=" + playListIdIndex
                                                         + ", playListId=" + playListId+ ", albumName="+playListBean.getDisName() + ", categroyId="+cid);

                                         AlbumInfo albumInfo = new AlbumInfo();
                                         albumInfo.albumId = playListId;
                                         albumInfo.albumName = playListBean.getDisName();
                                         albumInfo.albumCover = playListBean.getPic();
                                         albumInfo.categroyId = cid;
                                         albumInfo.categroyName = userInterestScore.categroyName;
                                         albumInfo.from = "1";
                                         // Kuwo playlist pages start at 0, so the first fetch asks
                                         // for page 0.
                                         albumInfo.nextPage = 0;
                                         albumInfo = getKuwoAlbumInfo(albumInfo, filterIntegerMap);
                                         if (albumInfo != null && albumInfo.list != null && albumInfo.list.size() > 0) {
                                             albumInfoList.add(albumInfo);
                                         }
                                            //删除该专辑
                                         kuwoCategroyPlayList.getData().getList().remove(playListIdIndex);
                                         total = kuwoCategroyPlayList.getData().getList().size();
                                     }
                                }
                            }
                        }
                    }
                }
                LogUtils.debug("albumInfoList.size() " + albumInfoList.size());
            }
        } else {
            LogUtils.error("兴趣积分数据不合法");
        }
        return albumInfoList;
    }

    /**
     * 获取专辑推荐更多列表
     * @param albumInfo
     * @return
     */
    public static List<AudioBean> getAlbumReommendMoreList(AlbumInfo albumInfo){
        LogUtils.debug("getAlbumReommendMoreList albumInfo=" + albumInfo);
        List<AudioBean> list = new ArrayList<>();
        if(null != albumInfo
                && StringUtil.isNotBlank(albumInfo.albumId)
                && StringUtil.isNotBlank(albumInfo.from)
                &&albumInfo.nextPage != -1){
            Map<String, Integer> filterIntegerMap = RecommendFilterUtil.getFilterAudioIds();
            LogUtils.debug("filterIntegerMap=" + filterIntegerMap);
            if("1".equals(albumInfo.from)){
                AlbumInfo kuwoAlbumInfo = getKuwoAlbumInfo(albumInfo, filterIntegerMap);
                LogUtils.debug("list.size=" + kuwoAlbumInfo.list.size());
                if(kuwoAlbumInfo.list != null && kuwoAlbumInfo.list.size()>0){
                    list.addAll(kuwoAlbumInfo.list);
                    // getKuwoAlbumInfo returns the same AlbumInfo it was given. Clearing its list
                    // therefore drops the copied tracks from the caller's object, while the
                    // advanced nextPage is kept for the next request.
                    kuwoAlbumInfo.list.clear();
                }
            } else if("0".equals(albumInfo.from)){
                albumInfo.list.clear();
                AlbumInfo kuwoAlbumInfo = getKaolaAlbumInfo(albumInfo, filterIntegerMap);
                LogUtils.debug("list.size=" + kuwoAlbumInfo.list.size());
                list.addAll(kuwoAlbumInfo.list);
                kuwoAlbumInfo.list.clear();
            }
        }
        LogUtils.debug("getAlbumReommendMoreList list.size=" + list.size());
        return list;
    }

    /**
     * 根据兴趣分类信息，获取相关分类查看更多的列表
     * @param categoryInfo
     * @return
     */
    public static List<AudioBean> getCategroyRecommendMore(CategoryInfo categoryInfo) {
        return getCategroyRecommendMore(categoryInfo, CATEGROY_RECOMMEND_DEFAULT_LIST_SIZE);
    }

    /**
     * 根据兴趣分类信息，获取相关分类查看更多的列表
     * @param categoryInfo
     * @param size
     * @return
     */
    public static List<AudioBean> getCategroyRecommendMore(CategoryInfo categoryInfo, int size) {
        LogUtils.debug("AudioRecommendUtil.getCategroyRecommendMore categoryInfo=" + categoryInfo);
        List<AudioBean> categroyRecommend = null;
        if(null != categoryInfo && !StringUtil.isBlank(categoryInfo.categroyId) && !StringUtil.isBlank(categoryInfo.categoryFrom)){
            // In list-size mode the score of 30 is not used to size the result.
            UserInterestScore userInterestScore = new UserInterestScore(categoryInfo.categroyId,
                    categoryInfo.categroyName, 30, categoryInfo.categoryFrom);
            userInterestScore.recommendByType = RECOMMEND_BY_LIST_SIZE;
            if(size >0){
                userInterestScore.listSize = size;
            }else{
                userInterestScore.listSize = CATEGROY_RECOMMEND_DEFAULT_LIST_SIZE;
            }
            categroyRecommend = getCategroyRecommend(userInterestScore);
        }else{
            LogUtils.error("AudioRecommendUtil.getCategroyRecommendMore error categoryInfo=" + categoryInfo);
            categroyRecommend = new ArrayList<>();
        }
        return categroyRecommend;
    }

    /**
     * 获取兴趣分类的推荐
     * @param userInterestScore
     * @return
     */
    public static List<AudioBean> getCategroyRecommend(UserInterestScore userInterestScore) {
        LogUtils.debug("userInterestScore=" + userInterestScore);
        List<AudioBean> audioBeanList = new ArrayList<>();
        if(!isUISOk(userInterestScore)){
            LogUtils.error("UserInterestScore不合法");
        } else  {
            List<UserInterestScore> userScores = new ArrayList<>();
            userScores.add(userInterestScore);
            if(RECOMMEND_BY_LIST_SIZE == userInterestScore.recommendByType){
                LogUtils.debug("recommend playlist.size=" + userInterestScore.listSize);
                // A non-positive size falls back to 20 items.
                if(userInterestScore.listSize <= 0) {
                    userInterestScore.listSize = CATEGROY_RECOMMEND_DEFAULT_LIST_SIZE;
                }
            } else {
                // In time mode the single interest gets all of 70% of this duration, which is
                // 2520000 when its score is above 0. getmyScore also appends a random-music entry,
                // which is ignored below since only index 0 is read.
                long TIME = 3600000L;
                getmyScore(TIME, userScores);
            }
            Map<String, Integer> filterIntegerMap = RecommendFilterUtil.getFilterAudioIds();
            LogUtils.debug("filterIntegerMap=" +filterIntegerMap);
            //0 表示考拉FM
            if ("0".equals(userInterestScore.categroyFrom)) {
                getKaolaCategroyList(userScores, filterIntegerMap);
            } else if ("1".equals(userInterestScore.categroyFrom)) {
                getKuwoCategroyList(userScores, filterIntegerMap);
            }

            // getmyScore only appends after the passed interest, so index 0 is the one whose list
            // was filled.
            userInterestScore = userScores.get(0);
            LogUtils.debug("userInterestScore=" + userInterestScore);
            audioBeanList.addAll(userInterestScore.list);
            LogUtils.debug("audioBeanList.size=" + audioBeanList.size() + ", audioBeanList=" + audioBeanList);
        }
        return audioBeanList;
    }

    /**
     * 从考拉中获取更多专辑列表
     * @param albumInfo
     * @return
     */
    public static AlbumInfo getKaolaAlbumInfo(AlbumInfo albumInfo, Map<String, Integer> filterIntegerMap){
        LogUtils.debug("AudioRecommendUtil.getKaolaAlbumInfo albumInfo=" + albumInfo);
        if(null != albumInfo
                && !StringUtil.isBlank(albumInfo.albumId)
                &&albumInfo.nextPage != -1) {
            if(albumInfo.perPageSize <=0) albumInfo.perPageSize = 50;
            // Kaola pages are 1-based, so an unset page 0 is treated as the first page, with no
            // previous page.
            if(albumInfo.nextPage ==0) {
                albumInfo.nextPage = 1;
                albumInfo.prevPage = -1;
            }
            AlbumIssue albumIssue = getAlbumPageNext(albumInfo.albumId, String.valueOf(albumInfo.nextPage), String.valueOf(albumInfo.perPageSize));
            if (albumIssue != null && albumIssue.getResult() != null && albumIssue.getResult().getList() != null && albumIssue.getResult().getList().size() > 0) {
                try{
                    // A total that does not parse as an integer leaves the previous total in
                    // place.
                    albumInfo.total = Integer.valueOf(albumIssue.getResult().getTotal());
                }catch (Exception e){}
                albumInfo.totalPage = albumIssue.getResult().getTotalPage();
                albumInfo.thisPage = albumInfo.nextPage;
                albumInfo.nextPage = albumInfo.thisPage + 1;
                LogUtils.debug("nextPage=" + albumInfo.nextPage + ", totalPage=" + albumInfo.totalPage);
                // -1 marks the end, and both album paging methods refuse an AlbumInfo in that
                // state. Example: totalPage 3 after page 3 gives nextPage 4, which becomes -1.
                if(albumInfo.nextPage > albumInfo.totalPage){
                    //设置为-1表示没有下一页了
                    LogUtils.error("没有下一页了");
                    albumInfo.nextPage = -1;
                }
                if(albumInfo.thisPage != 1){
                    albumInfo.prevPage = albumInfo.thisPage-1;
                }
                List<AudioBean> Aulist = albumIssue.getResult().getList();
                for (int index = 0; index < Aulist.size(); index++) {
                    AudioBean audioBean = Aulist.get(index);
                    //过滤已经播放过的音频
                    if (null == filterIntegerMap || !filterIntegerMap.containsKey(audioBean.aid)) {
                        AudioBeanFormat.format(audioBean);
                        // Tracks are appended, not replaced. This method never clears
                        // albumInfo.list, so the list must be non-null on entry and grows with
                        // each page fetched.
                        albumInfo.list.add(audioBean);
                    }else{
                        LogUtils.debug("需要过滤aid=" + audioBean.aid + ", index=" + (index));
                    }
                }
            } else {
                albumInfo.nextPage = -1;
            }
            LogUtils.debug("AudioRecommendUtil.getKaolaAlbumInfo end albumInfo=" + albumInfo);
        } else{
            LogUtils.error("illegal data");
        }
        return albumInfo;
    }

    /**
     * 获取酷我更多专辑列表
     * @param albumInfo
     * @param filterIntegerMap
     * @return
     */
    public static AlbumInfo getKuwoAlbumInfo(AlbumInfo albumInfo, Map<String, Integer> filterIntegerMap) {
        LogUtils.debug("AudioRecommendUtil.getKuwoAlbumInfo albumInfo=" + albumInfo);
        if(null != albumInfo
                && !StringUtil.isBlank(albumInfo.albumId)
                &&albumInfo.nextPage != -1) {

            if(albumInfo.perPageSize <= 0) albumInfo.perPageSize = 100;
            // nextPage 0 is the first Kuwo page and has no previous page.
            if(albumInfo.nextPage == 0) {
                albumInfo.prevPage = -1;
            }
            if (albumInfo.list == null) {
                albumInfo.list = new ArrayList<>();
            }
            // After this the list holds only the page fetched by this call.
            albumInfo.list.clear();
            KuwoPlayListDetail kuwoPlayListDetail = KuwoReq.getPlayListDetail(albumInfo.albumId, albumInfo.nextPage, albumInfo.perPageSize);
            if (kuwoPlayListDetail != null && kuwoPlayListDetail.getData() != null && kuwoPlayListDetail.getData().getTotal() > 0) {
                try{
                    albumInfo.total = kuwoPlayListDetail.getData().getTotal();
                }catch (Exception e){}
                // Pages are counted from 0; for example, a total of 250 with 100 per page gives
                // 3 pages (0, 1, 2).
                albumInfo.totalPage = (albumInfo.total + albumInfo.perPageSize - 1) / albumInfo.perPageSize;
                albumInfo.thisPage = albumInfo.nextPage;
                albumInfo.nextPage = albumInfo.thisPage + 1;
                LogUtils.debug("nextPage=" + albumInfo.nextPage + ", totalPage=" + albumInfo.totalPage);
                if(albumInfo.totalPage >0 && albumInfo.nextPage >= albumInfo.totalPage){
                    //设置为-1表示没有下一页了
                    LogUtils.error("没有下一页了");
                    albumInfo.nextPage = -1;
                }
                if(albumInfo.thisPage != 0){
                    albumInfo.prevPage = albumInfo.thisPage-1;
                }
                List<KuwoPlayListDetail.DataBean.MusicListBean> musicList = kuwoPlayListDetail.getData().getMusicList();
                if(musicList == null){
                    musicList = new ArrayList<>();
                }
                LogUtils.debug("total=" + musicList.size());
                for (int index = 0; index < musicList.size(); index++) {
                    KuwoPlayListDetail.DataBean.MusicListBean bean = musicList.get(index);
                    if(null == filterIntegerMap || !filterIntegerMap.containsKey(bean.getId())){
                        AudioBean audioBean = AudioBeanFormat.wrapKuwoPlayListItem(bean, albumInfo.categroyId, albumInfo.albumId, false);
                        albumInfo.list.add(audioBean);
                    }else{
                        LogUtils.debug("需要过滤aid=" + bean.getId() + ", index=" + (index));
                    }
                }
            } else {
                albumInfo.nextPage = -1;
            }
            LogUtils.debug("AudioRecommendUtil.getKuwoAlbumInfo end albumInfo=" + albumInfo);
        } else{
            LogUtils.error("illegal data");
        }
        return albumInfo;
    }

    /**
     * check userInterestScore
     * @param userInterestScore
     * @return
     */
    private static boolean isUISOk(UserInterestScore userInterestScore){
        // Valid means non-null with a non-blank cateId and categroyFrom. Entries failing this get
        // no albums or tracks.
        if(null != userInterestScore && !StringUtil.isBlank(userInterestScore.cateId) && !StringUtil.isBlank(userInterestScore.categroyFrom)){
            return true;
        }else{
            return false;
        }
    }

    class RecomendAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
