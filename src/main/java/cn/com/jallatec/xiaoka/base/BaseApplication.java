/*
 * Bootstraps the app process: onCreate sets the static instance and context, fills AppConfig with
 * app, network and user info, and registers activity lifecycle tracking. It then starts the audio,
 * location and dialog services and two background syncs. InitTask restores the certificate and
 * tone files from default preferences or copies them out of assets, then configures the M800 SDK,
 * binds AppM800Service, registers memory callbacks and initialises JPush and phone verification.
 * As the M800 connection listener, the class uploads the push token, sets the user's JID and
 * contact options on the first signed-up connection, and logs the user out when a disconnect error
 * requires it. Several fields are filled later by service connections, so they stay null until
 * binding completes.
 */
package cn.com.jallatec.xiaoka.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.callback.impl.DefaultAppInfo;
import cn.com.jallatec.xiaoka.callback.impl.DefaultNetworkInfo;
import cn.com.jallatec.xiaoka.callback.impl.DefaultUserInfo;
import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.callback.AppInfo;
import cn.com.jallatec.xiaoka.callback.CallbackRegistry;
import cn.com.jallatec.xiaoka.callback.NetworkInfo2;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.service.LogoutTask;
import cn.com.jallatec.xiaoka.communicate.service.PushTokenHelper;
import cn.com.jallatec.xiaoka.communicate.utils.EmojiManager;
import cn.com.jallatec.xiaoka.communicate.utils.M800ConfigHelper;
import cn.com.jallatec.xiaoka.constant.AppTypeName;
import cn.com.jallatec.xiaoka.map.search.QuickAddressSync;
import cn.com.jallatec.xiaoka.map.service.LocationService;
import cn.com.jallatec.xiaoka.music.MusicCallback;
import cn.com.jallatec.xiaoka.music.MusicListener;
import cn.com.jallatec.xiaoka.music.cache.AudioCacheImpl;
import cn.com.jallatec.xiaoka.music.db.DBMusicSQLiteHelper;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.CategoryUtil;
import cn.com.jallatec.xiaoka.music.utils.SearchHotkeywordsUtil;
import cn.com.jallatec.xiaoka.music.utils.KaolaUtil;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.util.DeviceInfoUtil;
import cn.com.jallatec.xiaoka.util.HeadImageFastBlur;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.OutDialogActivity;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserSettingUtil;
import cn.com.jallatec.xiaoka.view.StartActivityUtil;
import cn.com.jallatec.xiaoka.view.custom.MusicNotification;
import cn.com.jallatec.xiaoka.view.loadingpage.CommonDialogService;
import cn.com.jallatec.xiaoka.view.loadingpage.LoadingPageManager;
import cn.jpush.android.api.JPushInterface;

import com.iflytek.cloud.SpeechUtility;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.M800SDKConfiguration;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.credit.IM800CreditManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Application入口类
 */

public class BaseApplication extends MultiDexApplication implements
        IM800Management.M800ManagementConnectionListener,
        IM800CreditManager.CreditListener {

    /**
     * Created in onCreate before InitTask runs, because configureM800 registers it; unregistered
     * in onTerminate.
     */
    private MemoryCallbacks memoryCallbacks;
    /**
     * Set first thing in onCreate; getInstance returns null before that.
     */
    private static BaseApplication instance;
    /**
     * Application context captured in onCreate; getAppContext and getContext both return this same
     * field.
     */
    private static Context appContext;
    /**
     * Certificate used by configureM800 for both call and IM; restored by loadCertPaths or copied
     * from assets, and null when neither succeeds.
     */
    private File certFile;
    /**
     * Hold-tone file under the app's files directory, filled the same way as certFile.
     */
    private File holdToneFile;
    private File ringBackToneFile;
    /**
     * Set true in onConnectedToM800 and false in onDisconnectedFromM800.
     */
    private boolean connectedToM800;

    /**
     * Obtained without a context in onCreate, then replaced in initM800Sdk by the context-bound
     * instance when a context is passed.
     */
    private M800VerificationManager verificationManager;
    /**
     * Bound AppM800Service; null until m800ServiceConnection connects and after it disconnects,
     * and passed as-is to LogoutTask.
     */
    private AppM800Service m800Service;
    /**
     * Guards the one-time setup in onConnectedToM800; it is never reset, so it holds for the life
     * of the process.
     */
    private boolean firstConnectDone;

    /**
     * Same singleton as AppConfig.getInstance(), kept from initConfig.
     */
    AppConfig configManager;
    AudioCacheImpl musicManager;
    // 完成后结束的Activity
    private List<WeakReference<Activity>> activityWaitFinishList = new LinkedList<>();

    // 同步服务器端数据是否成功
    private boolean syncSuccess = true;

    public static BaseApplication getInstance() {
        return instance;
    }
    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Holds the activity weakly, so a registered activity can still be garbage collected;
     * duplicates are not filtered, and each entry later gets its own finish call.
     */
    public void addWaitFinishActivity(Activity activity) {
        activityWaitFinishList.add(new WeakReference<Activity>(activity));
        LogUtils.debug("activity=" + activity + ", list.size=" + activityWaitFinishList.size());
    }

    /**
     * Finishes every still-referenced activity and empties the list, skipping entries whose
     * activity was already collected.
     */
    public void finishWaitActivities() {
        try {
            LogUtils.debug("activityWaitFinishList.size=" + activityWaitFinishList.size());
            Iterator<WeakReference<Activity>> it = activityWaitFinishList.iterator();
            while (it.hasNext()) {
                WeakReference<Activity> activityWeakReference = it.next();
                if (activityWeakReference != null) {
                    Activity activity = activityWeakReference.get();
                    LogUtils.debug("activity=" + activity);
                    if (activity != null) {
                        activity.finish();
                    }
                }
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException; each entry is removed whether or not its
                // activity was still alive.
                it.remove();
            }
        } catch (Exception e) {
            // An exception ends the loop, so entries after the failing one stay in the list until
            // the next call.
            LogUtils.logException(e);
        }
        LogUtils.debug("activityWaitFinishList.size=" + activityWaitFinishList.size());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops AppM800Service and removes the memory callbacks that configureM800 registered.
        stopService(new Intent(this, AppM800Service.class));
        unregisterComponentCallbacks(memoryCallbacks);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and appContext are set before anything else, so code reached from the steps
        // below can already use getInstance and getAppContext.
        instance = this;
        appContext=getApplicationContext();
        // initConfig runs before any service starts, so AppConfig already holds app, network and
        // user info when they read it.
        initConfig();
        LogUtils.info("[BaseApplication.onCreate]");
        // Bugly crash reporting is started with its debug flag off.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Registered early so that activities launched from here on are tracked by ActivityStack.
        registerActivityCallbacks();
        AppDB.initiate(this);

        verificationManager = M800VerificationManager.getInstance();
        // Must exist before InitTask executes, because configureM800 passes it to
        // registerComponentCallbacks.
        memoryCallbacks = new MemoryCallbacks();
        // InitTask restores or copies the certificate and tones, then configures the M800 SDK;
        // this may not have finished when activities resume, which is why the lifecycle callback
        // checks M800SDK.isInitialized.
        new InitTask().execute();
        LogUtils.debug("Application onCreate... pid=" + android.os.Process.myPid());
        // Runs after InitTask has been started and does not wait for it.
        initLocalDatabase();
        startAudioService();
        startLocationService();
        // The speech utility gets a comma-separated parameter string holding the app id and the
        // msc engine mode.
        SpeechUtility.createUtility(this,
                new StringBuffer().append("appid=YOUR_IFLYTEK_APP_ID")
                        .append(",").append("engine_mode=msc").toString());

        // Umeng analytics uses the normal scenario type and also catches uncaught exceptions.
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCatchUncaughtExceptions(true);

        // Emoji loading and the server sync run on their own threads, so onCreate does not wait
        // for them.
        startSyncThread();
        startCommonDialogService();
    }

    /**
     * Fills AppConfig with app and network info, reusing any already set and otherwise creating
     * defaults, then sets up music.
     */
    private void initConfig() {
        configManager = AppConfig.getInstance();
        AppConfig.getInstance().setContext(getApplicationContext());

        AppInfo appInfo = AppConfig.getInstance().getAppInfo();
        if (appInfo == null) {
            appInfo = new DefaultAppInfo();
        }
        // Every process start marks the app as not logged in, whatever the reused AppInfo held
        // before.
        appInfo.setLoggedIn(false);
        try {
            // Device id lookup order: the id saved under device_id, then DeviceInfoUtil, then the
            // MAC address; the first non-empty one wins and is saved back, so later launches reuse
            // it.
            String deviceId = SpHelper.getString2(this, "jallatec_config", "device_id");
            LogUtils.debug("1，deviceId=" + deviceId);
            if (StringUtil.isEmpty(deviceId)) {
                deviceId = DeviceInfoUtil.getDeviceId(this);
            }
            LogUtils.debug("2, deviceId=" + deviceId);
            if (StringUtil.isEmpty(deviceId)) {
                // 获取硬件MAC
                deviceId = NetworkUtil.getMacAddress(this);
                LogUtils.debug("mac deviceId=" + deviceId);
                if (StringUtil.isNotEmpty(deviceId)) {
                    // Colons are stripped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
                    deviceId = deviceId.replaceAll(":", "");
                }
            }
            LogUtils.debug("3, deviceId=" + deviceId);
            // When every source is empty, nothing is saved and the app id stays as AppInfo had it.
            if (StringUtil.isNotEmpty(deviceId)) {
                SpHelper.putString(this, "jallatec_config", "device_id", deviceId);
                appInfo.setAppId(deviceId);
            }
            LogUtils.debug("deviceId=" + appInfo.getChannel());
        } catch (Exception e) {
            // A failure anywhere in the lookup is only logged; app type and info are still stored
            // below.
            LogUtils.logError("获取appid出错", e);
        }
        appInfo.setAppType(AppTypeName.XIAOKA);
        AppConfig.getInstance().setAppInfo(appInfo);

        NetworkInfo2 networkInfo = AppConfig.getInstance().getNetworkInfo();
        if (networkInfo == null) {
            networkInfo = new DefaultNetworkInfo();
        }
        // The network address is the login id from LoginUtil.
        networkInfo.setAddress(LoginUtil.getLoginId());
        AppConfig.getInstance().setNetworkInfo(networkInfo);
        LogUtils.debug("isLogin=" + AppConfig.getInstance().getNetworkInfo().isConnected() + ", loginId=" + AppConfig.getInstance().getNetworkInfo().getAddress());
        initMusic();
    }

    private MusicListener musicNotification;

    /**
     * Builds the notification, then a DefaultUserInfo whose music hooks delegate to this class's
     * services and to PlayController, and publishes it through AppConfig and CallbackRegistry.
     */
    private void initMusic() {
        // 创建音乐通知
        musicNotification = new MusicNotification((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

        // This anonymous subclass lets other modules control playback through AppConfig's user
        // info without reaching the services directly.
        DefaultUserInfo userInfo = new DefaultUserInfo() {
            @Override
            public void startMusicService() {
                startAudioService();
            }

            @Override
            public MusicCallback getMusicPlayer() {
                // The superclass result is discarded; the bound audioPlayService is returned
                // instead, and it is null until audioServiceConnection connects.
                super.getMusicPlayer();
                return audioPlayService;
            }

            @Override
            public MusicListener getMusicNotification() {
                LogUtils.debug("BaseApplication.getMusicNotification musicNotification=" + musicNotification);
                return musicNotification;
            }

            @Override
            public boolean isMusicPlaying() {
                // Reads the service from PlayServiceHelper, not from the bound field, and reports
                // not playing when that service is null.
                AudioPlayService audioPlayService2 = PlayServiceHelper.getAudioPlayService();
                return audioPlayService2 !=null ? audioPlayService2.isPlaying() : false;
            }

            @Override
            public void startMusic() {
                PlayController.getInstance().startPlaying();
            }

            @Override
            public void pauseMusic() {
                PlayController.getInstance().pausePlay();
            }

            @Override
            public void resumeMusic() {
                PlayController.getInstance().resumePlay();
            }

            @Override
            public void toggleMusic() {
                PlayController.getInstance().togglePlayPause();
            }

            @Override
            public void nextMusic() {
                PlayController.getInstance().playNextTrack();
            }

            @Override
            public void previousMusic() {
                PlayController.getInstance().playPrevious();
            }

            @Override
            public void onNotificationClick() {
                StartActivityUtil.intentToAudioPLayingActivity();
            }
        };

        // Stored in AppConfig and registered with CallbackRegistry, so both lookups reach the same
        // object.
        AppConfig.getInstance().setUserInfo(userInfo);
        CallbackRegistry.getInstance().register(userInfo);

        musicManager = AudioCacheImpl.getInstance();
    }

    private void startCommonDialogService() {
        // Started without binding, so this class keeps no reference to the service.
        startService(new Intent(getApplicationContext(), CommonDialogService.class));
    }

    /**
     * Keeps ActivityStack's current activity and visible count up to date and tells the M800 SDK
     * when the app returns to the foreground.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivityCreated: " + activity);
                ActivityStack.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivityStarted: " + activity);
                ActivityStack.getInstance().setCurrentActivity(activity);
                // Started adds one and stopped removes one, so the count equals the activities
                // between onStart and onStop; zero means none is visible.
                ActivityStack.getInstance().changeVisibleCount(1);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivityResumed: " + activity);

                // The SDK is configured asynchronously by InitTask, so an activity can resume
                // before it is initialised; in that case the foreground notice is skipped.
                M800SDK m800SDK = M800SDK.isInitialized() ? M800SDK.getInstance() : null;
                if (m800SDK != null) {
                    IM800LifeCycle lifeCycleManager = m800SDK.getLifeCycleManager();
                    if (lifeCycleManager != null) {
                        lifeCycleManager.applicationWillEnterForeground();
                    }
                }
                ActivityStack.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivityPaused: " + activity);
                // Any loading page is dismissed whenever any activity pauses.
                LoadingPageManager.getInstance().dismiss();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivityStopped: " + activity);
                ActivityStack.getInstance().changeVisibleCount(-1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivitySaveInstanceState: " + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LogUtils.debug("ActivityLifecycleCallbacks.onActivityDestroyed: " + activity);
            }
        });
    }

    /**
     * May return null while InitTask is still running, or when neither the saved path nor the
     * asset copy produced a file.
     */
    public File getHoldToneFile() {
        return holdToneFile;
    }

    public File getRingBackToneFile() {
        return ringBackToneFile;
    }

    /**
     * Registered in configureM800; only onTrimMemory acts, and only for TRIM_MEMORY_UI_HIDDEN.
     */
    private class MemoryCallbacks implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onTrimMemory(int level) {
            // TRIM_MEMORY_UI_HIDDEN arrives once the app's UI is no longer shown, making this the
            // background counterpart of the foreground notice sent in onActivityResumed.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                M800SDK.getInstance().getLifeCycleManager().applicationDidEnterBackground();
            }
        }

        @Override
        public void onLowMemory() {
        }
    }

    /**
     * Registered as the credit listener in configureM800; credit changes are not acted on.
     */
    @Override
    public void onCreditChanged(IM800CreditManager im800CreditManager) {
    }


    /**
     * Runs loadCertPaths, copies the assets when needed and then configureM800, all inside
     * doInBackground.
     */
    private class InitTask extends BaseAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            loadCertPaths();

            // Copying is keyed on the certificate alone: when the saved certificate exists, none
            // of the three assets is copied, and the tone fields keep whatever loadCertPaths
            // found.
            if (certFile == null) {
                certFile = copyCertificate();
                holdToneFile = copyHoldTone();
                ringBackToneFile = copyRingBackTone();
            }
            // configureM800 runs even when certFile is still null after the copy attempt.
            configureM800();

            return null;
        }
    }

    /**
     * Restores the three paths saved by the copy methods; a field is set only when its saved path
     * is non-empty and the file still exists, so a deleted file leaves it null.
     */
    private void loadCertPaths() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String certPath = sp.getString("com.demo.m800.cert", null);
        String holdToneFilePath = sp.getString("com.demo.m800.call.hold_tone", null);
        String ringBackToneFilePath = sp.getString("com.demo.m800.call.ring_back_tone", null);

        if (!TextUtils.isEmpty(certPath)) {
            File file = new File(certPath);

            if (file.exists()) {
                certFile = file;
            }
        }

        if (!TextUtils.isEmpty(holdToneFilePath)) {
            File file = new File(holdToneFilePath);

            if (file.exists()) {
                holdToneFile = file;
            }
        }

        if (!TextUtils.isEmpty(ringBackToneFilePath)) {
            File file = new File(ringBackToneFilePath);

            if (file.exists()) {
                ringBackToneFile = file;
            }
        }
    }

    /**
     * Copies the hold-tone asset and saves its absolute path under the key loadCertPaths reads;
     * nothing is saved when the copy fails.
     */
    private File copyHoldTone() {
        File holdToneFile = copyAssetToFiles("hold_tone.raw");

        if (holdToneFile != null) {
            // 保存到配置中
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("com.demo.m800.call.hold_tone", holdToneFile.getAbsolutePath());
            // apply writes the preference asynchronously; the returned File is usable at once
            // either way.
            editor.apply();
        }

        return holdToneFile;
    }

    /**
     * Same steps as copyHoldTone, for the ring-back tone asset and its own preference key.
     */
    private File copyRingBackTone() {
        File ringBackToneFile = copyAssetToFiles("bell_ringback.raw");

        if (ringBackToneFile != null) {
            // 保存到配置中
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("com.demo.m800.call.ring_back_tone", ringBackToneFile.getAbsolutePath());
            editor.apply();
        }

        return ringBackToneFile;
    }

    /**
     * Same steps for the certificate, whose saved path decides on later launches whether the
     * assets are copied again.
     */
    private File copyCertificate() {
        File certFile = copyAssetToFiles("cacert.crt");
        if (certFile != null) {
            // 保存到配置中
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("com.demo.m800.cert", certFile.getAbsolutePath());
            editor.apply();
        }

        return certFile;
    }

    /**
     * Copies an asset into getFilesDir under the same name, replacing any existing file, and
     * returns it, or null on any IOException.
     */
    private File copyAssetToFiles(String filename) {
        File outputFile = null;
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(filename);
            final String outputFolder = this.getFilesDir()
                    .getAbsolutePath();
            outputFile = new File(outputFolder, filename);
            out = new FileOutputStream(outputFile);

            // Streams in 1 KB chunks; a 2500-byte asset is written as 1024, 1024 and 452 bytes
            // before read returns -1.
            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            // Closing here lets a failing flush or close reach the catch; the finally block closes
            // again quietly for paths where an exception skipped these calls.
            in.close();
            out.flush();
            out.close();
        } catch (IOException e1) {
            // 复制失败时不返回文件
            outputFile = null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return outputFile;
    }

    /**
     * Closes a possibly null stream and swallows IOException, so cleanup never replaces the
     * exception already handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds the M800 configuration from M800ConfigHelper plus certFile, applies it, then
     * registers listeners, binds AppM800Service, registers the memory callbacks and initialises
     * JPush and verification; called from InitTask.
     */
    public void configureM800() {
        M800SDK.setLogLevel(1794);
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, this);
        // The same certificate serves calls and IM, and it is null if loading and copying both
        // failed.
        config.setCertificateFileForCall(certFile);
        config.setCertificateFileForIM(certFile);
        LogUtils.debug("configuration=" + config);
        // set configuration for M800 SDK
        M800SDK.setConfiguration(config);
        // A connection starts here only for a signed-up user while the app process is foreground
        // or visible; otherwise no connect call is made here.
        if (M800SDK.getInstance().hasUserSignedUp() && isAppForeground()) {
            M800SDK.getInstance().getManagement().connect();
        }

        // This object receives the connection and credit events, handled in onConnectedToM800,
        // onDisconnectedFromM800 and onCreditChanged.
        M800SDK.getInstance().getManagement().addConnectionListener(this);
        M800SDK.getInstance().getCreditManager().addListener(this);

        // 绑定M800服务
        Intent intent = new Intent(this, AppM800Service.class);
        // BIND_AUTO_CREATE creates the service if needed; m800Service is filled later by
        // m800ServiceConnection, not by this call.
        bindService(intent, m800ServiceConnection, Context.BIND_AUTO_CREATE);

        registerComponentCallbacks(memoryCallbacks);

        // jpush 设置
        JPushInterface.setDebugMode(true);
        // JPush runs in debug mode and is initialised with the application.
        JPushInterface.init(this);

        // Passes the application itself, so on this path the context-bound verification manager is
        // always set up.
        initM800Sdk(this);
    }

    /**
     * Opens the music database once per install, flagged by dbfirst in the sp preferences;
     * getWritableDatabase makes the helper create the schema, and the database is closed straight
     * away.
     */
    public void initLocalDatabase() {
        String dbFirst = SpHelper.getString2(getApplicationContext(), "sp", "dbfirst");
        if (StringUtil.isEmpty(dbFirst)) {
            new DBMusicSQLiteHelper(getApplicationContext()).getWritableDatabase().close();
            // Stored only after the open, so a failed open leaves the flag empty and the next
            // launch tries again.
            SpHelper.putString(getApplicationContext(), "sp", "dbfirst", "1");
        }
    }

    /**
     * Keys and secrets come from preference values looked up by string resource ids; the
     * verification manager is initialised with them, two server endpoints and Simplified Chinese.
     */
    public void initM800Sdk(Context appContext) {
        if (appContext != null) {
            verificationManager = M800VerificationManager.getInstance(appContext);

            String applicationKey = M800ConfigHelper.getPreferenceValue(appContext, R.string.M800ApplicationKey);
            String developerKey = M800ConfigHelper.getPreferenceValue(appContext, R.string.M800DeveloperKey);
            String applicationSecret = M800ConfigHelper.getPreferenceValue(appContext, R.string.M800ApplicationSecret);
            String developerSecret = M800ConfigHelper.getPreferenceValue(appContext, R.string.M800DeveloperSecret);

            String language = IM800Management.M800Language.M800LanguageSimplifiedChinese.getCode();

            verificationManager.init(applicationKey,
                    developerKey,
                    applicationSecret,
                    developerSecret,
                    new String[]{"https://vs-bj.m800.com", "https://ivs.elvavo.com"},
                    language,
                    null);
        }
        // The timeouts are applied even when appContext is null, then to the manager obtained in
        // onCreate.
        verificationManager.setMOCallTimeout(20000L);
        verificationManager.setMTCallTimeout(30000L);
        verificationManager.setVerificationTimeout(60000L);
    }

    @Override
    public void onConnectedToM800() {
        LogUtils.info("BaseApplication.onConnectedToM800连接到m800");
        // The local broadcast tells receivers in this process that the connection state changed;
        // the same action is sent on disconnects that do not kick the user.
        connectedToM800 = true;
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("cn.com.jallatec.xiaoka.connection_changed"));

        PushTokenHelper.uploadJPushToken(this);

        // firstConnectDone makes this block run once per process, on the first connection as a
        // signed-up user (not a sign-up's). Reconnections still send the broadcast and upload
        // the push token.
        if (!firstConnectDone && LoginUtil.isM800SignedUp()) {
            firstConnectDone = true;
            M800SDK m800Sdk = M800SDK.getInstance();
            if (m800Sdk != null) {
                IM800ContactManager contactManager = m800Sdk.getContactManager();
                if (contactManager != null) {
                    // Incoming contact requests are accepted automatically.
                    contactManager.setAutoAcceptRequests(true);

                    contactManager.setSyncInterval(1000L);
                }
                LogUtils.debug("jid1=" + AppConfig.getInstance().getAppInfo().getJid());
                // The SDK's user JID replaces the one in AppInfo; the two debug lines log the
                // value before and after.
                AppConfig.getInstance().getAppInfo().setJid(m800Sdk.getUserJID());
                LogUtils.debug("jid2=" + AppConfig.getInstance().getAppInfo().getJid());
                // Network info's connected flag follows LoginUtil's logged-in state, not the M800
                // link itself.
                AppConfig.getInstance().getNetworkInfo().setConnected(LoginUtil.isLoggedIn());
            }
        }

        // Runs after every connection, whether or not the one-time block ran.
        HeadImageFastBlur.startProduce(null,null);
    }

    @Override
    public void onDisconnectedFromM800(M800Error error) {
        LogUtils.info("从m800断开连接");
        connectedToM800 = false;

        // When the SDK says the error requires kicking the user, LogoutTask logs out and a dialog
        // activity is shown; the connection-changed broadcast is sent only on the other branch.
        IM800Management management = M800SDK.getInstance().getManagement();
        if (management.needKickUserForError(error)) {
            LogUtils.info("needKickUserForError");

            // m800Service is passed as-is and is null if the service binding has not connected
            // yet.
            boolean hasLogout = new LogoutTask(this, m800Service).start();
            LogUtils.info("needKickUserForError" + hasLogout);
            if (hasLogout) {
                Intent intent = new Intent(this, OutDialogActivity.class);
                // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK,
                // since there is no calling activity task to join.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("cn.com.jallatec.xiaoka.connection_changed"));
        }
    }

    /**
     * Looks for the running process whose name equals the package name, ignoring case, and reports
     * true only for foreground or visible importance; a null process list or no match gives false.
     */
    public boolean isAppForeground() {
        boolean found = false;
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processesInfo = activityManager.getRunningAppProcesses();

        String packageName = context.getPackageName();
        if (processesInfo != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processesInfo) {
                if (processInfo.processName.equalsIgnoreCase(packageName)) {
                    switch (processInfo.importance) {
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                            found = true;
                            break;

                        default:
                            found = false;
                            break;
                    }

                    // Stops at the first matching process, so later entries are never checked.
                    break;
                }
            }
        }

        return found;
    }
    /**
     * Emoji loading runs on its own thread and runSyncTasks starts another, so neither waits on
     * the other.
     */
    public void startSyncThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EmojiManager.getInstance().loadEmojis(BaseApplication.this);
            }
        }).start();

        runSyncTasks();
    }
    /**
     * With a network, syncSuccess is reset to true and the steps run on a new thread, each failure
     * setting it false; without a network it becomes false at once and nothing runs.
     */
    public void runSyncTasks() {
        boolean isNetWork = NetworkUtil.isNetworkAvailable(this);
        if (isNetWork) {
            // Set before the thread starts, so isSyncSuccess returns true while the steps are
            // still running.
            syncSuccess = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 加载中设置jid
                        String jid = AppConfig.getInstance().getAppInfo().getJid();
                        LogUtils.debug("jid="+jid);

                        // The JID is filled from the SDK only for a logged-in user whose AppInfo
                        // has none, and only if the SDK is already initialised.
                        if (LoginUtil.isLoggedIn()) {
                            if (StringUtil.isEmpty(jid)) {
                                M800SDK m800Sdk = M800SDK.isInitialized() ? M800SDK.getInstance() : null;
                                if (m800Sdk != null) {
                                    AppConfig.getInstance().getAppInfo().setJid(m800Sdk.getUserJID());
                                }
                                LogUtils.debug("initJallatecConfig jid=" + AppConfig.getInstance().getAppInfo().getJid());
                            }
                        }
                    } catch (Exception e) {
                        syncSuccess = false;
                        LogUtils.logError("initOpenAppTask_NeedNet设置jid异常", e);
                    }


                    // Unlike the other steps, a failure here is logged but leaves syncSuccess
                    // unchanged.
                    try {
                        KaolaUtil.init();
                    } catch (Exception e) {
                        LogUtils.logError("kaola激活异常", e);
                    }

                    // 同步设置数据
                    try {
                        // Each step has its own try block, so one failure does not stop the later
                        // steps.
                        UserSettingUtil.writeServerSettingsToLocal();
                    } catch (Exception e) {
                        syncSuccess = false;
                        LogUtils.logError("同步设置数据异常", e);
                    }

                    try {
                        QuickAddressSync.syncQuickAddress();
                    } catch (Exception e) {
                        syncSuccess = false;
                        LogUtils.logError("同步快捷地址异常", e);
                    }

                    try {
                        CategoryUtil.loadCategories();
                    } catch (Exception e) {
                        syncSuccess = false;
                        LogUtils.logError("初始化音乐分类数据异常", e);
                    }

                    try {
                        SearchHotkeywordsUtil.initCategroyTag();
                    } catch (Exception e) {
                        syncSuccess = false;
                        LogUtils.logError("初始化热门搜索数据异常", e);
                    }

                    LogUtils.debug("isSyncServerNetTaskSuccess = " + syncSuccess);
                }
            }).start();
        } else {
            syncSuccess = false;
        }
    }

    /**
     * Set by audioServiceConnection; null until bound and after a disconnect, and returned by the
     * user info's getMusicPlayer.
     */
    AudioPlayService audioPlayService;

    /**
     * startService keeps the service running apart from the binding, and bindService supplies the
     * audioPlayService reference; called from onCreate and from the user info's startMusicService,
     * so it can run more than once.
     */
    public void startAudioService() {
        startService(new Intent(this, AudioPlayService.class));
        bindService(new Intent(this, AudioPlayService.class),
                audioServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Takes the AppM800Service reference from its LocalBinder for use by LogoutTask.
     */
    private ServiceConnection m800ServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            m800Service = ((AppM800Service.LocalBinder)binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            m800Service = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayService = ((AudioPlayService.LocalBinder) service).getService();
            LogUtils.debug("音频播放服务已连接audioPlayServiceConnection connected audioPlayService=" + audioPlayService);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.debug("音频播放服务断开audioPlayServiceConnection close");
            audioPlayService = null;
        }
    };
    /**
     * Reflects the latest runSyncTasks call and can still change while that call's thread is
     * running.
     */
    public boolean isSyncSuccess() {
        return syncSuccess;
    }

    /**
     * Set by locationServiceConnection, which also starts locating as soon as the binding
     * connects.
     */
    LocationService locationService;

    /**
     * Started and bound like the audio service; getLocationService returns null until the binding
     * connects.
     */
    public void startLocationService() {
        startService(new Intent(this, LocationService.class));
        bindService(new Intent(this, LocationService.class),
                locationServiceConnection,BIND_AUTO_CREATE);
    }

    public LocationService getLocationService() {
        return locationService;
    }

    private ServiceConnection locationServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocationBinder) service).getService();
            ((LocationService.LocationBinder) service).startLocating();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

}
