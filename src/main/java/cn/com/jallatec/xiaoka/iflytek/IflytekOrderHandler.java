/*
 * Turns speech-recognizer JSON results, keyed by numeric command ids, into app actions: opening
 * screens, changing media volume, phone and network calls, messages, navigation, route planning,
 * and audio search or playback. One lazily built instance holds the id-to-TextMatcher map, a
 * separate map of one-shot reply handlers, and a weak reference to the current Activity from which
 * intents are started. When several contacts match, a handler speaks a prompt and installs a reply
 * handler under id 6101 that parses the spoken ordinal and acts on that entry. Audio searches run
 * on background threads, try KuwoRequest before KaolaRequest, and record the source in
 * searchSource.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil;
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumberUtils;
import cn.com.jallatec.xiaoka.communicate.view.AiChatActivity;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.communicate.view.DialingActivity;
import cn.com.jallatec.xiaoka.communicate.view.JallatecFriendActivity;
import cn.com.jallatec.xiaoka.domain.CategoryType;
import cn.com.jallatec.xiaoka.domain.CationList;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.iflytek.speech.callback.SpeechCallback;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkCallBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkMapBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkMusicBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkMusic;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkSms;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyekNavi;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.activity.PlaceChooseActivity;
import cn.com.jallatec.xiaoka.map.activity.RoutePlanActivity;
import cn.com.jallatec.xiaoka.map.activity.SettingPlaceActivity;
import cn.com.jallatec.xiaoka.map.search.GeocodeHelper;
import cn.com.jallatec.xiaoka.music.constant.KaolaConstant;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.KaolaRequest;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.NumberParser;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.PlayerDialogs;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IflytekOrderHandler {

    /**
     * Held weakly so that this process-wide singleton does not keep a finished Activity reachable.
     * As a result, getActivity can return null at any moment, even between two calls inside the
     * same handler.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Built on the first getInstance call and never reassigned afterwards, so the registration
     * done in the constructor happens once per process.
     */
    private static IflytekOrderHandler instance;

    /**
     * Command id to handler. It is filled by registerCallbacks and is public so that code outside
     * this class can look a handler up by id. Putting an id a second time replaces the earlier
     * handler, so each id holds exactly one TextMatcher.
     */
    public Map<Integer, TextMatcher> commandCallbacks = new HashMap<Integer, TextMatcher>();

    /**
     * Follow-up handlers for a question that is still open, keyed by reply id; all the contact
     * pickers in this class use 6101. The whole map is replaced by addReplyCallbacks and emptied
     * by clearReplyCallbacks, except while keepRegistrations is true.
     */
    public Map<Integer, TextHandler> replyCallbacks = new HashMap<Integer, TextHandler>();

    /**
     * The single active TextChecker. setListener sets it and clearListener resets it to null,
     * except while keepRegistrations is true.
     */
    public TextChecker currentListener;

    /**
     * While true, clearReplyCallbacks and clearListener do nothing. Pending reply handlers and the
     * listener then survive a new command, and addReplyCallbacks merges into the existing map
     * instead of replacing it.
     */
    public static boolean keepRegistrations = false;

    /**
     * searchAudios sets this to "isKuwo" when KuwoRequest returned results and to null when it
     * fell back to KaolaRequest. playSearchResult reads it to choose between playing the bean
     * directly and fetching details first. Being one static value, it only reflects the most
     * recent search.
     */
    public static String searchSource;// 标识搜索的来源

    /**
     * Private, so instances come only from getInstance. Registering here means the command map is
     * already filled when the instance is first handed out.
     */
    private IflytekOrderHandler() {
        registerCallbacks();
    }

    /**
     * Lazy creation under the class lock, so several threads calling for the first time at once
     * still end up sharing one instance.
     */
    public static IflytekOrderHandler getInstance() {
        synchronized (IflytekOrderHandler.class) {
            if (instance == null) {
                instance = new IflytekOrderHandler();
            }
            return instance;
        }
    }

    /**
     * Replaces any earlier reference. Every later intent in this class is started from whichever
     * Activity was passed in last.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns null in two cases: when setActivity was never called, and when the held Activity has
     * been garbage-collected.
     */
    public Activity getActivity() {
        return this.activityRef == null ? null : this.activityRef.get();
    }

    /**
     * Registers one TextMatcher per command id. Some ids share a behaviour: 1010 and 8019 both
     * open SearchActivity. The tab openers differ only in the START_TAB_NUB extra, 0, 1 or 2, that
     * they pass to CommunicationActivity or MusicRadioActivity.
     */
    public void registerCallbacks() {
        // 播放音乐
        commandCallbacks.put(4001, new PlayMusicCallback());
        // 拨打电话
        commandCallbacks.put(5001, new CallNumberCallback());
        // 发短信
        commandCallbacks.put(6004, new SmsCallback());
        //打开主页面
        commandCallbacks.put(1001, new OpenHomeCallback());
        //打开通讯页
        commandCallbacks.put(1002, new OpenCommunicationTab1Callback());
        //打开通讯页
        commandCallbacks.put(1003, new OpenCommunicationTab0Callback());
        //打开通讯页
        commandCallbacks.put(1004, new OpenCommunicationTab2Callback());
        //打开车友
        commandCallbacks.put(1005, new OpenFriendCallback());
        //打开拨号
        commandCallbacks.put(1006, new OpenDialingCallback());
        //打开音乐电台页
        commandCallbacks.put(1007, new OpenRadioTab0Callback());
        //打开音乐电台页
        commandCallbacks.put(1008, new OpenRadioTab1Callback());
        //打开音乐电台页
        commandCallbacks.put(1009, new OpenRadioTab2Callback());
        //打开搜索
        commandCallbacks.put(1010, new OpenSearchCallback());
        //关闭浮层
        commandCallbacks.put(1011, new CloseViewCallback());

        // 增加音量
        commandCallbacks.put(2001, new VolumeUpCallback());
        // 减少音量
        commandCallbacks.put(2002, new VolumeDownCallback());
        // 静音
        commandCallbacks.put(2003, new MuteVolumeCallback());
        // 恢复音量
        commandCallbacks.put(2004, new RestoreVolumeCallback());

        // 搜索音乐
        commandCallbacks.put(3002, new SearchMusicCallback());

        // 开始导航
        commandCallbacks.put(7005, new StartNaviCallback());
        // 8019 打开搜索
        commandCallbacks.put(8019, new OpenSearchActivityCallback());
        // 回家
        commandCallbacks.put(7001, new NavigateToHomeCallback());
        // 公司
        commandCallbacks.put(7002, new NavigateToCompanyCallback());
        // 到Y
        commandCallbacks.put(7003, new NavigateToPlaceCallback());
        // X到Y
        commandCallbacks.put(7004, new NavigateXToYCallback());
        // 5003打电话
        commandCallbacks.put(5003, new CallContactCallback());
        // 7000-map-route
        commandCallbacks.put(7000, new MapRouteCallback());

        // 8201-native-music
        commandCallbacks.put(8201, new NativeMusicCallback());

        commandCallbacks.put(8006, new PauseMusicCallback());

    }

    /**
     * Clears first and then adds, so normally only the new handlers remain. With keepRegistrations
     * set, the clear is skipped: entries with the same key are overwritten and all others are
     * kept.
     */
    public void addReplyCallbacks(Map<Integer, TextHandler> addition) {
        clearReplyCallbacks();
        this.replyCallbacks.putAll(addition);
    }

    /**
     * Assigns each value in turn, so currentListener ends as the value of whichever key the map
     * yields last. For a HashMap that is not insertion order. An empty map leaves currentListener
     * as it was.
     */
    public void setListener(Map<Integer, TextChecker> listeners) {
        for (Integer key : listeners.keySet()) {
            currentListener = listeners.get(key);
        }
    }

    /**
     * Guarded by keepRegistrations, so a caller that set the flag keeps pending follow-up handlers
     * while another command is processed.
     */
    public void clearReplyCallbacks() {
        if (!keepRegistrations) {
            this.replyCallbacks.clear();
        }
    }

    /**
     * Uses the same keepRegistrations guard as clearReplyCallbacks.
     */
    public void clearListener() {
        if (!keepRegistrations) {
            currentListener = null;
        }
    }

    /**
     * Places a system call with ACTION_CALL and a tel: URI, which needs the CALL_PHONE permission
     * to be granted. The number is not checked here: a null number becomes the text "tel:null".
     * With no Activity held, nothing happens, not even the call-state flag.
     */
    public void callNumber(String number) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        LocalCallStatusUtil.getInstance().setCalling(true);
        Uri uri = Uri.parse("tel:" + number);
        Intent intent = new Intent("android.intent.action.CALL", uri);
        activity.startActivity(intent);
        // Runs as soon as startActivity returns, not when the call ends, because startActivity
        // does not wait for the dialer.
        notifyCallFinished();
    }

    /**
     * Fetches the SpeechCallback held by VoiceCommandManager and calls its onBegin, or does
     * nothing when no callback is set. It is called after handing off to a phone call, a chat, a
     * network call or the AI chat screen.
     */
    private void notifyCallFinished() {
        VoiceCommandManager manager = VoiceCommandManager.getInstance();
        SpeechCallback callback = manager.getCallback();
        if (callback != null) {
            callback.onBegin();
        }
    }

    /**
     * Linear scan of FriendListUtil.getLocalContact() for the first entry whose name equals group
     * exactly, case included. Returns that entry's string list, or null when nothing matches.
     * CallNumberCallback dials the returned strings as phone numbers.
     */
    private List<String> findGroupMembers(String group) {
        List<CationList> list = FriendListUtil.getLocalContact();
        for (int i = 0; i < list.size(); i++) {
            String nam = list.get(i).getName();
            if (nam.equals(group)) {
                return list.get(i).getList();
            }
        }
        return null;
    }

    /**
     * 全路线规划
     */
    private void routePlan(String startAddress, String endAddress) {
        // Only two combinations set extras. An empty start with an end gives plantype 2, and both
        // present give plantype 3. An empty endAddress sets nothing, so RoutePlanActivity starts
        // with no plantype at all.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(getActivity(), RoutePlanActivity.class);

        // starAddress == null, endAddress != null 唯一终点
        if ((StringUtil.isEmpty(startAddress)) &&
                (!StringUtil.isEmpty(endAddress))) {
            intent.putExtra("endAddress", endAddress);
            intent.putExtra("plantype", 2); //无起点只有终点
        }

        // starAddress != null, endAddress != null  起点终点都有
        if ((!StringUtil.isEmpty(startAddress)) &&
                (!StringUtil.isEmpty(endAddress))) {
            intent.putExtra("startAddress", startAddress);
            intent.putExtra("endAddress", endAddress);
            intent.putExtra("plantype", 3); //起点终点都有
        }

        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Opens SearchActivity with the query under the "artist" extra. Callers also pass song names,
     * and song and artist joined together, under this same key.
     */
    private void searchMusicByArtist(String music) {
        LogUtils.debug("IflytekOrderTreated.searchMusicFromName");
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("artist", music);
        getActivity().startActivity(intent);
    }

    /**
     * Searching happens on a new thread so that the network lookups do not block the caller.
     */
    private void playMusic(final String song, String artist) {

        new Thread() {
            @Override
            public void run() {
                super.run();

                List<AudioBean> audioBeen = null;
                LogUtils.debug("IflyedkNativeMusic playMusicFromName artist = " + artist);
                // Chooses the search key. An artist alone searches by artist. A song alone, or
                // both, searches by song; artist is then used only to pick among the results. With
                // neither set nothing is searched, and the not-found message is posted below.
                if (StringUtil.isNotEmpty(artist) && StringUtil.isEmpty(song)) {
                    LogUtils.debug("IflyedkNativeMusic playMusicFromName 有作者名 没有 歌曲名 ");
                    audioBeen = searchAudios(artist);

                } else if (StringUtil.isNotEmpty(song) && StringUtil.isEmpty(artist)) {
                    LogUtils.debug("IflyedkNativeMusic playMusicFromName 有歌曲名 没有作者名 ");
                    audioBeen = searchAudios(song);

                } else if (StringUtil.isNotEmpty(song) && StringUtil.isNotEmpty(artist)) {
                    LogUtils.debug("IflyedkNativeMusic playMusicFromName 有歌曲名 有作者名 ");
                    audioBeen = searchAudios(song);
                }

                // A null or empty result, including the case where neither name was set, posts
                // 8194. The handler then shows the not-found toast on its own thread.
                if (audioBeen != null && audioBeen.size() > 0) {
                    LogUtils.debug("[语音指令] 搜索歌名播放 audioBeen size " + audioBeen.size());
                    playSearchResult(audioBeen, artist);
                } else {
                    LogUtils.debug("[语音指令] 搜索歌名播放 audioBeen==null");
                    handler.sendEmptyMessage(8194);
                }

            }
        }.start();
    }

    /**
     * Prefers the artist over the song. For example, artist "A" with song "B" yields "A"; song "B"
     * with an empty artist yields "B"; both empty or null yields "". Any exception while reading
     * the nested fields is swallowed and also yields "".
     */
    private String getArtistOrSongName(IflyedkMusic nativeMusic) {
        String result = "";
        try {
            if (nativeMusic != null) {
                if (nativeMusic.semantic != null && nativeMusic.semantic.slots != null) {

                    if (nativeMusic.semantic.slots.artist != null && !"".equals(nativeMusic.semantic.slots.artist)) {
                        result = nativeMusic.semantic.slots.artist;
                    } else if (nativeMusic.semantic.slots.song != null && !"".equals(nativeMusic.semantic.slots.song)) {
                        result = nativeMusic.semantic.slots.song;
                    } else {
                        result = "";
                    }
                }
            }
        } catch (Exception e) {
        }

        return result;
    }


    /**************** 搜索音乐 *******************/

    public List<AudioBean> searchAudios(String key) {
        // Returns null for an empty key. Otherwise it returns whatever the chosen provider
        // returned, which can itself be null or empty. Callers in this class run it on a
        // background thread.
        List<AudioBean> searchAudioBeans = new ArrayList<>();

        LogUtils.debug("IflytekOrderTreated#searchKeywords text=" + key);
        if (StringUtil.isEmpty(key)) {
            LogUtils.info("搜索关键字不能为空");
            searchAudioBeans = null;
        } else {
            final CategoryType categoryType = new CategoryType();
            categoryType.result = new CategoryType.Result();
            categoryType.result.list = new ArrayList<>();

            // KuwoRequest is queried first. KaolaRequest is asked only when this first answer is
            // null or empty, so the first provider wins whenever it finds anything.
            List<AudioBean> userLike = KuwoRequest.searchMusic(key, 0, 10, false);
            if (userLike != null && userLike.size() > 0) {
                // Records which provider answered, so that playSearchResult can choose its path
                // after the thread hands the list over.
                searchSource = "isKuwo";
            } else {
                searchSource = null;
                userLike = KaolaRequest.searchAudios(BaseApplication.getAppContext(), key, KaolaConstant.SouceType_Interface4.Issue.getType(), "1", "10");
            }
            LogUtils.debug("TYPE=" + searchSource);
            searchAudioBeans = userLike;
        }
        return searchAudioBeans;
    }

    /**
     * Two paths, chosen by searchSource. For the first provider, the chosen bean is played
     * directly. Otherwise playAudioDetail fetches the full details by aid before playing. The
     * caller guarantees audioBeans is not empty, so get(0) is always within range here.
     */
    private void playSearchResult(List<AudioBean> audioBeans, String artist) {
        LogUtils.debug("IflytekOrderTreated.onClick TYPE=" + searchSource + ", artist=" + artist);
        if ("isKuwo".equals(searchSource)) {
            AudioBean searchAudioBean = null;
            //包含歌手判断
            if (StringUtil.isNotEmpty(artist)) {
                LogUtils.debug("匹配作者");
                for (int i = 0; i < audioBeans.size(); i++) {
                    // Picks the first result whose artist contains the given artist as a
                    // case-sensitive substring. For example, artist "AB" matches a result whose
                    // artist is "XAB Band". Null entries and entries with an empty artist are
                    // skipped.
                    if (audioBeans.get(i) != null && StringUtil.isNotEmpty(audioBeans.get(i).artist) && audioBeans.get(i).artist.contains(artist)) {
                        searchAudioBean = audioBeans.get(i);
                        break;
                    }
                }
            } else {// 如果没有歌手名，就直接播放第一首
                LogUtils.debug("不需要匹配作者");
                searchAudioBean = audioBeans.get(0);
            }

            // No match, or a match with an empty aid, reports not found. A missing play service,
            // by contrast, ends here without any message.
            if (searchAudioBean != null && !StringUtil.isEmpty(searchAudioBean.aid)) {
                AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
                LogUtils.debug("[IflytekOrderTreated.onClick] audioPlayService=" + audioPlayService);
                if (audioPlayService != null) {

                    final Intent intent = new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class);
                    // Playback starts through PlayController before the screen opens.
                    // PlaySearchActivity opens only if an Activity is still held; the intent is
                    // built on the application context but started from that Activity.
                    PlayController.getInstance().startPlay(searchAudioBean, PlayerConstant.PlayType.SEARCH);
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                }
            } else {
                handler.sendEmptyMessage(8194);
            }

        } else {
            playAudioDetail(audioBeans, artist);
        }
    }

    /**
     * Runs on the search thread. With an artist set, aid comes from the first result whose artist
     * contains it, and it stays null when none does. Without an artist, the first result's aid is
     * used.
     */
    private void playAudioDetail(final List<AudioBean> audioBeans, String artist) {

        String aid = null;
        if (StringUtil.isNotEmpty(artist)) {
            int i = 0;
            for (; i < audioBeans.size(); i++) {
                if (audioBeans.get(i).artist != null && audioBeans.get(i).artist.contains(artist)) {
                    aid = audioBeans.get(i).aid;
                    break;
                }
            }
        } else {
            aid = audioBeans.get(0).aid;
        }

        LogUtils.debug("[IflytekOrderTreated.inten] 点击某一期：position=" + 0 + ", qid=" + aid);
        final String finalAid = aid;
        // The detail request runs on yet another thread, so this method returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取音频详情
                    Context context = AppConfig.getInstance().getContext();
                    // The response must be JSON whose "result" field holds the AudioBean. A
                    // JSONException leaves resultBean null, and nothing plays.
                    String response = KaolaRequest.requestAudioDetail(context, finalAid, null);
                    LogUtils.debug("getAudioDetail response=" + response);
                    AudioBean resultBean = null;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String res = jsonObject.getString("result");
                        Gson gson = new Gson();
                        resultBean = gson.fromJson(res, AudioBean.class);
                    } catch (JSONException e) {
                        LogUtils.logError("讯飞处理回调接口.inten", e);
                    }
                    AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
                    LogUtils.debug("[IflytekOrderTreated.inten] audioPlayService=" + audioPlayService);
                    // Needs both the parsed bean and the player service. If either is missing, the
                    // thread ends without the not-found toast; any other failure is caught and
                    // logged below.
                    if (resultBean != null && audioPlayService != null) {
                        LogUtils.debug("albumId=" + resultBean.albumId + ", aid=" + resultBean.aid);
                        LogUtils.debug("duation---" + resultBean.duration);
                        final Intent intent = new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class);
                        PlayController.getInstance().startPlay(resultBean, PlayerConstant.PlayType.SEARCH);
                        if (getActivity() != null) {
                            getActivity().startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logError("讯飞处理回调接口.inten", e);
                }
            }
        }).start();
    }


    /**
     * Opens HomeActivity and ignores text. It reports true whether or not an Activity was held.
     */
    public class OpenHomeCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens CommunicationActivity on tab 1 and is registered under 1002.
     */
    private class OpenCommunicationTab1Callback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), CommunicationActivity.class);
                intent.putExtra("START_TAB_NUB", 1);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens CommunicationActivity on tab 2 and is registered under 1004.
     */
    public class OpenCommunicationTab2Callback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), CommunicationActivity.class);
                intent.putExtra("START_TAB_NUB", 2);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens CommunicationActivity on tab 0 and is registered under 1003.
     */
    private class OpenCommunicationTab0Callback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), CommunicationActivity.class);
                intent.putExtra("START_TAB_NUB", 0);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens JallatecFriendActivity; the recognized text is not used.
     */
    private class OpenFriendCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), JallatecFriendActivity.class);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens DialingActivity; the recognized text is not used.
     */
    private class OpenDialingCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), DialingActivity.class);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens MusicRadioActivity on tab 0 and is registered under 1007.
     */
    private class OpenRadioTab0Callback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MusicRadioActivity.class);
                intent.putExtra("START_TAB_NUB", 0);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens MusicRadioActivity on tab 1 and is registered under 1008.
     */
    private class OpenRadioTab1Callback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MusicRadioActivity.class);
                intent.putExtra("START_TAB_NUB", 1);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens MusicRadioActivity on tab 2 and is registered under 1009.
     */
    private class OpenRadioTab2Callback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MusicRadioActivity.class);
                intent.putExtra("START_TAB_NUB", 2);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Opens SearchActivity with no query, registered under 1010. It behaves the same as
     * OpenSearchActivityCallback.
     */
    private class OpenSearchCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }

    /**
     * Dismisses PlayerDialogs. Unlike the other handlers, it needs no Activity and ignores text.
     */
    private class CloseViewCallback implements TextMatcher {
        @Override
        public boolean matches(String text) {
            PlayerDialogs.dismiss();
            return true;
        }
    }

    /**
     * 增加音量
     */
    private class VolumeUpCallback implements TextMatcher {

        /**
         * Raises STREAM_MUSIC by one step. FLAG_SHOW_UI makes the system volume panel appear.
         */
        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }

            return true;
        }
    }

    /**
     * 减少音量
     */
    private class VolumeDownCallback implements TextMatcher {

        /**
         * Lowers STREAM_MUSIC by one step and shows the system volume panel.
         */
        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }

            return true;
        }
    }

    /**
     * 静音 并存入音量
     */
    private class MuteVolumeCallback implements TextMatcher {

        /**
         * Saves the current music volume to preferences before setting it to 0, so
         * RestoreVolumeCallback can bring it back. For example, at volume 7 it stores 7 and mutes;
         * a second mute finds 0 and leaves the stored 7 untouched.
         */
        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {

                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

                // This check stops a repeated mute from overwriting the saved level with 0.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {

                    SpHelper.putInt(getActivity().getApplicationContext(), "SP_CONFIG_VOLUME_NUM", "VOLUME_NUM", mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                    LogUtils.info("[语音指令]存进去的声音:" + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                    // Flags 0 mutes without showing the volume panel.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }

            }

            return true;
        }
    }

    /**
     * 恢复音量
     */
    private class RestoreVolumeCallback implements TextMatcher {

        /**
         * Acts only when the music stream is at 0. It reads the saved level under the same
         * preference keys that MuteVolumeCallback writes. For example, a stored 7 restores volume
         * 7. A volume above 0 is left alone.
         */
        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {

                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

                int musicNum = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // The default passed to getInt2 is the current volume, which is 0 here. With
                // nothing stored, the volume therefore stays at 0.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {

                    musicNum = SpHelper.getInt2(getActivity().getApplicationContext(),
                            "SP_CONFIG_VOLUME_NUM", "VOLUME_NUM", musicNum);

                    LogUtils.info("[语音指令]读出来的声音:" + musicNum);

                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicNum, 0);

                }

            }

            return true;
        }
    }

    /**
     * Parses an IflyedkCallBean and dispatches on slots.call.num. All digits: a direct system
     * call. The literal 小咖: opens AiChatActivity. Anything else: looked up as a local contact
     * group whose list holds numbers. Returns false on every path, including after an exception.
     */
    private class CallNumberCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            try {
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkCallBean callBean = gsonUtil.fromJson(text, IflyedkCallBean.class);

                if (callBean != null && callBean.semantic != null && callBean.semantic.slots != null) {

                    // A null call slot throws here. The catch below logs it, and nothing is spoken
                    // to the user.
                    String callee = callBean.semantic.slots.call.num;

                    // The empty check matters because isNumeric returns true for "". An empty
                    // callee therefore falls through to the group lookup instead of dialling.
                    if (!"".equals(callee) && isNumeric(callee)) {
                        //是数字拨号
                        callNumber(callee);
                        LogUtils.info("[语音指令]开始打系统电话给:" + callee);

                    } else if ("小咖".equals(callee)) {
                        openAiChat();
                        notifyCallFinished();

                    } else {
                        // More than one entry leads to a spoken choice. Exactly one entry is
                        // dialled at once. A null or empty result asks the user to say it again.
                        List<String> list = findGroupMembers(callee);

                        if (list != null && list.size() > 1) {
                            // For each entry it adds the group name and then the entry, so three
                            // entries give six messages. Each is added with false as the second
                            // argument, unlike the not-found replies, which pass true.
                            for (int i = 0; i < list.size(); i++) {
                                String name = list.get(i);
                                MaskMessage messageName = new MaskMessage(callee, MaskMessage.UserType.AI);
                                MessageStore.getInstance().addMessageAndSpeak(messageName, false);
                                MaskMessage messageNumber = new MaskMessage(name, MaskMessage.UserType.AI);
                                MessageStore.getInstance().addMessageAndSpeak(messageNumber, false);
                            }
                            // A one-shot picker under reply id 6101. It maps the user's next
                            // answer to an entry. For example, an answer that parses to 2 with 3
                            // entries dials list.get(1). An answer of 4, or an unparseable one
                            // (-1), gets the "not that many" message instead.
                            final Map<Integer, TextHandler> contactSelect = new HashMap<Integer, TextHandler>();
                            final String displayName = callee;
                            contactSelect.put(6101, new TextHandler() {

                                @Override
                                public void handle(String text) {
                                    // Removed through the public map rather than
                                    // clearReplyCallbacks, so the handler drops itself even while
                                    // keepRegistrations is set. A repeated answer is then not
                                    // handled twice.
                                    IflytekOrderHandler.getInstance().replyCallbacks.remove(6101);

                                    // parseOrdinal returns -1 on any failure, which the > 0 check
                                    // below rejects.
                                    int bookOrder = IflytekOrderHandler.this.parseOrdinal(text);

                                    if (bookOrder > 0 && list.size() >= bookOrder) {
                                        callNumber(list.get(bookOrder - 1));

                                    } else {
                                        // 提示没有这么多个联系人
                                        LogUtils.info("[拨打同名电话]用户说的第几个超过了查到的个数");
                                        MaskMessage messageList = new MaskMessage("没有这么多个" + (displayName == null ? "联系人" : displayName) + "呢", MaskMessage.UserType.AI);
                                        MessageStore.getInstance().addMessage(messageList);
                                    }
                                }
                            });

                            // Replaces any pending reply handlers, unless keepRegistrations is
                            // set, so this picker is the one that answers the next reply.
                            IflytekOrderHandler.getInstance().addReplyCallbacks(contactSelect);
                            // 播报找到的个数，请用户选择第几个
                            BroadcastPhrases.speakWithCallback(
                                    "一共为您找到了" + list.size() + "个" + (callee == null ? "联系人" : callee)
                                            + ",请说出需要打给第几个", new IflytekManager.TtsCallback() {
                                        @Override
                                        public void onStatus(int progress) {
                                            // Refreshes the static
                                            // IflytekOrderActivity.orderAdapter on every TTS
                                            // status update. It must already be assigned when
                                            // speech starts.
                                            IflytekOrderActivity.orderAdapter.refresh();
                                        }
                                    });

                        } else if (list != null && list.size() == 1) {
                            LogUtils.info("[语音指令]开始打系统电话给:" + list.get(0));
                            callNumber(list.get(0));

                        } else {
                            // 没有找到该联系人的电话
                            MaskMessage mDeviceMessage = new MaskMessage("没有找到" + (callee == null ? "您说" : callee) + "的电话,请再说一次", MaskMessage.UserType.AI);
                            MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);

                            LogUtils.info("[语音指令]该联系人没有号码");
                        }
                    }
                } else {
                    //没有找到您说的联系人,请再说一次！
                    MaskMessage mDeviceMessage = new MaskMessage("没有找到您说的联系人,请再说一次", MaskMessage.UserType.AI);
                    MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);

                }

            } catch (Exception e) {
                LogUtils.logException(e);
            }

            return false;
        }

        /**
         * Reads activityRef directly instead of getActivity, so it needs setActivity to have been
         * called and the Activity to still exist. FLAG_ACTIVITY_NEW_TASK starts the screen in a
         * new task.
         */
        private void openAiChat() {
            final Intent intent = new Intent(activityRef.get(), AiChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityRef.get().startActivity(intent);
        }
    }

    /**
     * Parses an IflyedkSms and sends slots.content through MsgUtil.chat. A number slot takes
     * precedence over a name. A name is either the literal 小咖, which opens AiChatActivity, or
     * searched in the friend list. Always returns false.
     */
    public class SmsCallback implements TextMatcher {
        /**
         * A field rather than a local, because the 6101 picker reads it later. A newer SMS command
         * replaces this list before an older picker uses it, since only one SmsCallback is
         * registered.
         */
        private List<IM800Contact> matchedContacts;

        @Override
        public boolean matches(String text) {
            try {
                LogUtils.info("[语音指令]接到发短信指令" + text);
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkSms smsBean = gsonUtil.fromJson(text, IflyedkSms.class);

                // A missing semantic or slots gets the generic not-found reply. A null content
                // slot is still passed on to MsgUtil.chat.
                if (smsBean != null && smsBean.semantic != null && smsBean.semantic.slots != null) {
                    String num = smsBean.semantic.slots.code;
                    String name = smsBean.semantic.slots.name;
                    String content = smsBean.semantic.slots.content;

                    if (num != null && !"".equals(num)) {// 包含号码
                        // The spoken number is turned into the form the M800SDK contact manager
                        // looks up. Only a number that belongs to a known contact gets a message;
                        // any other number gets the not-found reply.
                        String onnetNumber = PhoneNumberUtils.toSipAddress(num);
                        IM800Contact contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(onnetNumber);

                        if (contact != null) {
                            MsgUtil.chat(getActivity(), contact.getUserProfile().getJID(), content);
                            notifyCallFinished();
                        } else {
                            MaskMessage mDeviceMessage = new MaskMessage("没有找到" + (name == null ? "您说" : name) + "的联系人,请再说一次", MaskMessage.UserType.AI);
                            MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);
                        }

                    } else if (name != null && !"".equals(name)) {// 包含名字
                        // Same literal as in CallNumberCallback: it opens the AI chat screen
                        // instead of sending the dictated content.
                        if ("小咖".equals(name)) {
                            final Intent intent = new Intent(activityRef.get(), AiChatActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityRef.get().startActivity(intent);
                            notifyCallFinished();

                        } else {
                            // A null result from the search produces no reply at all; only an
                            // empty list produces the not-found message.
                            matchedContacts = FriendListUtil.searchJallatecFriendList(null, null, name);

                            if (matchedContacts != null) {
                                if (matchedContacts.size() > 1) {
                                    final List<String> contacts = new ArrayList<String>();

                                    for (int i = 0; i < matchedContacts.size(); i++) {
                                        // As in the call pickers, the name and the value that
                                        // PhoneNumberUtils.extractNumberBeforeAt takes from each
                                        // JID are queued once per match.
                                        MaskMessage messageName = new MaskMessage(name, MaskMessage.UserType.AI);
                                        MessageStore.getInstance().addMessageAndSpeak(messageName, false);

                                        String jid = matchedContacts.get(i).getUserProfile().getJID();
                                        MaskMessage messageNumber = new MaskMessage(PhoneNumberUtils.extractNumberBeforeAt(jid), MaskMessage.UserType.AI);
                                        MessageStore.getInstance().addMessageAndSpeak(messageNumber, false);
                                    }

                                    // 播报查到的个数，请用户选择第几个
                                    BroadcastPhrases.speakWithCallback(
                                            "一共为您查到" + matchedContacts.size() + "个" + (name == null ? "联系人" : name)
                                                    + ",请说出您需要发给第几个", new IflytekManager.TtsCallback() {
                                                @Override
                                                public void onStatus(int progress) {
                                                    IflytekOrderActivity.orderAdapter.refresh();
                                                }
                                            });

                                    // content is captured from this command, so the chosen contact
                                    // receives the text dictated together with it.
                                    final String contactName = name;
                                    Map<Integer, TextHandler> contactSelect = new HashMap<Integer, TextHandler>();
                                    contactSelect.put(6101, new TextHandler() {

                                        @Override
                                        public void handle(String text) {
                                            IflytekOrderHandler.getInstance().replyCallbacks.remove(6101);

                                            int selectedIndex = IflytekOrderHandler.this.parseOrdinal(text);

                                            // The spoken answer is 1-based. For example, with 3
                                            // matches an answer of 3 sends to index 2; an answer
                                            // of 4 gets the "not that many" message.
                                            if (selectedIndex > 0 && matchedContacts.size() >= selectedIndex) {

                                                sendToContact(matchedContacts, selectedIndex - 1, content);

                                            } else {
                                                // 提示没有这么多个联系人
                                                MaskMessage messageList = new MaskMessage("没有这么多个" + (contactName == null ? "联系人" : contactName) + "呢", MaskMessage.UserType.AI);
                                                MessageStore.getInstance().addMessage(messageList);
                                            }
                                        }
                                    });

                                    // Registered after the prompt has been queued, replacing the
                                    // pending reply handlers unless keepRegistrations is set.
                                    IflytekOrderHandler.getInstance().addReplyCallbacks(contactSelect);

                                } else if (matchedContacts.size() > 0) {
                                    MsgUtil.chat(getActivity(), matchedContacts.get(0).getUserProfile().getJID(), content);
                                    notifyCallFinished();

                                } else if (matchedContacts.size() == 0) {
                                    MaskMessage mDeviceMessage = new MaskMessage("没有找到" + (name == null ? "您说" : name) + "的电话,请再说一次", MaskMessage.UserType.AI);
                                    MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);
                                }
                            }

                        }


                    }
                } else {
                    MaskMessage mDeviceMessage = new MaskMessage("没有找到您说的联系人,请再说一次", MaskMessage.UserType.AI);
                    MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);
                }

            } catch (Exception e) {
                LogUtils.logException(e);
            }


            return false;
        }

        /**
         * selectedIndex is 0-based and must be within range. Callers pass 0 or a checked ordinal
         * minus one.
         */
        private void sendToContact(List<IM800Contact> list, int selectedIndex, String content) {
            IM800Contact contact = list.get(selectedIndex);
            String jid = contact.getUserProfile().getJID();
            MsgUtil.chat(getActivity(), jid, content);
            notifyCallFinished();
        }


    }

    /**
     * 判断字符串是否全部为阿拉伯数字
     */
    public boolean isNumeric(String str) {
        // Checks every char with Character.isDigit, which also accepts non-ASCII digits such as
        // full-width ones. An empty string passes because there is nothing to reject. A null input
        // throws inside the try, and the method returns false.
        try {
            for (int i = 0; i < str.length(); i++) {
                System.out.println(str.charAt(i));
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return false;
    }

    /**
     * Returns -1 for null or empty text and for any failure while reading
     * semantic.slots.param.number. Otherwise it returns what NumberParser.parseNumber makes of
     * that value. Callers treat anything below 1 as invalid.
     */
    public int parseOrdinal(String text) {
        int bookOrder = -1;

        try {
            if (text != null && !"".equals(text)) {
                Gson gson = new Gson();
                ListNumberBean listNumberBean = gson.fromJson(text, ListNumberBean.class);
                String ordinal = listNumberBean.getSemantic().getSlots().getParam().getNumber();
                // 解析序列号ordinal
                bookOrder = NumberParser.parseNumber(ordinal);
            }

        } catch (Exception e) {
            LogUtils.logException(e);
        }

        return bookOrder;
    }


    /**
     * Created as a field when the singleton is built, so it posts to the Looper of the thread that
     * first called getInstance. The background search threads use it to show toasts: 8193 shows
     * the processing toast and 8194 the not-found toast.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 8193:
                        LogUtils.info("[播放音乐dialog]loadingShow();");
                        // Toasts use the held Activity. A failure here, such as when none is held,
                        // is caught and logged below.
                        Toast.makeText(getActivity(), "正在为您处理，请稍后。。。", Toast.LENGTH_SHORT).show();
                        break;

                    case 8194:
                        Toast.makeText(getActivity(), "未找到您说的音乐", Toast.LENGTH_SHORT).show();
                        LogUtils.info("[播放音乐dialog]loadingDissmiss();");
                        break;
                }
            } catch (Exception e) {
                LogUtils.logError("[activity提示handler]", e);
            }

        }
    };

    /**
     * Network call by contact name. A numeric callee is refused with a spoken message. Otherwise
     * friends matching callee are searched and called through CallManager.makeOnnetCall. Always
     * returns false.
     */
    private class CallContactCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {
            try {
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkCallBean callBean = gsonUtil.fromJson(text, IflyedkCallBean.class);

                if (callBean != null && callBean.semantic != null && callBean.semantic.slots != null) {

                    String callee = callBean.semantic.slots.call.num;

                    // Without an empty check, "" counts as numeric here, so an empty callee gets
                    // the "numbers not supported" reply rather than a search.
                    if (isNumeric(callee)) {
                        //是数字拨号
                        MaskMessage mDeviceMessage = new MaskMessage("网络电话不支持数字哦", MaskMessage.UserType.AI);
                        MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);

                    } else {
                        // A null result gives no reply at all. An empty list gives the not-found
                        // message.
                        List<IM800Contact> list = FriendListUtil.searchJallatecFriendList("", "", callee);

                        if (list != null && list.size() > 1) {
                            final List<String> contacts = new ArrayList<String>();

                            for (int i = 0; i < list.size(); i++) {
                                MaskMessage messageName = new MaskMessage(callee, MaskMessage.UserType.AI);
                                MessageStore.getInstance().addMessageAndSpeak(messageName, false);

                                String jid = list.get(i).getUserProfile().getJID();
                                MaskMessage messageNumber = new MaskMessage(PhoneNumberUtils.extractNumberBeforeAt(jid), MaskMessage.UserType.AI);
                                MessageStore.getInstance().addMessageAndSpeak(messageNumber, false);
                            }

                            // 播报查到的个数，请用户选择第几个
                            BroadcastPhrases.speakWithCallback(
                                    "一共为您查到" + list.size() + "个" + callee
                                            + ",请说出您需要拨打第几个", new IflytekManager.TtsCallback() {
                                        @Override
                                        public void onStatus(int progress) {
                                            IflytekOrderActivity.orderAdapter.refresh();
                                        }
                                    });

                            // Same one-shot 6101 picker as the other two. It calls the chosen
                            // friend through sendCallToContact.
                            final String displayName = callee;
                            Map<Integer, TextHandler> contactSelect = new HashMap<Integer, TextHandler>();
                            contactSelect.put(6101, new TextHandler() {

                                @Override
                                public void handle(String text) {
                                    IflytekOrderHandler.getInstance().replyCallbacks.remove(6101);

                                    int selectedIndex = IflytekOrderHandler.this.parseOrdinal(text);

                                    // The spoken answer is 1-based. For example, with 2 matches an
                                    // answer of 2 calls index 1; an answer of 3 gets the "not that
                                    // many" message.
                                    if (selectedIndex > 0 && list.size() >= selectedIndex) {

                                        sendCallToContact(list, selectedIndex - 1);

                                    } else {
                                        // 提示没有这么多个联系人
                                        MaskMessage messageList = new MaskMessage("没有这么多个" + (displayName == null ? "联系人" : displayName) + "呢", MaskMessage.UserType.AI);
                                        MessageStore.getInstance().addMessage(messageList);
                                    }
                                }
                            });

                            IflytekOrderHandler.getInstance().addReplyCallbacks(contactSelect);

                        } else if (list != null && list.size() > 0) {
                            // Exactly one match: it is called without asking.
                            sendCallToContact(list, 0);

                        } else if (list != null && list.size() == 0) {
                            // 没有找到该联系人的电话
                            MaskMessage mDeviceMessage = new MaskMessage("没有找到" + (callee == null ? "您说" : callee) + "的电话,请再说一次", MaskMessage.UserType.AI);
                            MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);

                            LogUtils.info("[语音指令]该网络电话联系人没有号码");
                        }
                    }
                } else {
                    //没有找到您说的联系人,请再说一次！
                    MaskMessage mDeviceMessage = new MaskMessage("没有找到您说的联系人,请再说一次", MaskMessage.UserType.AI);
                    MessageStore.getInstance().addMessageAndSpeak(mDeviceMessage, true);

                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }

            return false;
        }

        /**
         * Starts a network call to the contact's JID through CallManager.makeOnnetCall, then calls
         * notifyCallFinished.
         */
        private void sendCallToContact(List<IM800Contact> list, int selectedIndex) {
            IM800Contact contact = list.get(selectedIndex);
            String jid = contact.getUserProfile().getJID();

            CallManager.makeOnnetCall(getActivity(), jid);
            notifyCallFinished();
        }
    }

    /**
     * Returns true at once; parsing and searching happen afterwards on background threads.
     */
    private class PlayMusicCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {
            // Posts the processing toast first, then parses, then hands only the song name to
            // playMusic, which starts a second thread for the search itself.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        handler.sendEmptyMessage(8193);
                        GsonUtil gsonUtil = new GsonUtil();
                        IflyedkMusicBean musicBean = gsonUtil.fromJson(text, IflyedkMusicBean.class);
                        if (musicBean != null && (musicBean.semantic != null || musicBean.semantic.slots != null)) {
                            // Only the music name slot is used, so the search goes by song with no
                            // artist to filter on.
                            String song = musicBean.semantic.slots.music.name;

                            // The Activity is checked only here, when the search starts. The
                            // toasts and screens that follow look it up again later.
                            if (getActivity() != null) {

                                playMusic(song, null);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logError("命令词解析异常", e);
                    }
                }
            }.start();

            return true;
        }
    }

    /**
     * Opens SearchActivity with the spoken music name, except when the name equals the literal 一搜,
     * in which case nothing opens. Returns true either way.
     */
    private class SearchMusicCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            try {
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkMusicBean musicBean = gsonUtil.fromJson(text, IflyedkMusicBean.class);
                if (musicBean != null && musicBean.semantic != null && musicBean.semantic.slots != null) {

                    String music = musicBean.semantic.slots.music.name;

                    if (getActivity() != null) {
                        if (!"一搜".equals(music)) {
                            searchMusicByArtist(music);
                        }

                    }
                }
            } catch (Exception e) {
                LogUtils.logError("命令词解析异常", e);
            }
            return true;
        }


    }

    /**
     * 打开搜索
     */
    private class OpenSearchActivityCallback implements TextMatcher {

        /**
         * Registered under 8019 and behaves the same as OpenSearchCallback.
         */
        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(intent);
            }

            return true;
        }

    }

    /**
     * 地点解析成功后规划到该点的路线
     */
    private GeocodeHelper.GeocodeCallback geocodeListener = new GeocodeHelper.GeocodeCallback() {
        @Override
        public void onRegeocodeResult(RegeocodeResult regeocodeResult) {
        }

        @Override
        public void onLatLonPoint(final LatLonPoint point) {
            if (point != null) {
                if (point.getLatitude() != 0.0 && point.getLatitude() != 0.0) {
                    if (getActivity() != null && getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("poiItem", new LatLng(point.getLatitude(), point.getLongitude()));
                                bundle.putInt("plantype", 1);
                                Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                            }
                        }));
                    }
                } else {
                    Toast.makeText(getActivity(), "地点解析失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "地点解析失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 开始导航
     */
    private class StartNaviCallback implements TextMatcher {

        /**
         * Runs only when the held Activity is a BaseActivity. The work happens in the
         * ResultCallback passed with the location permission request, and the callback's result
         * argument is not read.
         */
        @Override
        public boolean matches(String text) {
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        final AMapNavi aMapNavi = AMapNavi.getInstance(getActivity());
                        AMapNaviPath aMapNaviPath = aMapNavi.getNaviPath();

                        // NaviActivity resumes only if the navi_exist preference is true and
                        // AMapNavi still holds a path. Otherwise PlaceChooseActivity opens.
                        boolean exist = SpHelper.getBoolean2(getActivity(), "map_navi", "navi_exist", false);

                        if (!exist || aMapNaviPath == null) {
                            // Reset so that a stored true cannot outlive a path that AMapNavi no
                            // longer holds.
                            SpHelper.putBoolean(getActivity(), "map_navi", "navi_exist", false);
                            final Intent intent = new Intent(getActivity(), PlaceChooseActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            final Intent intent = new Intent(getActivity(), NaviActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                }));
            }


            return true;
        }
    }

    /**
     * 回家
     */
    private class NavigateToHomeCallback implements TextMatcher {

        /**
         * Inside the location permission callback, it reads the saved home coordinates as strings
         * from the quick_address preferences.
         */
        @Override
        public boolean matches(String text) {

            LogUtils.debug("语音-回家：" + text);
            if (getActivity() != null && getActivity() instanceof BaseActivity) {

                ((BaseActivity) getActivity()).requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        Bundle bundle = new Bundle();
                        Intent intent;
                        // Both values non-empty: RoutePlanActivity opens with plantype 1 and a
                        // LatLng poiItem. Otherwise SettingPlaceActivity opens with flag gohome. A
                        // stored value that is not a number makes parseDouble throw inside the
                        // callback.
                        if (!(StringUtil.isEmpty(SpHelper.getString2(getActivity(), "quick_address", "gohomelatitude")))
                                && !(StringUtil.isEmpty(SpHelper.getString2(getActivity(), "quick_address", "gohomelongitude")))) {
                            double goHomeLatitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gohomelatitude"));
                            double goHomeLongitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gohomelongitude"));
                            bundle.putParcelable("poiItem", new LatLng(goHomeLatitude, goHomeLongitude));
                            bundle.putInt("plantype", 1);
                            intent = new Intent(getActivity(), RoutePlanActivity.class);
                            intent.putExtras(bundle);

                        } else {
                            intent = new Intent(getActivity(), SettingPlaceActivity.class);
                            intent.putExtra("flag", "gohome");

                        }
                        // One startActivity serves both branches, since each branch only builds
                        // its own intent.
                        getActivity().startActivity(intent);
                    }
                }));

            }
            return true;
        }
    }

    /**
     * 去公司
     */
    private class NavigateToCompanyCallback implements TextMatcher {

        /**
         * Same flow as NavigateToHomeCallback, but it uses the gocompany preference keys and the
         * gocompany flag.
         */
        @Override
        public boolean matches(String text) {
            LogUtils.debug("语音-公司：" + text);
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        Bundle bundle = new Bundle();
                        Intent intent;
                        // Both company values must be non-empty for a route; otherwise the user is
                        // sent to set the place first.
                        if (!(StringUtil.isEmpty(SpHelper.getString2(getActivity(), "quick_address", "gocompanylatitude")))
                                && !(StringUtil.isEmpty(SpHelper.getString2(getActivity(), "quick_address", "gocompanylongitude")))) {
                            double goCompanyLatitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gocompanylatitude"));
                            double goCompanyLongitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gocompanylongitude"));
                            bundle.putParcelable("poiItem", new LatLng(goCompanyLatitude, goCompanyLongitude));
                            bundle.putInt("plantype", 1);
                            intent = new Intent(getActivity(), RoutePlanActivity.class);
                            intent.putExtras(bundle);

                        } else {
                            intent = new Intent(getActivity(), SettingPlaceActivity.class);
                            intent.putExtra("flag", "gocompany");
                        }

                        getActivity().startActivity(intent);
                    }
                }));


            }
            return true;
        }
    }

    /**
     * 到Y
     */
    private class NavigateToPlaceCallback implements TextMatcher {

        /**
         * Reads only point.y. The literals 家 and 公司 repeat the home and company flows. Any other
         * value opens RoutePlanActivity with plantype 2 and that value as endAddress.
         */
        @Override
        public boolean matches(String text) {
            if (getActivity() != null) {
                LogUtils.debug("语音-到Y：" + text);
                GsonUtil gsonUtil = new GsonUtil();
                IflyekNavi ifuNaviBean = gsonUtil.fromJson(text, IflyekNavi.class);
                if (ifuNaviBean != null) {
                    if (ifuNaviBean.semantic != null && ifuNaviBean.semantic.slots != null) {
                        // A null point slot throws here. There is no try block in this handler, so
                        // nothing catches the exception.
                        String endAddress = ifuNaviBean.semantic.slots.point.y;

                        //语音调到家
                        if ("家".equals(endAddress)) {
                            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        Bundle bundle = new Bundle();
                                        Intent intent;
                                        // These checks test the stored strings only against null,
                                        // while NavigateToHomeCallback tests with
                                        // StringUtil.isEmpty. An empty stored string therefore
                                        // reaches parseDouble here.
                                        if (!(SpHelper.getString2(getActivity(), "quick_address", "gohomelatitude") == null) && !(SpHelper.getString2(getActivity(), "quick_address", "gohomelongitude") == null)) {
                                            double goHomeLatitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gohomelatitude"));
                                            double goHomeLongitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gohomelongitude"));
                                            bundle.putParcelable("poiItem", new LatLng(goHomeLatitude, goHomeLongitude));
                                            bundle.putInt("plantype", 1);
                                            intent = new Intent(getActivity(), RoutePlanActivity.class);
                                            intent.putExtras(bundle);

                                        } else {
                                            intent = new Intent(getActivity(), SettingPlaceActivity.class);
                                            intent.putExtra("flag", "gohome");

                                        }
                                        getActivity().startActivity(intent);
                                    }
                                }));

                            }

                        }
                        //语音调到公司
                        else if("公司".equals(endAddress)){

                            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                                ((BaseActivity) getActivity()).requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        Bundle bundle = new Bundle();
                                        Intent intent;
                                        if (!(SpHelper.getString2(getActivity(), "quick_address", "gocompanylatitude") == null) && !(SpHelper.getString2(getActivity(), "quick_address", "gocompanylongitude") == null)) {
                                            double goCompanyLatitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gocompanylatitude"));
                                            double goCompanyLongitude = Double.parseDouble(SpHelper.getString2(getActivity(), "quick_address", "gocompanylongitude"));
                                            bundle.putParcelable("poiItem", new LatLng(goCompanyLatitude, goCompanyLongitude));
                                            bundle.putInt("plantype", 1);
                                            intent = new Intent(getActivity(), RoutePlanActivity.class);
                                            intent.putExtras(bundle);

                                        } else {
                                            intent = new Intent(getActivity(), SettingPlaceActivity.class);
                                            intent.putExtra("flag", "gocompany");

                                        }
                                        getActivity().startActivity(intent);
                                    }
                                }));

                            }

                        }
                        else{

                            // No permission request on this path; the address text is passed on
                            // unresolved for RoutePlanActivity to handle.
                            Bundle bundle = new Bundle();
                            bundle.putString("endAddress", endAddress);
                            bundle.putInt("plantype", 2);
                            Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
                            intent.putExtras(bundle);
                            getActivity().startActivity(intent);
                        }

                    }
                }
            }
            return true;
        }
    }

    /**
     * X到Y
     */
    private class NavigateXToYCallback implements TextMatcher {

        /**
         * Reads point.x and point.y from the parsed IflyekNavi, inside the Activity null check.
         */
        @Override
        public boolean matches(String text) {

            if (getActivity() != null) {
                LogUtils.debug("语音-X到Y：" + text);
                GsonUtil gsonUtil = new GsonUtil();
                IflyekNavi ifuNaviBean = gsonUtil.fromJson(text, IflyekNavi.class);
                if (ifuNaviBean != null) {
                    if (ifuNaviBean.semantic != null && ifuNaviBean.semantic.slots != null) {

                        String startAddress = ifuNaviBean.semantic.slots.point.x;
                        String endAddress = ifuNaviBean.semantic.slots.point.y;

                        // Always sends plantype 3 with both values, whatever they contain.
                        // routePlan, by contrast, chooses the plan type from which addresses are
                        // present.
                        Bundle bundle = new Bundle();
                        bundle.putString("startAddress", startAddress);
                        bundle.putString("endAddress", endAddress);
                        bundle.putInt("plantype", 3);
                        Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }
                }
            }
            return true;
        }
    }

    /**
     * 7000
     */
    private class MapRouteCallback implements TextMatcher {
        /**
         * Converts the slot locations into address strings for routePlan. A missing startLoc or
         * endLoc throws, and the catch below logs it.
         */
        @Override
        public boolean matches(String text) {
            try {
                LogUtils.debug("匹配讯飞通用场景-map-route成功===" + text);
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkMapBean mMapBean = gsonUtil.fromJson(text, IflyedkMapBean.class);
                if (mMapBean != null) {
                    if (mMapBean.semantic != null && mMapBean.semantic.slots != null) {

                        IflyedkMapBean.EndLoc endLoc = mMapBean.semantic.slots.endLoc;
                        IflyedkMapBean.StartLocation startLoc = mMapBean.semantic.slots.startLoc;

                        String startAddress = "";
                        String endAddress = "";
                        // LOC_POI takes poi and LOC_BASIC takes city. The CURRENT_POI and
                        // CURRENT_CITY markers become null, which routePlan treats as no address.
                        // Any other type leaves "". For example, start LOC_BASIC with city
                        // CURRENT_CITY and end LOC_POI with poi "Station" gives routePlan(null,
                        // "Station"), and therefore plantype 2.
                        if ("LOC_POI".equals(startLoc.type)) {
                            startAddress = !"CURRENT_POI".equals(startLoc.poi) ? startLoc.poi : null;
                        }
                        if ("LOC_BASIC".equals(startLoc.type)) {
                            startAddress = !"CURRENT_CITY".equals(startLoc.city) ? startLoc.city : null;
                        }
                        if ("LOC_POI".equals(endLoc.type)) {
                            endAddress = !"CURRENT_POI".equals(endLoc.poi) ? endLoc.poi : null;
                        }
                        if ("LOC_BASIC".equals(endLoc.type)) {
                            endAddress = !"CURRENT_CITY".equals(endLoc.city) ? endLoc.city : null;
                        }

                        LogUtils.debug("匹配讯飞通用startaddress======" + startAddress + "endAddress====" + endAddress);
                        // An end address that is null or empty makes routePlan start
                        // RoutePlanActivity with no extras.
                        routePlan(startAddress, endAddress);


                    }
                }

            } catch (Exception e) {
                LogUtils.logException(e);
            }


            return true;
        }
    }

    /**
     * 8201-native-music
     */
    private class NativeMusicCallback implements TextMatcher {

        /**
         * Chooses between playback and search from operation and the slots. With both song and
         * artist, play searches by song and prefers results whose artist contains the artist.
         * Search opens SearchActivity with the two joined without a separator; for example, song
         * "S" and artist "A" give "SA".
         */
        @Override
        public boolean matches(String text) {

            if (text != null && !"".equals(text)) {
                try {
                    GsonUtil gsonUtil = new GsonUtil();
                    IflyedkMusic nativeMusicBean = gsonUtil.fromJson(text, IflyedkMusic.class);

                    if (nativeMusicBean != null) {
                        if(nativeMusicBean.semantic != null) {
                            LogUtils.debug("IflytekOrderTreated.IflyedkMusicCallBack mMusicBean = " + nativeMusicBean);
                            if (nativeMusicBean.semantic.slots != null) {
                                IflyedkMusic.Slots musicSlot = nativeMusicBean.semantic.slots;

                                String artist = musicSlot.artist;
                                String song = musicSlot.song;

                                LogUtils.debug("IflyedkNativeMusic artist = " + artist + " song = " + song);
                                if (StringUtil.isNotEmpty(song) && StringUtil.isNotEmpty(artist)) {
                                    LogUtils.debug("IflyedkNativeMusic 歌手和歌曲名 ");
                                    // equals with a null operation is false, so a missing
                                    // operation is treated as search.
                                    if (IflyedkMusic.Operation.PLAY.equals(nativeMusicBean.operation)) {
                                        LogUtils.debug("IflyedkNativeMusic play ");
                                        playMusic(song, artist);
                                    } else {
                                        LogUtils.debug("IflyedkNativeMusic search ");
                                        searchMusicByArtist(song + artist);
                                    }

                                } else {
                                    LogUtils.debug("IflyedkNativeMusic 只有歌曲名或者歌手 ");
                                    // With only one slot filled, the artist is preferred. With
                                    // neither, name is "": play then posts the not-found toast,
                                    // and search opens SearchActivity with an empty query.
                                    String name = getArtistOrSongName(nativeMusicBean);
                                    if (IflyedkMusic.Operation.PLAY.equals(nativeMusicBean.operation)) {
                                        LogUtils.debug("IflyedkNativeMusic 播放 ");
                                        playMusic(name, null);
                                    } else {
                                        LogUtils.debug("IflyedkNativeMusic 搜索 ");
                                        searchMusicByArtist(name);
                                    }
                                }
                            } else {
                                LogUtils.error("对象不能为空");
                            }
                        }


                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }

            return true;

        }

    }
    private class PauseMusicCallback implements TextMatcher {

        @Override
        public boolean matches(String text) {

            if (PlayServiceHelper.getAudioPlayService() != null && PlayServiceHelper.getAudioPlayService().isPlaying()) {
            }


            return true;
        }
    }

}
