/*
 * Turns parsed voice-command JSON into app actions through one shared instance. The constructor
 * fills mIflytekAppCallBacks once, mapping integer command codes to handler objects. A caller
 * looks up a code and passes the raw JSON to that handler. Handlers parse the JSON with GsonUtil
 * into bean classes, then open screens, change the music-stream volume, search and start audio on
 * background threads, plan routes, send chat messages or place calls. When a contact name matches
 * several entries, the handler lists them, asks which one, and registers a one-shot handler under
 * 6101 in mIflytekSceneCallBacks; getNumber reads the spoken ordinal. Handlers act through the
 * Activity last passed to init, and most of them do nothing until init has been called.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.Manifest;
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
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumFormat;
import cn.com.jallatec.xiaoka.communicate.view.AiChatActivity;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.communicate.view.DialingActivity;
import cn.com.jallatec.xiaoka.communicate.view.JallatecFriendActivity;
import cn.com.jallatec.xiaoka.domain.CategoryType;
import cn.com.jallatec.xiaoka.domain.CationList;
import cn.com.jallatec.xiaoka.domain.ListNumberBean;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkCallBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkMapBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkMusicBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkNativeMusic;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkSms;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyedkViewBean;
import cn.com.jallatec.xiaoka.iflytek.bean.IflyekNavi;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.iflytek.speech.util.IatViewCallBack;
import cn.com.jallatec.xiaoka.interfaces.JallatecManager;
import cn.com.jallatec.xiaoka.interfaces.PermissionGrantResult;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.activity.PlaceChooseActivity;
import cn.com.jallatec.xiaoka.map.activity.RoutePlanActivity;
import cn.com.jallatec.xiaoka.map.activity.SettingPlaceActivity;
import cn.com.jallatec.xiaoka.map.util.GeogEncodeUtil;
import cn.com.jallatec.xiaoka.music.constant.KaolaConstant;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.manager.AudioPlayServiceManager;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.InputUtil;
import cn.com.jallatec.xiaoka.music.utils.KaolaReq;
import cn.com.jallatec.xiaoka.music.utils.KuwoReq;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.SearchActivity;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.StartActivityUtil;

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

/**
 * 处理指令实现类
 */
public class IflytekOrderTreated {

    /**
     * Created lazily by getInstance. All callers share it, so its tables and mHintHandler live for
     * the whole process.
     */
    private static IflytekOrderTreated mIflytekOrderTreated;
    /**
     * Held weakly so this long-lived singleton does not keep a finished screen alive. It is
     * replaced on every init call, so the most recent caller's Activity is the one used. It is
     * null until init runs.
     */
    private WeakReference<Activity> mActivityWeakRef;
    /**
     * 所有场景下的指令
     */
    public Map<Integer, IflytekOrderAppCallBack> mIflytekAppCallBacks = new HashMap<>();

    /**
     * 当前场景的指令
     */
    public Map<Integer, IflytekOrderCallBack> mIflytekSceneCallBacks = new HashMap<>();

    /**
     * Holds at most one blurred handler. addBlurredCallBacks overwrites it with each map entry it
     * visits, and clearBlurredCallBacks nulls it only while isShowMask is false.
     */
    public IflytekOrderBlurredCallBack mIflytekBlurredCallBacks;


    /**
     * While true, clearSceneCallBacks and clearBlurredCallBacks leave their tables untouched. In
     * that state addSceneCallBacks merges the new handlers into the existing ones, and a handler
     * with the same key overwrites the old one, instead of replacing the whole set.
     */
    public static boolean isShowMask = false;//mask的开关
    /**
     * What value SHOW_DIALOG and DISMISS_DIALOG have matters only to mHintHandler's switch. They
     * are posted from background search threads so that the toasts are raised on the handler's own
     * thread.
     */
    public static final int SHOW_DIALOG = 0x2001;
    public static final int DISMISS_DIALOG = 0x2002;
    /**
     * The no-argument Handler binds to the Looper of the thread that runs this field's
     * initializer. That thread is the one that first calls getInstance, and it must already have a
     * Looper. Worker threads in this class post here rather than showing toasts themselves.
     */
    public Handler mHintHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception raised while showing a toast, for example when no Activity is
            // registered, is logged and swallowed. This keeps a late message from crashing the
            // handler's thread.
            try {
                switch (msg.what) {
                    // Posted by SearchMusicPlayCallBack before it parses anything, so this toast
                    // appears even for commands that later turn out to be unusable.
                    case SHOW_DIALOG:
                        LogUtils.info("[播放音乐dialog]loadingShow();");
                        Toast.makeText(getActivity(), "正在为您处理，请稍后。。。", Toast.LENGTH_SHORT).show();

                        break;
                    // Posted when a search returns nothing or when the Kuwo result chosen has no
                    // aid. On the Kaola path a failure produces no toast.
                    case DISMISS_DIALOG:
                        Toast.makeText(getActivity(), "未找到您说的音乐", Toast.LENGTH_SHORT).show();
                        LogUtils.info("[播放音乐dialog]loadingDissmiss();");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logError("[activity提示handler]", e);
            }
        }
    };

    /**
     * This static value becomes "isKuwo" in this class when the KuwoReq search returns results,
     * and is cleared when the search falls back to KaolaReq. onClick reads it to choose between the
     * direct-play path and the detail-fetch path in inten.
     */
    public static String TYPE;

    /**
     * The constructor is private and registers every app-wide handler, so the command table is
     * complete before getInstance hands out the instance.
     */
    private IflytekOrderTreated() {
        addAllTreated();
    }

    /**
     * Returns the shared instance and builds it on the first call. Building it also creates
     * mHintHandler on the calling thread.
     */
    public static IflytekOrderTreated getInstance() {
        Object mLockObj = new Object();
        synchronized (mLockObj) {
            if (mIflytekOrderTreated == null) {
                mIflytekOrderTreated = new IflytekOrderTreated();
            }
        }
        return mIflytekOrderTreated;
    }

    /**
     * Each screen that should receive voice actions calls this method. The weak reference is
     * replaced each time, so handlers always start screens from the last registered Activity.
     */
    public void init(Activity activity) {
        mActivityWeakRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {

        // Returns null before init has ever run, or after the registered Activity has been
        // garbage-collected. Handlers test for this before most startActivity calls.
        return mActivityWeakRef == null ? null : mActivityWeakRef.get();
    }

    /**
     * 添加所有场景下的指令
     */
    public void addAllTreated() {

        // Codes are grouped by use: 1001–1011 open screens, 2001–2004 change or mute the music
        // volume, 3002/4001/8201/8019 search or play music, 5001/5003 place calls, 6004 sends a
        // message, 7000–7005 handle maps, and 8006 is next track. Each code appears once, and a
        // repeated put would silently replace the earlier handler.
        mIflytekAppCallBacks.put(4001, new SearchMusicPlayCallBack());

        mIflytekAppCallBacks.put(5001, new ACallFromNumberCallBack());
        mIflytekAppCallBacks.put(6004, new SendMessageFromNumberCallBack());

        mIflytekAppCallBacks.put(1001, new OpenHomeCallBack());
        mIflytekAppCallBacks.put(1002, new OpenMessageListCallBack());
        mIflytekAppCallBacks.put(1003, new OpenBennCallListCallBack());
        mIflytekAppCallBacks.put(1004, new OpenPhoneBookCallBack());
        mIflytekAppCallBacks.put(1005, new OpenJallatecFriendsCallBack());
        mIflytekAppCallBacks.put(1006, new OpenKeypadCallBack());
        mIflytekAppCallBacks.put(1007, new OpenMusicCallBack());
        mIflytekAppCallBacks.put(1008, new OpenMusicRadarCallBack());
        mIflytekAppCallBacks.put(1009, new OpenMusicCollectCallBack());
        mIflytekAppCallBacks.put(1010, new OpenMusicSearchCallBack());
        mIflytekAppCallBacks.put(1011, new OpenMusicPlayCallBack());
        mIflytekAppCallBacks.put(2001, new SoundAddCallBack()); //声音加
        mIflytekAppCallBacks.put(2002, new SoundReduceCallBack()); //声音减
        mIflytekAppCallBacks.put(2003, new QuietCallBack()); //静音
        mIflytekAppCallBacks.put(2004, new CancelQuietCallBack()); //取消静音
        mIflytekAppCallBacks.put(3002, new SearchMusicCallBack());
        mIflytekAppCallBacks.put(7005, new OpenSatnavCallBack());
        mIflytekAppCallBacks.put(8019, new OpenMusicSearchNotParam());
        //进行地图相关回调
        mIflytekAppCallBacks.put(7001, new SantnavGoHomeCallBack());
        mIflytekAppCallBacks.put(7002, new SantnavGoToFirmCallBack());
        mIflytekAppCallBacks.put(7003, new SantnavXtoYCallBack());
        mIflytekAppCallBacks.put(7004, new XtoYCallBack());

        mIflytekAppCallBacks.put(5003, new IntelCallCallBack());//使用网络电话拨打电话
        mIflytekAppCallBacks.put(7000, new IflytekMapCallBack());//使用高德导航

        mIflytekAppCallBacks.put(8201, new IflyedkMusicCallBack());//讯飞音乐指令

        mIflytekAppCallBacks.put(8006, new NextPlayCallCallBack());//下一曲
    }

    /**
     * 添加场景指令
     *
     * @param mIflytekOrderCallBack
     */
    public void addSceneCallBacks(Map<Integer, IflytekOrderCallBack> mIflytekOrderCallBack) {
        // Clears the old set first, so the new map normally replaces every previous scene handler,
        // including any pending 6101 choice. Under isShowMask the two sets are merged instead.
        clearSceneCallBacks();
        mIflytekSceneCallBacks.putAll(mIflytekOrderCallBack);
    }

    /**
     * 模糊指令
     *
     * @param mIflytekOrderAppCallBack
     */
    public void addBlurredCallBacks(Map<Integer, IflytekOrderBlurredCallBack> mIflytekOrderAppCallBack) {
        // Visits entries in HashMap order and reassigns the single field each time. With one entry
        // that entry is kept; with several, the last one visited wins.
        for (Integer mType : mIflytekOrderAppCallBack.keySet()) {
            mIflytekBlurredCallBacks = mIflytekOrderAppCallBack.get(mType);
        }
    }

    /**
     * 清除场景的指令
     */
    public void clearSceneCallBacks() {

        // The mask state protects scene handlers from being cleared while the mask is showing.
        if (!isShowMask) {
            mIflytekSceneCallBacks.clear();
        }
    }

    /**
     * 清除模糊的指令
     */
    public void clearBlurredCallBacks() {

        if (!isShowMask) {
            mIflytekBlurredCallBacks = null;
        }
    }

    /********************************************接口回调**************************************************************/


    /**
     * 打开首页的回调
     */
    public class OpenHomeCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            // The screen-opening handlers that follow share one shape. If no Activity is
            // registered they do nothing; otherwise they start the target screen from it. They
            // report true whether or not a screen was opened.
            if (getActivity() != null) {
                Intent homePageIntent = new Intent(getActivity(), HomeActivity.class);
                getActivity().startActivity(homePageIntent);
            }

            return true;
        }
    }

    /**
     * 打开消息列表的回调
     */
    private class OpenMessageListCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent callHistoryIntent = new Intent(getActivity(), CommunicationActivity.class);
                // START_TAB_NUB selects the opening tab of CommunicationActivity. The three
                // handlers here pass 1, 0 and 2 to the same activity, so the value alone decides
                // which list appears first.
                callHistoryIntent.putExtra("START_TAB_NUB", 1);
                getActivity().startActivity(callHistoryIntent);
            }

            return true;
        }
    }

    /**
     * 打开通话列表的回调
     */
    private class OpenBennCallListCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent callHistoryIntent = new Intent(getActivity(), CommunicationActivity.class);
                callHistoryIntent.putExtra("START_TAB_NUB", 0);
                getActivity().startActivity(callHistoryIntent);
            }

            return true;
        }
    }

    /**
     * 打开通讯录
     */
    public class OpenPhoneBookCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent callHistoryIntent = new Intent(getActivity(), CommunicationActivity.class);
                callHistoryIntent.putExtra("START_TAB_NUB", 2);
                getActivity().startActivity(callHistoryIntent);
            }

            return true;
        }
    }

    /**
     * 打开好友页面
     */
    private class OpenJallatecFriendsCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent callHistoryIntent = new Intent(getActivity(), JallatecFriendActivity.class);
                getActivity().startActivity(callHistoryIntent);
            }

            return true;
        }
    }

    /**
     * 拨号键盘页面
     */
    private class OpenKeypadCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent dialkeyboardIntent = new Intent(getActivity(), DialingActivity.class);
                getActivity().startActivity(dialkeyboardIntent);
            }

            return true;
        }
    }

    /**
     * 音乐搜索（无参数）
     */
    private class OpenMusicSearchNotParam implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(searchIntent);
            }

            return true;
        }
    }

    /**
     * 打开音乐
     */
    private class OpenMusicCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MusicRadioActivity.class);
                // The same START_TAB_NUB extra selects MusicRadioActivity's opening tab. The
                // music, radio and collection handlers pass 0, 1 and 2.
                intent.putExtra("START_TAB_NUB", 0);
                getActivity().startActivity(intent);
            }

            return true;
        }
    }


    /**
     * 音乐电台
     */
    private class OpenMusicRadarCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MusicRadioActivity.class);
                intent.putExtra("START_TAB_NUB", 1);
                getActivity().startActivity(intent);
            }
            return true;
        }
    }

    /**
     * 音乐收藏
     */
    private class OpenMusicCollectCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MusicRadioActivity.class);
                intent.putExtra("START_TAB_NUB", 2);
                getActivity().startActivity(intent);
            }
            return true;
        }
    }

    /**
     * 音乐搜索
     */
    private class OpenMusicSearchCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                getActivity().startActivity(searchIntent);
            }

            return true;
        }
    }

    /**
     * 音乐播放
     */
    private class OpenMusicPlayCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            // Unlike the handlers around it, this one does not check getActivity.
            // StartActivityUtil launches the playing screen by its own means.
            StartActivityUtil.intentToAudioPLayingActivity();
            return true;
        }
    }

    /**
     * 声音加
     */
    private class SoundAddCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // Raises STREAM_MUSIC by one system step. FLAG_SHOW_UI shows the platform volume
                // panel so the user sees the change.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }

            return true;
        }
    }

    /**
     * 声音减小
     */
    private class SoundReduceCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // Lowers STREAM_MUSIC by one system step and shows the volume panel. At zero a
                // further lower request leaves the stream silent.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }

            return true;
        }
    }

    /**
     * 静音
     */
    private class QuietCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // Saves the level only when the stream is audible, so a second mute command cannot
                // overwrite the saved value with 0. For example, volume 7 is saved as 7 and set to
                // 0; a repeat mute sees 0, skips saving, and 7 stays stored for
                // CancelQuietCallBack.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) !=0) {
                    SpUtil.wirteInt(getActivity().getApplicationContext(), "SP_CONFIG_VOLUME_NUM", "VOLUME_NUM",mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    LogUtils.info("[语音指令]存进去的声音:"+mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    // The final flags value 0 mutes without showing the system volume panel.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0 , 0);
                }
            }

            return true;
        }
    }

    /**
     * 取消静音
     */
    private class CancelQuietCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                AudioManager mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                // This value is used only as the default for readInt. Because the branch below
                // runs only when it is 0, a device that was never muted through QuietCallBack
                // reads back 0 and stays silent.
                int currentValume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//获取当前音量。
                // Restores the saved level only when the stream is currently silent. An unmute
                // spoken at a non-zero volume leaves the level the user set.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) ==0) {
                    int num=SpUtil.readInt(getActivity().getApplicationContext(), "SP_CONFIG_VOLUME_NUM", "VOLUME_NUM",currentValume);
                    LogUtils.info("[语音指令]读出来的声音:"+num);
                    // The level saved under SP_CONFIG_VOLUME_NUM/VOLUME_NUM, for example 7, is
                    // applied with no UI flags.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,num, 0);
                }
            }

            return true;
        }
    }

    /**
     * 从关键字搜索音乐（语音指令执行，用搜索音乐的页面）
     *
     *
     */
    private class SearchMusicCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            try {
                GsonUtil gsonUtil = new GsonUtil();
                // A command that cannot be parsed, or that has no semantic or slots, is dropped
                // and still reported as handled.
                IflyedkMusicBean mMusicBean = gsonUtil.fromJson(mOrderContent, IflyedkMusicBean.class);
                if (mMusicBean == null || mMusicBean.semantic == null || mMusicBean.semantic.slots == null) {
                    return true;
                }
                // If the music slot itself is absent, this line throws, and the exception is
                // logged by the catch below.
                String mMusicName = mMusicBean.semantic.slots.music.name;
                // The literal name 一搜 is skipped rather than sent to the search screen. Every
                // other name, including an empty one, opens SearchActivity.
                if (getActivity() != null&&!"一搜".equals(mMusicName)) {
                    searchMusicFromName(mMusicName);
                }
            } catch (Exception ex) {
                LogUtils.logError("命令词解析异常",ex);
            }
            return true;
        }
    }

    /**
     * 从关键字搜索音乐并播放
     *
     *
     */
    private class SearchMusicPlayCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            // The handler returns at once. Parsing and the search it starts both run away from the
            // caller's thread.
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        // Posted before the JSON is checked, so the toast appears even for
                        // commands that end at the early return below, and for those no
                        // DISMISS_DIALOG follows.
                        mHintHandler.sendEmptyMessage(SHOW_DIALOG);
                        GsonUtil gsonUtil = new GsonUtil();
                        IflyedkMusicBean mMusicBean = gsonUtil.fromJson(mOrderContent, IflyedkMusicBean.class);
                        if (mMusicBean == null || mMusicBean.semantic == null || mMusicBean.semantic.slots == null) {
                            return ;
                        }
                        String mMusicName = mMusicBean.semantic.slots.music.name;
                        if (getActivity() != null) {
                            // With a null artist, playMusicFromName searches by name alone and
                            // plays the first hit. It starts another thread, so this thread ends
                            // here.
                            playMusicFromName(mMusicName,null);
                        }
                    } catch (Exception ex) {
                        LogUtils.logError("命令词解析异常",ex);
                    }

                }
            }.start();

            // Reports success before any search result exists. Failures only surface later through
            // mHintHandler.
            return true;
        }
    }


    /**
     * 根据歌手和歌名播放或搜索音乐
     *
     *
     */
    private class IflyedkMusicCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            // An empty command is accepted and ignored, so the caller treats it as handled.
            if (mOrderContent==null||"".equals(mOrderContent)){
                return true;
            }
            try {
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkNativeMusic mMusicBean = gsonUtil.fromJson(mOrderContent, IflyedkNativeMusic.class);
                // Without a semantic block nothing can be chosen. The command is dropped as
                // handled, with no prompt.
                if (mMusicBean == null || mMusicBean.semantic == null) {
                    return true;
                }
                LogUtils.debug("IflytekOrderTreated.IflyedkMusicCallBack mMusicBean = "+mMusicBean);

                if (mMusicBean.semantic.slots != null) {
                    IflyedkNativeMusic.Slots xunfeiSemantic=mMusicBean.semantic.slots;

                    String  artist=xunfeiSemantic.artist;//歌手
                    String song=xunfeiSemantic.song;//歌名

                    LogUtils.debug("IflyedkNativeMusic artist = "+artist+" song = "+song);
                    // isNotBlank also rejects whitespace-only values. The both-present branch runs
                    // only when each slot has visible text.
                    if (StringUtil.isNotBlank(song)&&StringUtil.isNotBlank(artist)){//有歌手和歌曲名
                        LogUtils.debug("IflyedkNativeMusic 歌手和歌曲名 ");

                        // Only an operation equal to Operation.PLAY plays. Any other value,
                        // including null, falls through to the search screen.
                        if (IflyedkNativeMusic.Operation.PLAY.equals(mMusicBean.operation)){//播放
                            LogUtils.debug("IflyedkNativeMusic play ");
                            // The song title is searched alone. The artist is applied afterwards
                            // in onClick or inten to choose among the hits.
                            playMusicFromName(song,artist);
                        }else {//搜索
                            LogUtils.debug("IflyedkNativeMusic search ");
                            // The search text is the two values joined with no separator, so song
                            // "A" and artist "B" search for "AB".
                            searchMusicFromName(song+artist);
                        }
                    }else {//只有歌曲名或者歌手
                        LogUtils.debug("IflyedkNativeMusic 只有歌曲名或者歌手 ");
                        // getMusicName prefers the artist. With artist "B" and no song it returns
                        // "B"; with neither it returns "". A play of "" performs no search and
                        // ends with the DISMISS_DIALOG toast.
                        String mMusicName = getMusicName(mMusicBean);
                        if (IflyedkNativeMusic.Operation.PLAY.equals(mMusicBean.operation)){//播放
                            LogUtils.debug("IflyedkNativeMusic 播放 ");
                            playMusicFromName(mMusicName,null);
                        }else {//搜索
                            LogUtils.debug("IflyedkNativeMusic 搜索 ");
                            searchMusicFromName(mMusicName);
                        }
                    }
                }else {
                    LogUtils.error("对象不能为空");
                }
            } catch (Exception e) {
                // Parse and lookup errors are logged and the command still counts as handled, so
                // no retry prompt is shown.
                LogUtils.logException(e);
            }
            return true;
        }
    }

    /**
     * Returns the artist if present, else the song, else "". It never returns null, so callers can
     * pass the result straight to the play or search path.
     */
    private String getMusicName(IflyedkNativeMusic mMusicBean){
        String mMusicName = "";
        try {
            if (mMusicBean == null || mMusicBean.semantic == null || mMusicBean.semantic.slots == null) {
                mMusicName = "";
            } else {
                if (mMusicBean.semantic.slots.artist!=null&&!"".equals(mMusicBean.semantic.slots.artist)){
                    mMusicName = mMusicBean.semantic.slots.artist;
                }else if (mMusicBean.semantic.slots.song!=null&&!"".equals(mMusicBean.semantic.slots.song)){
                    mMusicName = mMusicBean.semantic.slots.song;
                }else {
                    mMusicName="";
                }
            }
        }catch (Exception e){

        }
        return mMusicName;
    }


    /**
     * The extra is keyed "artist" even when it carries a song title or a song-plus-artist string.
     * SearchActivity receives whatever text the caller chose.
     */
    private void searchMusicFromName(String mMusicName){
        LogUtils.debug("IflytekOrderTreated.searchMusicFromName");
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("artist", mMusicName);
        getActivity().startActivity(intent);
    }

    /**
     * searchKeywords hands back its list synchronously, so this thread keeps both the lookup and
     * the choice of a track off the caller's thread. Both parameters are final because the
     * anonymous thread captures them.
     */
    private void playMusicFromName(final String mMusicName, final String artist) {
        new Thread() {
            public void run() {
                super.run();
                List<AudioBean> audioBeen = null;
                LogUtils.debug("IflyedkNativeMusic playMusicFromName artist = "+artist);
                // Three cases lead to a search. Artist-only searches by artist, title-only by
                // title, and both searches by title with the artist kept for matching. With
                // neither present, audioBeen stays null and the failure toast is posted.
                if (StringUtil.isNotBlank(artist)&&StringUtil.isBlank(mMusicName)){
                    LogUtils.debug("IflyedkNativeMusic playMusicFromName 有作者名 没有 歌曲名 ");
                    audioBeen=searchKeywords(artist);
                }else if (StringUtil.isNotBlank(mMusicName)&&StringUtil.isBlank(artist)){
                    LogUtils.debug("IflyedkNativeMusic playMusicFromName 有歌曲名 没有作者名 ");
                    audioBeen=searchKeywords(mMusicName);
                }else if (StringUtil.isNotBlank(mMusicName)&&StringUtil.isNotBlank(artist)){
                    LogUtils.debug("IflyedkNativeMusic playMusicFromName 有歌曲名 有作者名 ");
                    audioBeen=searchKeywords(mMusicName);
                }
                // Both a null result (blank keyword) and an empty list end in the DISMISS_DIALOG
                // toast. Only a non-empty list reaches onClick, which relies on index 0 existing.
                if (audioBeen != null && audioBeen.size() > 0) {
                    LogUtils.debug("[语音指令] 搜索歌名播放 audioBeen size "+audioBeen.size());

                    // onClick runs on this worker thread and reads the static TYPE that the
                    // searchKeywords call just above left behind.
                    onClick(audioBeen,artist);
                } else {
                    LogUtils.debug("[语音指令] 搜索歌名播放 audioBeen==null");

                    mHintHandler.sendEmptyMessage(DISMISS_DIALOG);
                }
            }
        }.start();
    }

    /**
     * 按关键字搜索，先查酷我，没有结果再查考拉
     *
     * @param text
     * @return
     */
    public List<AudioBean> searchKeywords(String text) {
        // Returns null for a blank keyword. Otherwise it returns the KuwoReq list if that list is
        // non-empty, or whatever KaolaReq returns, which may itself be null or empty.
        List<AudioBean> mList = new ArrayList<>();
        LogUtils.debug("IflytekOrderTreated#searchKeywords text=" + text);
        if (StringUtil.isBlank(text)) {
            LogUtils.info("搜索关键字不能为空");
            mList = null;
        } else {
            CategoryType searchCategoryType = new CategoryType();
            searchCategoryType.result = new CategoryType.Result();
            searchCategoryType.result.list = new ArrayList<>();
            // KuwoReq is tried first. Its result decides both the returned list and the TYPE
            // marker that later routes the choice of a track.
            mList = KuwoReq.searchMusicApi(text, 0, 10, false);
            if (mList != null && mList.size() > 0) {
                // TYPE is static and shared by every search. onClick and inten therefore follow
                // whichever source the most recent searchKeywords call used.
                TYPE = "isKuwo";
            } else {
                TYPE = null;
                // The fallback runs when KuwoReq returns null or an empty list. BaseApplication's
                // context is used, so no Activity is needed for the search itself.
                mList = KaolaReq.searchAllKeywords(BaseApplication.getContext(), text,
                        KaolaConstant.SouceType_Interface4.Issue.getType(), "1", "10");
            }
            LogUtils.debug("TYPE=" + TYPE);
        }
        return mList;
    }

    /**
     * 从搜索结果中选出一首播放，有歌手时按歌手匹配
     */
    private void onClick(List<AudioBean> mList, String artist) {
        LogUtils.debug("IflytekOrderTreated.onClick TYPE=" + TYPE + ", artist=" + artist);
        // Kuwo hits can be played directly from the list entry. Other hits go through inten, which
        // first fetches the full detail.
        if ("isKuwo".equals(TYPE)) {
            AudioBean audioBean = null;
            if (StringUtil.isNotBlank(artist)) {
                LogUtils.debug("匹配作者");
                // Picks the first entry whose artist contains the spoken artist as a substring.
                // For example, the spoken "A" matches a stored artist "A&B". Null entries and
                // blank artists are skipped.
                for (int i = 0; i < mList.size(); i++) {
                    if (mList.get(i) != null && StringUtil.isNotBlank(mList.get(i).artist)
                            && mList.get(i).artist.contains(artist)) {
                        audioBean = mList.get(i);
                        break;
                    }
                }
            } else {
                LogUtils.debug("不需要匹配作者");
                // With no artist to match, the first hit is taken. The caller guarantees the list
                // is non-empty.
                audioBean = mList.get(0);
            }
            // If no entry matched the artist, or the chosen entry lacks an aid, nothing is played
            // and the failure toast is posted.
            if (audioBean != null && !StringUtil.isBlank(audioBean.aid)) {
                AudioPlayService audioPlayService = AudioPlayServiceManager.getInstance();
                LogUtils.debug("[IflytekOrderTreated.onClick] audioPlayService=" + audioPlayService);
                // If the playback service is not available, the command ends silently with no
                // toast.
                if (audioPlayService != null) {
                    Intent intentPlay = new Intent(BaseApplication.getContext(), PlaySearchActivity.class);
                    // Playback is queued before the screen opens. If no Activity is registered,
                    // audio can start without the search-play screen appearing.
                    PlayController.getInstance().startPlayAddBean(audioBean, PlayerConstant.PlayType.SEARCH);
                    if (getActivity() != null) {
                        getActivity().startActivity(intentPlay);
                    }
                }
            } else {
                mHintHandler.sendEmptyMessage(DISMISS_DIALOG);
            }
        } else {
            inten(mList, artist);
        }
    }

    /**
     * 考拉结果：取详情后播放
     */
    private void inten(List<AudioBean> list, String artist) {
        String qid = null;
        // Same selection rule as the Kuwo path, using the aid of the matching entry. If nothing
        // matches, qid stays null and is still sent to the detail request.
        if (StringUtil.isNotBlank(artist)) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).artist != null && list.get(i).artist.contains(artist)) {
                    qid = list.get(i).aid;
                    break;
                }
            }
        } else {
            qid = list.get(0).aid;
        }
        LogUtils.debug("[IflytekOrderTreated.inten] 点击某一期：position=0, qid=" + qid);
        final String finalQid = qid;
        // The detail request runs on yet another thread. A failure here produces only log output
        // and no user toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = KaolaReq.getAudioDetai(JallatecManager.getInstance().getApplicationContext(),
                            finalQid, null);
                    LogUtils.debug("getAudioDetail response=" + response);
                    AudioBean audioBean = null;
                    try {
                        // The response is a JSON object whose "result" field holds the AudioBean.
                        // A JSONException leaves audioBean null, so nothing is played.
                        String result = new JSONObject(response).getString("result");
                        Gson gson = new Gson();
                        audioBean = gson.fromJson(result, AudioBean.class);
                    } catch (JSONException e) {
                        LogUtils.logError("讯飞处理回调接口.inten", e);
                    }
                    AudioPlayService audioPlayService = AudioPlayServiceManager.getInstance();
                    LogUtils.debug("[IflytekOrderTreated.inten] audioPlayService=" + audioPlayService);
                    // Starts the fetched bean through PlayController only when both the detail and
                    // the playback service exist. The screen opens only if an Activity is
                    // registered.
                    if (audioBean != null && audioPlayService != null) {
                        LogUtils.debug("albumId=" + audioBean.albumId + ", aid=" + audioBean.aid);
                        LogUtils.debug("duation---" + audioBean.duration);
                        Intent intentPlay = new Intent(BaseApplication.getContext(), PlaySearchActivity.class);
                        PlayController.getInstance().startPlayAddBean(audioBean, PlayerConstant.PlayType.SEARCH);
                        if (getActivity() != null) {
                            getActivity().startActivity(intentPlay);
                        }
                    }
                } catch (IOException e) {
                    LogUtils.logError("讯飞处理回调接口.inten", e);
                }
            }
        }).start();
    }

    /**
     * 导航回家
     */
    private class SantnavGoHomeCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            LogUtils.debug("语音-回家：" + mOrderContent);
            // The location permission check is a BaseActivity method. If the registered Activity
            // is another type, the command is accepted but nothing happens.
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).checkDangerPermissions(new PermissionCheck
                        (Manifest.permission.ACCESS_FINE_LOCATION, new PermissionGrantResult() {
                    @Override
                    public void permissionGranted(String permission) {
                        // Runs only after ACCESS_FINE_LOCATION has been granted, possibly after a
                        // system prompt, so getActivity may refer to a different screen by then.
                        Bundle bundle = new Bundle();
                        Intent intent;
                        // The home point is stored as two strings in the quick_address file. Both
                        // must be non-blank to plan a route; otherwise SettingPlaceActivity opens
                        // with flag gohome so the user can set it.
                        if (!StringUtil.isBlank(SpUtil.spReadStr(getActivity(), "quick_address", "gohomelatitude"))
                                && !StringUtil.isBlank(SpUtil.spReadStr(getActivity(), "quick_address", "gohomelongitude"))) {
                            // The stored text is parsed back into degrees, for example "31.2"
                            // becomes 31.2. plantype 1 tells RoutePlanActivity that poiItem
                            // carries a ready LatLng destination.
                            double mGoHomeLatitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gohomelatitude"));
                            double mGoHomeLongitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gohomelongitude"));
                            LatLng endLatLng = new LatLng(mGoHomeLatitude, mGoHomeLongitude);
                            bundle.putParcelable("poiItem", endLatLng);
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
            return true;
        }
    }

    /**
     *导航去公司
     */
    private class SantnavGoToFirmCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            LogUtils.debug("语音-公司：" + mOrderContent);
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).checkDangerPermissions(new PermissionCheck
                        (Manifest.permission.ACCESS_FINE_LOCATION, new PermissionGrantResult() {
                    @Override
                    public void permissionGranted(String permission) {
                        Bundle bundle = new Bundle();
                        Intent intent;
                        // Same flow as going home, but with the gocompany* coordinates and the
                        // gocompany flag for SettingPlaceActivity.
                        if (!StringUtil.isBlank(SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylatitude")) && !StringUtil.isBlank(SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylongitude"))) {
                            double mGoCompanyLatitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylatitude"));
                            double mGoCompanyLongitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylongitude"));
                            LatLng endLatLng = new LatLng(mGoCompanyLatitude, mGoCompanyLongitude);
                            bundle.putParcelable("poiItem", endLatLng);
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
     * 导航到指定地点
     */
    private class SantnavXtoYCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                LogUtils.debug("语音-到Y：" + mOrderContent);
                GsonUtil gsonUtil = new GsonUtil();
                IflyekNavi iflyekNavi = gsonUtil.fromJson(mOrderContent, IflyekNavi.class);
                if (iflyekNavi != null && iflyekNavi.semantic != null && iflyekNavi.semantic.slots != null) {
                    // The destination comes from point.y. This handler has no try block, so a
                    // missing point propagates to the caller.
                    String endAddress = iflyekNavi.semantic.slots.point.y;
                    //当目的地为“家”时，直接启动回家的路线规划，以下类似
                    if ("家".equals(endAddress)) {
                        if (getActivity() != null && getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).checkDangerPermissions(new PermissionCheck
                                    (Manifest.permission.ACCESS_FINE_LOCATION, new PermissionGrantResult() {
                                @Override
                                public void permissionGranted(String permission) {
                                    Bundle bundle = new Bundle();
                                    Intent intent;
                                    // These branches test only for null, not blank as
                                    // SantnavGoHomeCallBack does. The decision to open
                                    // SettingPlaceActivity depends on the stored value being
                                    // absent.
                                    if (SpUtil.spReadStr(getActivity(), "quick_address", "gohomelatitude") != null
                                            && SpUtil.spReadStr(getActivity(), "quick_address", "gohomelongitude") != null) {
                                        double mGoHomeLatitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gohomelatitude"));
                                        double mGoHomeLongitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gohomelongitude"));
                                        LatLng endLatLng = new LatLng(mGoHomeLatitude, mGoHomeLongitude);
                                        bundle.putParcelable("poiItem", endLatLng);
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
                    } else if ("公司".equals(endAddress)) {
                        if (getActivity() != null && getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).checkDangerPermissions(new PermissionCheck
                                    (Manifest.permission.ACCESS_FINE_LOCATION, new PermissionGrantResult() {
                                @Override
                                public void permissionGranted(String permission) {
                                    Bundle bundle = new Bundle();
                                    Intent intent;
                                    if (SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylatitude") != null
                                            && SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylongitude") != null) {
                                        double mGoCompanyLatitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylatitude"));
                                        double mGoCompanyLongitude = Double.parseDouble(SpUtil.spReadStr(getActivity(), "quick_address", "gocompanylongitude"));
                                        LatLng endLatLng = new LatLng(mGoCompanyLatitude, mGoCompanyLongitude);
                                        bundle.putParcelable("poiItem", endLatLng);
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
                    } else {
                        // Any other destination is passed as text with plantype 2, and
                        // RoutePlanActivity resolves it. This branch skips the location permission
                        // check.
                        Bundle bundle = new Bundle();
                        bundle.putString("endAddress", endAddress);
                        bundle.putInt("plantype", 2);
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
     * 启动导航
     */
    private class OpenSatnavCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).checkDangerPermissions(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionGrantResult() {
                    @Override
                    public void permissionGranted(String permission) {
                        AMapNavi mapNavi = AMapNavi.getInstance(getActivity());
                        AMapNaviPath naviPath = mapNavi.getNaviPath();
                        // An existing route is resumed only when the navi_exist flag is set and
                        // AMapNavi still holds a path. Otherwise the flag is reset to false so a
                        // stale true value cannot reopen navigation later, and PlaceChooseActivity
                        // opens instead.
                        if (SpUtil.readBoolean(getActivity(), "map_navi", "navi_exist", false) && naviPath != null) {
                            Intent intent = new Intent(getActivity(), NaviActivity.class);
                            getActivity().startActivity(intent);
                        } else {
                            SpUtil.writeBoolean(getActivity(), "map_navi", "navi_exist", false);
                            Intent intent = new Intent(getActivity(), PlaceChooseActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                }));
            }
            return true;
        }
    }

    /**
     * xy导航
     */
    private class XtoYCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (getActivity() != null) {
                LogUtils.debug("语音-X到Y：" + mOrderContent);
                GsonUtil gsonUtil = new GsonUtil();
                IflyekNavi iflyekNavi = gsonUtil.fromJson(mOrderContent, IflyekNavi.class);
                if (iflyekNavi != null && iflyekNavi.semantic != null && iflyekNavi.semantic.slots != null) {
                    // point.x is the start and point.y the destination. Both are passed as text
                    // with plantype 3 and no permission check.
                    String startAddress = iflyekNavi.semantic.slots.point.x;
                    String endAddress = iflyekNavi.semantic.slots.point.y;
                    Bundle bundle = new Bundle();
                    bundle.putString("starAddress", startAddress);
                    bundle.putString("endAddress", endAddress);
                    bundle.putInt("plantype", 3);
                    Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
            return true;
        }
    }

    /**
     * 从姓名发信息
     */
    public class SendMessageFromNumberCallBack implements IflytekOrderAppCallBack {

        /**
         * Keeps the last name search so that the 6101 scene handler registered below can index
         * into it when the user answers. A new message command replaces the list.
         */
        private List<IM800Contact> mIM800Contacts;

        @Override
        public boolean onCallBack(String mOrderContent) {
            try {
                LogUtils.info("[语音指令]接到发短信指令" + mOrderContent);
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkSms iflyedkSms = gsonUtil.fromJson(mOrderContent, IflyedkSms.class);

                // An unparseable command plays a retry prompt in the mask and returns false.
                if (iflyedkSms == null || iflyedkSms.semantic == null || iflyedkSms.semantic.slots == null) {
                    AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到您说的联系人,请再说一次", MaskMessage.UserType.AI), true);
                    return false;
                }
                // A spoken number takes precedence. The name is used only when code is null or
                // empty, and the content is captured for every branch.
                String mPhone = iflyedkSms.semantic.slots.code;
                final String mName = iflyedkSms.semantic.slots.name;
                final String content = iflyedkSms.semantic.slots.content;//获取到要发送的信息内容
                if (mPhone == null || "".equals(mPhone)) {
                    if (mName!= null&&!"".equals(mName)){
                        // The literal name 小咖 opens AiChatActivity instead of looking up a
                        // contact. The mask is then closed and the content is not sent.
                        if ("小咖".equals(mName)) {
                            Intent intent = new Intent(mActivityWeakRef.get(), AiChatActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivityWeakRef.get().startActivity(intent);
                            stopMaskActivity();
                        } else {
                            mIM800Contacts = FriendListUtil.searchJallatecFriendList(null, null, mName);
                            if (mIM800Contacts != null) {
                                // With several matches, each match is written to the mask as its
                                // name and then its number, the count is spoken, and
                                // IflytekOrderActivity.mAiAdapter.performClick is called when
                                // speech ends so the user's ordinal can be taken.
                                if (mIM800Contacts.size() > 1) {
                                    ArrayList<IflyedkViewBean> iflyedkViewBeens = new ArrayList<>();
                                    for (int i = 0; i < mIM800Contacts.size(); i++) {
                                        AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage(mName, MaskMessage.UserType.AI), false);
                                        final String mJid = mIM800Contacts.get(i).getUserProfile().getJID();
                                        AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage(PhoneNumFormat.jid2PhoneNum(mJid), MaskMessage.UserType.AI), false);
                                    }
                                    IflytekBroadcast.startBroadcast("一共为您查到" + mIM800Contacts.size() + "个" + (mName == null ? "联系人" : mName) + ",请说出您需要发给第几个", new IflytekManager.TtsFinishCallBack() {
                                        @Override
                                        public void finish(int errorCode) {
                                            IflytekOrderActivity.mAiAdapter.performClick();
                                        }
                                    });

                                    Map<Integer, IflytekOrderCallBack> mIflytekOrderCallBack = new HashMap<>();

                                    // This handler removes itself before acting, so only the first
                                    // ordinal reply is handled by it. The answer is 1-based: with
                                    // 3 matches, "second" gives num 2 and index 1. An ordinal of
                                    // 4, or -1 from an unparseable reply, gives the "没有这么多个"
                                    // prompt.
                                    mIflytekOrderCallBack.put(6101, new IflytekOrderCallBack() {
                                                @Override
                                                public void onCallBack(String mOrderContent) {
                                                    //选择完成后要移除

                                                    mIflytekSceneCallBacks.remove(6101);

                                                    int num = getNumber(mOrderContent);

                                                    if (num > 0 && mIM800Contacts.size() >= num) {

                                                        startHttpMessageToName(mIM800Contacts, num - 1,content);
                                                    } else {
                                                        AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有这么多个" + (mName == null ? "联系人" : mName) + "呢", MaskMessage.UserType.AI));
                                                    }

                                                }
                                            }

                                    );

                                    // addSceneCallBacks drops any earlier scene handlers, unless
                                    // the mask is showing. From here on only this 6101 choice is
                                    // pending.
                                    IflytekOrderTreated.getInstance().addSceneCallBacks(mIflytekOrderCallBack);
                                } else if (mIM800Contacts.size() > 0) {
                                    final String mJid = mIM800Contacts.get(0).getUserProfile().getJID();
                                    MsgUtil.chat(getActivity(), mJid, content);
                                    stopMaskActivity();

                                } else if (mIM800Contacts.size() == 0) {
                                    AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到" + (mName == null ? "您说" : mName) + "的电话,请再说一次", MaskMessage.UserType.AI), true);
                                }
                            }
                        }
                    }
                } else {
                    // The number is converted to a JID and looked up among the M800 contacts. Only
                    // a number that belongs to a known contact gets a message; otherwise the user
                    // is asked again.
                    String mJid = PhoneNumFormat.phoneNumConvertJID(mPhone);
                    IM800Contact m800ContactByPhoneNumber = M800SDK.getInstance().getContactManager().findM800ContactByJID(mJid);
                    if (m800ContactByPhoneNumber != null) {
                        MsgUtil.chat(getActivity(), m800ContactByPhoneNumber.getUserProfile().getJID(), content);
                        stopMaskActivity();

                    } else {
                        AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到" + (mName == null ? "您说" : mName) + "的联系人,请再说一次", MaskMessage.UserType.AI), true);
                    }
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            // Every path through this handler returns false, including successful sends, unlike
            // the screen and music handlers, which return true.
            return false;
        }
        /**
         * posotion is zero-based; the 6101 handler passes num - 1. The mask closes after the chat
         * starts.
         */
        private void startHttpMessageToName(List<IM800Contact> im800Contact,int posotion,String content) {
            final String mJid =  im800Contact.get(posotion).getUserProfile().getJID();
            MsgUtil.chat(getActivity(), mJid, content);
            stopMaskActivity();
        }

    }


    /**
     *使用网络电话打电话
     */
    private class IntelCallCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            try {
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkCallBean iflytekCall = gsonUtil.fromJson(mOrderContent, IflyedkCallBean.class);
                // Same parse guard as the message handler: a retry prompt in the mask and false.
                if (iflytekCall == null || iflytekCall.semantic == null || iflytekCall.semantic.slots == null) {
                    AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到您说的联系人,请再说一次", MaskMessage.UserType.AI), true);
                    return false;
                }
                String numOrName = iflytekCall.semantic.slots.call.num;
                // This handler only calls by contact name. A digits-only slot is refused with a
                // prompt, and because isNumeric returns true for an empty string, an empty slot is
                // refused the same way.
                if (isNumeric(numOrName)) {
                    AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("网络电话不支持数字哦", MaskMessage.UserType.AI), true);
                } else {
                    List<IM800Contact> im800Contact = FriendListUtil.searchJallatecFriendList("","",numOrName);
                        // Several matches follow the same list-prompt-choose flow as
                        // SendMessageFromNumberCallBack, with the chosen contact passed to
                        // startHttpPhoneToName.
                        if (im800Contact != null && im800Contact.size() > 1) {
                            List<String> strings = new ArrayList<>();
                            for (int i = 0; i < im800Contact.size(); i++) {
                                AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage(numOrName, MaskMessage.UserType.AI), false);
                                final String mJid = im800Contact.get(i).getUserProfile().getJID();
                                AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage(PhoneNumFormat.jid2PhoneNum(mJid), MaskMessage.UserType.AI), false);
                            }
                            IflytekBroadcast.startBroadcast("一共为您查到" + im800Contact.size() + "个" + numOrName + ",请说出您需要拨打第几个", new IflytekManager.TtsFinishCallBack() {
                                @Override
                                public void finish(int errorCode) {
                                    IflytekOrderActivity.mAiAdapter.performClick();
                                }
                            });

                            Map<Integer, IflytekOrderCallBack> mIflytekOrderCallBack = new HashMap<>();

                            mIflytekOrderCallBack.put(6101, new IflytekOrderCallBack() {
                                        @Override
                                        public void onCallBack(String mOrderContent) {
                                            //打电话完成后要移除

                                            mIflytekSceneCallBacks.remove(6101);

                                            int num = getNumber(mOrderContent);

                                            // The ordinal is 1-based and must lie between 1 and
                                            // the match count. Otherwise the "没有这么多个" prompt is
                                            // shown and the 6101 handler is already gone.
                                            if (num > 0 && im800Contact.size() >= num) {
                                                startHttpPhoneToName(im800Contact, num - 1);
                                            } else {
                                                AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有这么多个" + (numOrName == null ? "联系人" : numOrName) + "呢", MaskMessage.UserType.AI));
                                            }

                                        }
                                    }

                            );

                            // Registered after the spoken prompt has started. This is safe only if
                            // the answer cannot arrive before this line runs.
                            IflytekOrderTreated.getInstance().addSceneCallBacks(mIflytekOrderCallBack);
                        } else  if (im800Contact != null && im800Contact.size() > 0) {
                            startHttpPhoneToName(im800Contact, 0);
                        } else if (im800Contact != null && im800Contact.size() == 0) {
                            AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到" + (numOrName == null ? "您说" : numOrName) + "的电话,请再说一次", MaskMessage.UserType.AI), true);
                            LogUtils.info("[语音指令]该网络电话联系人没有号码");
                        }
                    }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            // Returns false on every path, as the message handler does.
            return false;
        }

        /**
         * Places an on-net call to the contact's JID through CallManager, then closes the mask.
         * posotion is zero-based.
         */
        private void startHttpPhoneToName(List<IM800Contact> im800Contact,int posotion) {
                IM800Contact iM800Contact = im800Contact.get(posotion);
                String mJid = iM800Contact.getUserProfile().getJID();
                CallManager.makeOnnetCall(getActivity(), mJid);
                stopMaskActivity();
        }

    }


    /**
     * 下一首播放
     */
    private class NextPlayCallCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            if (AudioPlayServiceManager.getInstance() != null && AudioPlayServiceManager.getInstance().isPlaying()) {
                // 暂未处理
            }
            return true;
        }

    }


    /**
     * 通过姓名拨打电话
     */

    private class ACallFromNumberCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            try {

                GsonUtil gsonUtil = new GsonUtil();
                IflyedkCallBean iflytekCall = gsonUtil.fromJson(mOrderContent, IflyedkCallBean.class);

                if (iflytekCall == null || iflytekCall.semantic == null || iflytekCall.semantic.slots == null) {
                    AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到您说的联系人,请再说一次", MaskMessage.UserType.AI), true);
                    return false;
                }
                String numOrName = iflytekCall.semantic.slots.call.num; //获取要拨打的电话
                // A non-empty, all-digit slot is dialed directly through the system phone. The
                // empty-string test is needed because isNumeric reports "" as numeric.
                if (!"".equals(numOrName) && isNumeric(numOrName)) {
                    startCallActivity(numOrName);
                    LogUtils.info("[语音指令]开始打系统电话给:" + numOrName);
                } else if ("小咖".equals(numOrName)) {
                    startAiChatActivity();
                    stopMaskActivity();
                } else {
                    // Looks up the local phone book by exact name. It gets back that contact's
                    // list of numbers, or null when no contact has that name.
                    final List<String> mPhone = findPhoneNumToName(numOrName);
                    // A contact with several numbers has each number written to the mask under the
                    // spoken name. Unlike the two network handlers, this one registers the 6101
                    // choice before the spoken prompt starts.
                    if (mPhone != null && mPhone.size() > 1) {
                        for (int i = 0; i < mPhone.size(); i++) {
                            final String number = mPhone.get(i);
                            AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage(numOrName, MaskMessage.UserType.AI), false);
                            AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage(number, MaskMessage.UserType.AI), false);
                        }
                        Map<Integer, IflytekOrderCallBack> mIflytekOrderCallBack = new HashMap<>();

                        mIflytekOrderCallBack.put(6101, new IflytekOrderCallBack() {
                                    @Override
                                    public void onCallBack(String mOrderContent) {
                                        mIflytekSceneCallBacks.remove(6101);   //打电话完成后要移除

                                        int past = getNumber(mOrderContent);

                                        // past is the 1-based position in the contact's number
                                        // list. For example, "second" with two numbers dials
                                        // mPhone.get(1).
                                        if (past > 0 && mPhone.size() >= past) {
                                            startCallActivity(mPhone.get(past - 1));
                                        } else {
                                            LogUtils.info("[拨打同名电话]用户说的第几个超过了查到的个数");
                                            AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有这么多个" + (numOrName == null ? "联系人" : numOrName) + "呢", MaskMessage.UserType.AI));
                                        }

                                    }
                                }

                        );

                        IflytekOrderTreated.getInstance().addSceneCallBacks(mIflytekOrderCallBack);
                        IflytekBroadcast.startBroadcast("一共为您找到了" + mPhone.size() + "个" + (numOrName == null ? "联系人" : numOrName) + ",请说出需要打给第几个", new IflytekManager.TtsFinishCallBack() {
                            @Override
                            public void finish(int errorCode) {
                                IflytekOrderActivity.mAiAdapter.performClick();
                            }
                        });
                    } else if (mPhone != null && mPhone.size() == 1) {
                        LogUtils.info("[语音指令]开始打系统电话给:" + mPhone.get(0));
                        startCallActivity(mPhone.get(0));
                    } else {
                        AudioMaskMessageManager.getInstant().addMaskMessage(new MaskMessage("没有找到" + (numOrName == null ? "您说" : numOrName) + "的电话,请再说一次", MaskMessage.UserType.AI), true);
                        LogUtils.info("[语音指令]该联系人没有号码");
                    }
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            // Returns false on every path, including after a call has been started.
            return false;
        }

        /**
         * Uses the weak reference directly and adds FLAG_ACTIVITY_NEW_TASK when it starts the chat
         * screen.
         */
        private void startAiChatActivity() {
            Intent intent = new Intent(mActivityWeakRef.get(), AiChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivityWeakRef.get().startActivity(intent);
        }

    }

    /**
     * 使用系统电话打电话
     *
     * @param num
     */
    public void startCallActivity(String num) {
        // Without a registered Activity nothing is dialed and the mask stays open.
        if (getActivity() != null) {

            // The calling flag in LocalCallStatusUtil is set before the call intent is sent.
            LocalCallStatusUtil.getInstance().setCalling(true);
            // The number is placed straight into a tel: URI, for example "12345" gives tel:12345.
            // ACTION_CALL dials at once and requires the CALL_PHONE permission.
            Uri uri = Uri.parse("tel:" + num);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            getActivity().startActivity(intent);
            // The mask closes only after the call intent has been sent.
            stopMaskActivity();
        }
    }

    /**
     * Closes the voice view through the IatViewCallBack held by OrderHelper. If none is set,
     * nothing happens.
     */
    private void stopMaskActivity() {
        IatViewCallBack mIatViewCallBack = OrderHelper.getInstance().getIatViewCallBack();
        if (mIatViewCallBack != null) {
            mIatViewCallBack.close();
        }
    }

    /**
     * Returns the number list of the first local contact whose name equals the argument exactly.
     * It returns null when no contact matches or the phone book is empty.
     */
    private List<String> findPhoneNumToName(String name) {
        List<CationList> fdset = FriendListUtil.getLocalContact();
        List<String> phontNum = null;
        for (int i = 0; i < fdset.size(); i++) {
            if (fdset.get(i).getName().equals(name)) {
                phontNum = fdset.get(i).getList();
                break;
            }
        }
        return phontNum;
    }

    /**
     * 调出拨号界面
     */
    public void startCallActivity() {
        // ACTION_DIAL only opens the dialer, with no number filled in and no call placed. It
        // overloads the one-argument version, which dials immediately.
        if (getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            getActivity().startActivity(intent);
        }
    }

    /**
     * 给指定人的电话发送信息
     *
     * @param num
     * @param content
     */
    private void startSendMessageActivity(String num, String content) {
        if (getActivity() != null) {
            Uri uri = Uri.parse("smsto:" + num);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", content);
            getActivity().startActivity(intent);
        }
    }

    /**
     * 地图点到点跳转
     *
     * @param startAddress
     * @param endAddress
     */

    private void mapPoiDecode(String startAddress, String endAddress) {
        // plantype 2 is used when only an end is given, and 3 when both ends are given. If the end
        // is blank, neither branch adds extras and RoutePlanActivity opens with no plantype.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
        if (StringUtil.isBlank(startAddress) && !StringUtil.isBlank(endAddress)) {
            intent.putExtra("endAddress", endAddress);
            intent.putExtra("plantype", 2);
        }
        if (!StringUtil.isBlank(startAddress) && !StringUtil.isBlank(endAddress)) {
            intent.putExtra("startAddress", startAddress);
            intent.putExtra("endAddress", endAddress);
            intent.putExtra("plantype", 3);
        }
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * 地址解析回调，得到经纬度后进行路线规划
     */
    private GeogEncodeUtil.GeoSearchResult MyXYGeoSearchResult = new GeogEncodeUtil.GeoSearchResult() {
        @Override
        public void getGeocodeResult(RegeocodeResult result) {

        }

        @Override
        public void getRegeocodeResult(final LatLonPoint resultAddressCoords) {
            if (resultAddressCoords == null) {
                Toast.makeText(getActivity(), "地点解析失败", Toast.LENGTH_SHORT).show();
            } else {
                if (resultAddressCoords.getLatitude() != 0 && resultAddressCoords.getLatitude() != 0) {
                    if (getActivity() != null && getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).checkDangerPermissions(new PermissionCheck
                                (Manifest.permission.ACCESS_FINE_LOCATION, new PermissionGrantResult() {
                            @Override
                            public void permissionGranted(String permission) {
                                Bundle bundle = new Bundle();

                                LatLng endLatLng = new LatLng(resultAddressCoords.getLatitude(),
                                        resultAddressCoords.getLongitude());
                                bundle.putParcelable("poiItem", endLatLng);
                                bundle.putInt("plantype", 2);
                                Intent intent = new Intent(getActivity(), RoutePlanActivity.class);
                                intent.putExtras(bundle);
                                getActivity().startActivity(intent);
                            }
                        }));
                    }
                } else {
                    Toast.makeText(getActivity(), "地点解析失败", Toast.LENGTH_SHORT).show();
                }

            }

        }
    };

    /**
     * 讯飞通用地图路线指令
     */
    private class IflytekMapCallBack implements IflytekOrderAppCallBack {

        @Override
        public boolean onCallBack(String mOrderContent) {
            try {
                LogUtils.debug("匹配讯飞通用场景-map-route成功===" + mOrderContent);
                GsonUtil gsonUtil = new GsonUtil();
                IflyedkMapBean iflytekCall = gsonUtil.fromJson(mOrderContent, IflyedkMapBean.class);
                String startAddress = "";
                String endAddress = "";
                if (iflytekCall != null && iflytekCall.semantic != null && iflytekCall.semantic.slots != null) {

                    // A missing start or end location throws on its first use below. The exception
                    // is logged by the catch and the command still returns true.
                    IflyedkMapBean.EndLoc comenEndLoc = iflytekCall.semantic.slots.endLoc;
                    IflyedkMapBean.StartLoc comenStartLoc = iflytekCall.semantic.slots.startLoc;
                    //匹配类型专门的地名区域搜索
                    if ("LOC_POI".equals(comenStartLoc.type)) {
                        if ("CURRENT_POI".equals(comenStartLoc.poi)) {
                            startAddress = null;
                        } else {
                            startAddress = comenStartLoc.poi;
                        }
                    }
                    //匹配用于表达城市名称、区县级别的地名区域搜索
                    if ("LOC_BASIC".equals(comenStartLoc.type)) {
                        if ("CURRENT_CITY".equals(comenStartLoc.city)) {
                            startAddress = null;
                        } else {
                            startAddress = comenStartLoc.city;
                        }
                    }
                    //匹配类型专门的地名区域搜索
                    if ("LOC_POI".equals(comenEndLoc.type)) {
                        if ("CURRENT_POI".equals(comenEndLoc.poi)) {
                            endAddress = null;
                        } else {
                            endAddress = comenEndLoc.poi;
                        }
                    }
                    //匹配用于表达城市名称、区县级别的地名区域搜索
                    if ("LOC_BASIC".equals(comenEndLoc.type)) {
                        if ("CURRENT_CITY".equals(comenEndLoc.city)) {
                            endAddress = null;
                        } else {
                            endAddress = comenEndLoc.city;
                        }
                    }
                    LogUtils.debug("匹配讯飞通用startaddress======" + startAddress + "endAddress====" + endAddress);

                    // Example: a start of LOC_POI with CURRENT_POI and an end of LOC_POI with poi
                    // "X" give start null and end "X". mapPoiDecode then opens RoutePlanActivity
                    // with plantype 2.
                    mapPoiDecode(startAddress, endAddress);
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            return true;
        }
    }

    /**
     * 检查字符串是否全是数字
     *
     * @param str
     * @return
     */
    public boolean isNumeric(String str) {
        try {
            // The loop never runs for an empty string, so "" returns true. A null argument throws
            // inside the try and yields false. Character.isDigit also accepts Unicode digits from
            // other scripts, such as fullwidth ones.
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
     * 第一个，第二个，第几个
     */
    public int getNumber(String mOrderContent) {
        // -1 is returned whenever no number can be read. The 6101 handlers accept only values
        // above 0.
        int num = -1;
        try {
            if (mOrderContent != null && !"".equals(mOrderContent)) {
                ListNumberBean numberBean = new Gson().fromJson(mOrderContent, ListNumberBean.class);
                // Reads semantic.slots.param.number. Any missing level throws, which the catch
                // turns into -1, and the text is converted to an int by InputUtil.getNumber.
                String param = numberBean.getSemantic().getSlots().getParam().getNumber();
                num = InputUtil.getNumber(param);
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return num;
    }
}
