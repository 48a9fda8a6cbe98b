/*
 * Keeps seventeen boolean user settings in step between the server and the local "set_config"
 * SharedPreferences file. Three static tables name the server-side settings, list the local keys
 * and map each server name to its local key. fetchSettings is the common entry: when logged out or
 * offline it calls back at once with an empty list, otherwise a worker thread requests the
 * settings, writes them locally through writeServerSettingsToLocal and then calls back.
 * syncSettingsWithServer uses that callback to write defaults for each setting the server did not
 * return, and uploadSettingsOnLogin uses it to push every local value back to the server.
 */
package cn.com.jallatec.xiaoka.util;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.domain.SettingBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户设置项工具类
 */

public class UserSettingUtil {
    /**
     * The seventeen setting names the server uses. syncSettingsWithServer copies this list to find
     * which names a server reply left out.
     */
    public static final List<String> serverSettingNames = new ArrayList<String>();
    /**
     * The seventeen local keys under "set_config". Their order does not line up with
     * serverSettingNames: position 3 holds "screenOftenBright" there but "hit_egg" here. Pairing a
     * server name with its key therefore has to go through serverToSpKeyMap, not by index.
     */
    public static final List<String> spSettingKeys = new ArrayList<String>();
    /**
     * Maps each server name to its local key. The same pairs are written out again in the switch
     * of writeServerSettingsToLocal and in the upload calls of uploadSettingsOnLogin, so adding a
     * setting means updating both lists, this map, that switch and those upload calls together.
     */
    public static final Map<String, String> serverToSpKeyMap = new HashMap<String, String>();

    static {
        /**
         * 17个项目
         * [voiceNotify-语音唤醒提示音],[newsBroadcat-新闻播报提示音],[voiceBroadcast-语音播报]
         * [screenOftenBright-屏幕常亮],[touchEggs-点击砸蛋]，[redEnvelopeSwitch-摇一摇红包]
         * [newFriendsNotice-新朋友通知],[incomeingPhoneShake-来电震动],[incomingPhoneBells-来电铃声通知]
         * [newMessageBells-新消息铃声通知],[newMessageShake-新消息震动通知],[showPreview-显示预览]
         * [newMessageNotice-新消息通知],[recommendToOther-推荐个其他人],[positionSearch-位置查询]
         * [phoneSearch-电话查询],[radarSearch-雷达搜索]
         */
        serverSettingNames.add("voiceNotify");
        // These strings must match the server's names character for character, since they are
        // compared with equals against SettingBean.settingName.
        serverSettingNames.add("newsBroadcat");
        serverSettingNames.add("voiceBroadcast");
        serverSettingNames.add("screenOftenBright");
        serverSettingNames.add("touchEggs");
        serverSettingNames.add("redEnvelopeSwitch");
        serverSettingNames.add("newFriendsNotice");
        serverSettingNames.add("incomeingPhoneShake");
        serverSettingNames.add("incomingPhoneBells");
        serverSettingNames.add("newMessageBells");
        serverSettingNames.add("newMessageShake");
        serverSettingNames.add("showPreview");
        serverSettingNames.add("newMessageNotice");
        serverSettingNames.add("recommendToOther");
        serverSettingNames.add("positionSearch");
        serverSettingNames.add("phoneSearch");
        serverSettingNames.add("radarSearch");

        spSettingKeys.add("speak_wake_up");
        spSettingKeys.add("speak_new_message");
        spSettingKeys.add("voice");
        spSettingKeys.add("hit_egg");
        spSettingKeys.add("hit_red_packet");
        spSettingKeys.add("screen_always_on");
        spSettingKeys.add("new_friend");
        spSettingKeys.add("new_message");
        spSettingKeys.add("show_preview");
        spSettingKeys.add("sound_new_message");
        spSettingKeys.add("vibration_new_message");
        spSettingKeys.add("sound_call_in");
        spSettingKeys.add("vibration_call_in");
        spSettingKeys.add("radar_search");
        spSettingKeys.add("recommend_friend");
        spSettingKeys.add("location_search");
        spSettingKeys.add("phone_search");

        serverToSpKeyMap.put("voiceNotify", "speak_wake_up");
        serverToSpKeyMap.put("newsBroadcat", "speak_new_message");
        serverToSpKeyMap.put("voiceBroadcast", "voice");
        serverToSpKeyMap.put("screenOftenBright", "screen_always_on");
        serverToSpKeyMap.put("touchEggs", "hit_egg");
        serverToSpKeyMap.put("redEnvelopeSwitch", "hit_red_packet");

        serverToSpKeyMap.put("newFriendsNotice", "new_friend");
        serverToSpKeyMap.put("incomeingPhoneShake", "vibration_call_in");
        serverToSpKeyMap.put("incomingPhoneBells", "sound_call_in");
        serverToSpKeyMap.put("newMessageShake", "vibration_new_message");
        serverToSpKeyMap.put("newMessageBells", "sound_new_message");
        serverToSpKeyMap.put("showPreview", "show_preview");
        serverToSpKeyMap.put("newMessageNotice", "new_message");
        serverToSpKeyMap.put("recommendToOther", "recommend_friend");
        serverToSpKeyMap.put("positionSearch", "location_search");
        serverToSpKeyMap.put("phoneSearch", "phone_search");
        serverToSpKeyMap.put("radarSearch", "radar_search");
    }


    /**
     * 服务器未返回的设置项，在本地SharedPreference中写入默认值
     */
    public static void syncSettingsWithServer() {
        LogUtils.debug("[initSetting] serverAllSettingNameList.size="+ serverSettingNames.size() + ", spAllSettingNameList.size=" + spSettingKeys.size()
                + ", serverSpSettignKeyMap.size=" + serverToSpKeyMap.size());

        // Starts from all seventeen names. Each name the server returns is removed below, and
        // whatever remains gets a local default.
        final List<String> serverNullItemNames = new ArrayList<String>(serverSettingNames.size());
        serverNullItemNames.addAll(serverSettingNames);

        // The callback may run synchronously on this thread, when logged out or offline, or later
        // on fetchSettings' worker thread. Code after this call therefore cannot rely on the
        // defaults having been written yet.
        fetchSettings(new ResultCallback<List<SettingBean>>() {
            @Override
            public void onResult(List<SettingBean> result) {
                // A null or empty reply takes the else branch. Because fetchSettings passes an
                // empty list when logged out or offline, that case writes the default to every
                // mapped key and replaces whatever was stored locally.
                if (null != result && result.size() > 0) {
                    LogUtils.debug("服务器已经返回的设置项：size=" + result.size() + "\n" + result);
                    for (SettingBean settingBean : result) {
                        // Null beans, and beans whose name is empty, blank, "null" or "Null", are
                        // ignored. A name outside the seventeen is simply not in the list, so
                        // nothing is removed for it.
                        if (null != settingBean && StringUtil.isNotEmpty(settingBean.settingName)) {
                            if (serverNullItemNames.contains(settingBean.settingName)) {
                                serverNullItemNames.remove(settingBean.settingName);
                            }
                        }
                    }

                    LogUtils.debug("服务器未返回的设置项：size=" + serverNullItemNames.size() + "\n" + serverNullItemNames);

                    for (String settingName : serverNullItemNames) {
                        if (StringUtil.isNotEmpty(settingName)) {
                            // A name without a map entry gives null, which isNotEmpty rejects, so
                            // that name is skipped.
                            String spKey = serverToSpKeyMap.get(settingName);
                            if (StringUtil.isNotEmpty(spKey)) {
                                // Default rule: speak_wake_up defaults to false and every other
                                // key to true, the same fallbacks uploadSettingsOnLogin reads
                                // with. Example: a reply holding only voiceNotify and touchEggs
                                // leaves fifteen names, and all fifteen are written as true.
                                if (spKey.equals("speak_wake_up")) {
                                    saveSetting(spKey, false);
                                } else {
                                    saveSetting(spKey, true);
                                }
                            }
                        }
                    }
                } else {// 服务器列表数据为空的情形需要全部使用默认设置
                    LogUtils.debug("服务器未返回任何数据，设置所有项默认值");
                    // Same loop as above, but here serverNullItemNames still holds all seventeen
                    // names.
                    for (String settingName : serverNullItemNames) {
                        if (StringUtil.isNotEmpty(settingName)) {
                            String spKey = serverToSpKeyMap.get(settingName);
                            if (StringUtil.isNotEmpty(spKey)) {
                                if (spKey.equals("speak_wake_up")) {
                                    saveSetting(spKey, false);
                                } else {
                                    saveSetting(spKey, true);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Every setting lives in the "set_config" file, the file that writeServerSettingsToLocal and
     * uploadSettingsOnLogin also use. Each call commits on its own.
     */
    private static void saveSetting(String key, boolean value) {
        SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", key, value);
    }

    /**
     * 获取服务器上用户自定义的设置项
     */
    public static void fetchSettings(final ResultCallback<List<SettingBean>> callback) {
        // The callback receives this list; when online it holds the settings the server returned.
        final List<SettingBean> result = new ArrayList<SettingBean>();
        // When logged out or offline, no request is made and the callback runs right away on the
        // caller's thread with the empty list.
        if (!LoginUtil.isLoggedIn() || !NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
            if (null != callback) {
                callback.onResult(result);
            }
        } else {
            LogUtils.debug("[UserSettingUtil.updateLocalSetting]");
            //联网获取最新数据更新sharedPreference
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // First request. Its settings are collected for the callback, and a null
                        // reply leaves the list empty.
                        List<SettingBean> fetched = SettingRequest.getUserSetting(null);
                        if (null != fetched) {
                            result.addAll(fetched);
                        }
                        // Makes its own, second getUserSetting request and writes that reply into
                        // "set_config". By the time the callback runs, the server's values are
                        // already stored locally.
                        writeServerSettingsToLocal();
                    } catch (Exception e) {
                        // An exception from either request lands here. The list then holds
                        // whatever was added before the failure, possibly nothing.
                        LogUtils.logError("获取服务器设置失败", e);
                    } finally {
                        // Because this is in finally, the callback runs exactly once on this
                        // worker thread, whether or not the requests succeeded. A callback that
                        // touches views has to switch threads itself.
                        if (null != callback) {
                            callback.onResult(result);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 获取最新的设置项存入sharedPreference
     */
    public static void writeServerSettingsToLocal() {

        // Repeats fetchSettings' login and network guard, so a call while logged out or offline
        // does nothing. The request below runs on the calling thread.
        if (!LoginUtil.isLoggedIn() || !NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
            return;
        }

        List<SettingBean> settingBeanList = new ArrayList<SettingBean>();
        List<SettingBean> settingBeanListTemp = SettingRequest.getUserSetting(null);

        LogUtils.debug("updateLocalSetting.settingBeanListTemp" + settingBeanListTemp);

        // A null or empty reply returns before any write, leaving local values untouched.
        if (null != settingBeanListTemp && settingBeanListTemp.size() > 0) {
            LogUtils.debug("setting item.size=" + settingBeanListTemp.size());
            settingBeanList.addAll(settingBeanListTemp);
        } else {
            return;
        }

        for (SettingBean item : settingBeanList) {
            if (null != item) {
                LogUtils.debug(item.settingName + "=" + item.settingValue);
                if (StringUtil.isNotEmpty(item.settingName)) {
                    // Each known server name writes its own local key. The pairs match
                    // serverToSpKeyMap.
                    switch (item.settingName) {
                        /**
                         * [语音唤醒提示音]
                         */
                        case "voiceNotify":
                            // Boolean.valueOf gives true only for "true" in any letter case. "1",
                            // "yes", an empty string and null all store false.
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "speak_wake_up", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [新闻播报提示音]
                         */
                        case "newsBroadcat":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "speak_new_message", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [语音播报]
                         */
                        case "voiceBroadcast":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "voice", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [屏幕常亮]
                         */
                        case "screenOftenBright":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "screen_always_on", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [点击砸蛋]
                         */
                        case "touchEggs":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "hit_egg", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [摇一摇红包]
                         */
                        case "redEnvelopeSwitch":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "hit_red_packet", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [雷达搜索]
                         */
                        case "radarSearch":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "radar_search", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [新朋友通知]
                         */
                        case "newFriendsNotice":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "new_friend", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [来电震动]
                         */
                        case "incomeingPhoneShake":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "vibration_call_in", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [来电铃声通知]
                         */
                        case "incomingPhoneBells":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "sound_call_in", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [新消息铃声通知]
                         */
                        case "newMessageBells":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "sound_new_message", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [显示预览]
                         */
                        case "showPreview":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "show_preview", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [新消息通知]
                         */
                        case "newMessageNotice":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "new_message", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [推荐给其他人]
                         */
                        case "recommendToOther":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "recommend_friend", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [位置查询]
                         */
                        case "positionSearch":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "location_search", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [电话查询]
                         */
                        case "phoneSearch":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "phone_search", Boolean.valueOf(item.settingValue));
                            break;
                        /**
                         * [新消息震动通知]
                         */
                        case "newMessageShake":
                            SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "vibration_new_message", Boolean.valueOf(item.settingValue));
                            break;
                        // Names beyond the seventeen are not written to "set_config". They still
                        // appear in the debug log line above.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * 批量上传本地SharedPreference设置项
     */
    public static void uploadSettingsOnLogin() {
        // Runs only when logged in and online. Otherwise nothing is uploaded and fetchSettings is
        // not called.
        if (LoginUtil.isLoggedIn() && NetworkUtil.isNetworkAvailable(BaseApplication.getAppContext())) {
            // The try covers only work on this thread. The callback normally runs later on
            // fetchSettings' worker thread, so an exception thrown inside it is not caught here.
            try {
                // Fetching first means writeServerSettingsToLocal has stored the server's values
                // before the callback reads "set_config". The upload therefore sends back those
                // values, plus the local values of any settings the server did not return or that
                // stayed local because a request failed.
                fetchSettings(new ResultCallback<List<SettingBean>>() {
                    @Override
                    public void onResult(List<SettingBean> result) {
                        // The uploads below use the same server names as serverToSpKeyMap, one per
                        // setting. Each read falls back to false for speak_wake_up and true
                        // otherwise when the key was never written, matching the defaults in
                        // syncSettingsWithServer.
                        LogUtils.debug("uploadSettingForLoginSuccess");
                        /**
                         * [语音唤醒提示音]
                         */
                        SettingRequest.setUserSetting("voiceNotify", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "speak_wake_up", false));
                        /**
                         * [新闻播报提示音]
                         */
                        SettingRequest.setUserSetting("newsBroadcat", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "speak_new_message", true));
                        /**
                         * [语音播报]
                         */
                        SettingRequest.setUserSetting("voiceBroadcast", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "voice", true));
                        /**
                         * [屏幕常亮]
                         */
                        SettingRequest.setUserSetting("screenOftenBright", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "screen_always_on", true));
                        /**
                         * [点击砸蛋]
                         */
                        SettingRequest.setUserSetting("touchEggs", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_egg", true));
                        /**
                         * [摇一摇红包]
                         */
                        SettingRequest.setUserSetting("redEnvelopeSwitch", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_red_packet", true));
                        /**
                         * [雷达搜索]
                         */
                        SettingRequest.setUserSetting("radarSearch", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "radar_search", true));
                        /**
                         * [新朋友通知]
                         */
                        SettingRequest.setUserSetting("newFriendsNotice", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "new_friend", true));
                        /**
                         * [来电震动]
                         */
                        SettingRequest.setUserSetting("incomeingPhoneShake", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "vibration_call_in", true));
                        /**
                         * [来电铃声通知]
                         */
                        SettingRequest.setUserSetting("incomingPhoneBells", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "sound_call_in", true));
                        /**
                         * [新消息铃声通知]
                         */
                        SettingRequest.setUserSetting("newMessageBells", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "sound_new_message", true));
                        /**
                         * [显示预览]
                         */
                        SettingRequest.setUserSetting("showPreview", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "show_preview", true));
                        /**
                         * [新消息通知]
                         */
                        SettingRequest.setUserSetting("newMessageNotice", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "new_message", true));
                        /**
                         * [推荐给其他人]
                         */
                        SettingRequest.setUserSetting("recommendToOther", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "recommend_friend", true));
                        /**
                         * [位置查询]
                         */
                        SettingRequest.setUserSetting("positionSearch", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "location_search", true));
                        /**
                         * [电话查询]
                         */
                        SettingRequest.setUserSetting("phoneSearch", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "phone_search", true));
                        /**
                         * [新消息震动通知]
                         */
                        SettingRequest.setUserSetting("newMessageShake", SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "vibration_new_message", true));
                    }
                });
            } catch (Exception e) {
                LogUtils.logError("批量上传本地置项异常", e);
            }
        }
    }
}
