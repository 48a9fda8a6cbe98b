/*
 * Runs live GPS turn-by-turn navigation in an AMapNaviView and adds voice control on top of it.
 * onCreate connects navigation events to spoken output, applies the view options and starts
 * navigation. Each onResume registers a Home-key receiver, the wake-up callback and three
 * voice-command handlers, then starts wake-up listening once microphone permission is granted.
 * onPause removes the receiver and the handlers again. Permission requests go through
 * requestPermissions, which keeps callbacks in permissionGrantResultMap until
 * onRequestPermissionsResult uses them.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.callback.ErrorCallback;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.constant.PermissionConstants;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderView;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.map.navi.NaviEventListener;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.HomeWatcherReceiver;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.enums.NaviType;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.WakeuperResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实时导航页面
 */
public class NaviActivity extends Activity implements IflytekManager.WakeupCallback {
    /**
     * Every activity lifecycle step (create, resume, pause, destroy) is forwarded to this view by
     * hand, so the map lifecycle follows the activity.
     */
    private AMapNaviView naviView;
    /**
     * The exit-confirmation panel and speechInputLayout are toggled together: every place in this
     * class that changes one sets the other to the opposite visibility.
     */
    private LinearLayout exitNaviLayout;
    private TextView sureButton;
    private TextView cancelButton;
    private LinearLayout speechInputLayout;
    private ImageView speechInputImage;
    private ImageView homeImage;

    /**
     * Obtained in onCreate and released in onDestroy, where navigation is stopped and the instance
     * destroyed.
     */
    private AMapNavi aMapNavi;

    /**
     * These flags are read only by applyViewOptions, so changing one later has no effect until
     * that method runs again.
     */
    private boolean naviNight = false;
    private boolean reCalculateForYaw = true;
    private boolean reCalculateForTrafficJam = true;
    private boolean trafficInfoUpdateEnabled = true;

    private boolean cameraInfoUpdateEnabled = true;

    private boolean screenAlwaysBright = true;

    /**
     * A new receiver is created in each onResume and unregistered and nulled in onPause; the null
     * check there skips unregistering when none is registered.
     */
    private static HomeWatcherReceiver homeWatcherReceiver = null;

    /**
     * Maps a permission string to the callback waiting for its dialog result. A second request for
     * the same permission replaces the earlier callback, and onRequestPermissionsResult removes
     * the entry once the result arrives.
     */
    private Map<String , ResultCallback> permissionGrantResultMap = new HashMap<String , ResultCallback>();

    /**
     * Keys are the integer command codes (boxed to Integer) mapped to TextHandler objects; the map
     * is handed to IflytekOrderHandler on every resume.
     */
    private HashMap commandHandlerMap = new HashMap();

    /**
     * Registered with aMapNavi in onCreate; it turns navigation events into speech.
     */
    private NaviEventListener naviEventListener = new NaviEventListener() {
        /**
         * 启动导航后回调函数，播报系统播报内容
         */
        @Override
        public void onGetNavigationText(int type, String text) {
            // Guidance text from the navigator goes straight to TTS with an empty status callback,
            // while the fixed event phrases below go through BroadcastPhrases.
            IflytekManager.getInstance().startTts(text, new IflytekManager.TtsCallback() {
                @Override
                public void onStatus(int status) {
                }
            });
        }

        /**
         * 模拟导航停止后回调函数
         */
        @Override
        public void onEndEmulatorNavi() {
            // The fixed phrases are spoken with a null completion callback, so nothing follows
            // them.
            BroadcastPhrases.speakWithCallback("导航结束", null);
        }

        /**
         * 到达目的地后回调函数
         */
        @Override
        public void onArriveDestination() {
            BroadcastPhrases.speakWithCallback("到达目的地", null);
        }

        /**
         * 偏航后重新计算路线回调函数
         */
        @Override
        public void onReCalculateRouteForYaw() {
            BroadcastPhrases.speakWithCallback("您已偏航，路线重新规划", null);
        }

        /**
         * 拥堵后重新计算路线回调函数
         */
        @Override
        public void onReCalculateRouteForTrafficJam() {
            BroadcastPhrases.speakWithCallback("前方路线拥堵，路线重新规划", null);
        }
    };

    /**
     * Opens HomeActivity without finishing this activity, so navigation is not stopped; only
     * onDestroy stops it.
     */
    private View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent mainIntent = new Intent(getApplicationContext(),HomeActivity.class);
            startActivity(mainIntent);
        }
    };

    private View.OnClickListener speechClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startVoiceOrder();
        }
    };

    /**
     * Confirm button of the exit panel. finish() leads to onDestroy, which stops navigation and
     * clears the navi_exist flag. CLEAR_TOP brings an existing PlaceChooseActivity forward and
     * removes activities above it.
     */
    private View.OnClickListener placeChooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
            Intent intentPoi = new Intent(getApplicationContext(),PlaceChooseActivity.class);
            intentPoi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentPoi);

        }
    };

    /**
     * Cancel button of the exit panel: hides the panel and shows the speech input panel again.
     */
    private View.OnClickListener showExitPanelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            speechInputLayout.setVisibility(View.VISIBLE);
            exitNaviLayout.setVisibility(View.INVISIBLE);
        }
    };


    /**
     * 导航页面监听回调
     */
    private AMapNaviViewListener naviViewListener = new AMapNaviViewListener() {
        @Override
        public boolean onNaviBackClick() {
            // Shows the exit panel and speaks a random phrase instead of leaving. onBackPressed
            // and the 7010 voice handler use the same steps.
            speechInputLayout.setVisibility(View.INVISIBLE);
            exitNaviLayout.setVisibility(View.VISIBLE);
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4867));
            return true;
        }

        // The remaining view callbacks are required by the interface and do nothing here.
        @Override
        public void onNaviCancel() {

        }

        @Override
        public void onNaviSetting() {

        }

        @Override
        public void onNaviMapMode(int isLock) {

        }

        @Override
        public void onNaviTurnClick() {    //转弯view的点击回调

        }

        @Override
        public void onNextRoadClick() {        //下一个道路View点击回调

        }

        @Override
        public void onScanViewButtonClick() {        //全览按钮点击回调

        }

        @Override
        public void onLockMap(boolean isLock) {
            //锁地图状态发生变化时回调
        }

        @Override
        public void onNaviViewLoaded() {
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_navi);
        naviView = ((AMapNaviView) findViewById(R.id.navi_view));
        exitNaviLayout = (LinearLayout) findViewById(R.id.ll_exit_navi);
        sureButton = (TextView) findViewById(R.id.tv_sure);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        speechInputLayout = (LinearLayout) findViewById(R.id.layout_speech_input);
        speechInputImage = (ImageView) findViewById(R.id.img_speech_input);
        homeImage = (ImageView) findViewById(R.id.iv_map_home);

        // The map view must receive the saved state before listeners and options are applied to
        // it.
        naviView.onCreate(savedInstanceState);

        aMapNavi = AMapNavi.getInstance(getApplicationContext());
        LogUtils.debug("[NaviActivity.onCreate] mAMapNavi=" + aMapNavi);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Calling toString on a null instance throws. The method then returns before any listener
        // is attached or navigation is started, and the activity shows only the layout.
        try {
            aMapNavi.toString();
        }catch (Exception e){
            LogUtils.logError("初始化地图失败", e);
            Toast.makeText(this, "初始化地图失败", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        aMapNavi.addAMapNaviListener(naviEventListener);
        naviView.setAMapNaviViewListener(naviViewListener);
        sureButton.setOnClickListener(placeChooseClickListener);
        cancelButton.setOnClickListener(showExitPanelListener);
        homeImage.setOnClickListener(homeClickListener);
        // Options are applied before navigation starts so that the first route display already
        // uses them.
        applyViewOptions();
        startNavigation();
        speechInputImage.setOnClickListener(speechClickListener);

        //标记导航页面已打开
        SpHelper.putBoolean(getApplicationContext(), "map_navi", "navi_exist", true);

    }

    private void startNavigation() {
        // A disabled GPS only shows a toast. Navigation still starts and waits for a fix.
        if(!isGpsEnabled()){
            Toast.makeText(getApplicationContext(),"GPS未开启，请开启GPS",Toast.LENGTH_LONG).show();
        }
        // Real GPS navigation (NaviType.GPS), not emulation. This runs from onCreate, and from
        // onNewIntent when a restart is asked for.
        aMapNavi.startGPS();
        aMapNavi.startNavi(NaviType.GPS);
    }

    private boolean isGpsEnabled() {
        // Only GPS_PROVIDER is checked, so having network location enabled still counts as GPS
        // off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra defaults to false, so an intent without it, such as the one built by the 7012
        // handler, does not restart navigation.
        if(intent.getBooleanExtra("restart_navi",false)){
            startNavigation();
        }
    }

    /**
     * 应用ViewOptions对象到naviview中。
     */
    private void applyViewOptions() {
        // Traffic bar and lane info are always switched on, and the settings menu is always
        // hidden, whatever the fields say.
        if (naviView != null) {
            AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
            viewOptions.setSettingMenuEnabled(false);
            viewOptions.setNaviNight(naviNight);
            viewOptions.setReCalculateRouteForYaw(reCalculateForYaw);
            viewOptions.setReCalculateRouteForTrafficJam(reCalculateForTrafficJam);
            viewOptions.setTrafficInfoUpdateEnabled(trafficInfoUpdateEnabled);
            viewOptions.setCameraInfoUpdateEnabled(cameraInfoUpdateEnabled);
            viewOptions.setScreenAlwaysBright(screenAlwaysBright);
            viewOptions.setTrafficBarEnabled(true);
            viewOptions.setLaneInfoShow(true);
            naviView.setViewOptions(viewOptions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the Home-pressed preference to false on each resume, so a later press is recorded
        // fresh.
        naviView.onResume();
        //标记Home键未被按下
        SpHelper.putBoolean(this, "home_press", "navi_home_press", false);
        // 注册一个监听Home键的广播接收者
        LogUtils.info("HomeWatcherReceiver:registerHomeKeyReceiver");
        NaviActivity.homeWatcherReceiver = new HomeWatcherReceiver();
        // Listens for ACTION_CLOSE_SYSTEM_DIALOGS, the system broadcast sent among other times
        // when the Home key is pressed.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(NaviActivity.homeWatcherReceiver, intentFilter);

        //科大讯飞语音识别使用
        IflytekOrderView.onRosterUpdated().setActivity(this);
        //注册唤醒回调函数
        IflytekManager.getInstance().setWakeupCallback(this);
        // The voice UI and handlers are pointed at this activity again on every resume.
        IflytekOrderHandler.getInstance().setActivity(this);
        // Both broadcast speech and navigation speech are routed through the IflytekManager
        // instance.
        AppAudioManager.getInstance().setTtsMedia(AppAudioManager.AudioType.BROADCAST, IflytekManager.getInstance());
        AppAudioManager.getInstance().setNavigationMedia(AppAudioManager.AudioType.NAVIGATION, IflytekManager.getInstance());
        // Wake-up listening starts only after RECORD_AUDIO is granted: at once if it is already
        // granted or below Android 6.0, otherwise from onRequestPermissionsResult.
        requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
            @Override
            public void onResult(String permission) {
                IflytekManager.getInstance().startWakeup(NaviActivity.this, this.getClass().getSimpleName());
            }
        }));

        //注册语音指令处理
        commandHandlerMap.put(7010, new TextHandler() {
            @Override
            public void handle(String command) {
                // Handler for code 7010: shows the exit-confirmation panel.
                speechInputLayout.setVisibility(View.INVISIBLE);
                exitNaviLayout.setVisibility(View.VISIBLE);
            }
        });
        // If the activity was paused while the exit panel was open, the exit prompt is spoken
        // again when it resumes.
        if(exitNaviLayout.getVisibility() == View.VISIBLE
                && speechInputLayout.getVisibility() == View.INVISIBLE){
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4867));
        }

        // Handler for code 7012: brings this activity forward again and switches back from the
        // exit panel to the speech input panel.
        commandHandlerMap.put(7012, new TextHandler() {
            @Override
            public void handle(String command) {
                Intent intent = new Intent(getApplicationContext(), NaviActivity.class);
                startActivity(intent);
                speechInputLayout.setVisibility(View.VISIBLE);
                exitNaviLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Handler for code 7011: leaves navigation for PlaceChooseActivity, the same as the
        // confirm button.
        commandHandlerMap.put(7011, new TextHandler() {
            @Override
            public void handle(String command) {
                finish();
                Intent intent = new Intent(getApplicationContext(),
                        PlaceChooseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Putting the same three keys again on each resume overwrites the old handlers, so the map
        // keeps three entries. onPause clears the replies, so commands act only while this
        // activity is in the foreground.
        IflytekOrderHandler.getInstance().addReplyCallbacks(commandHandlerMap);

        //监测该activity的打开和关闭时间
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        // Umeng page tracking; it is paired with onPageEnd and onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 在activity执行onPause时解除注册监听Home键的广播接收者
        LogUtils.info("HomeWatcherReceiver:unregisterHomeKeyReceiver");
        if (NaviActivity.homeWatcherReceiver != null) {
            unregisterReceiver(NaviActivity.homeWatcherReceiver);
            NaviActivity.homeWatcherReceiver = null;
        }

        // Drops the voice-command replies registered in onResume.
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
        naviView.onPause();

        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the flag set in onCreate that records an open navigation page.
        SpHelper.putBoolean(getApplicationContext(),"map_navi","navi_exist",false);

        naviView.onDestroy();
        // Navigation is stopped before the navigator is destroyed; the null check covers a
        // navigator that was never obtained.
        if(aMapNavi != null){
            aMapNavi.stopNavi();
            aMapNavi.destroy();
        }

        IflytekManager.getInstance().stopTts();
    }


    @Override
    public void onBackPressed() {
        // super is never called, so Back never leaves the activity. It only toggles between the
        // two panels, speaking the exit prompt when the exit panel is shown. Leaving takes the
        // confirm button or the 7011 command.
        if(exitNaviLayout.getVisibility() == View.VISIBLE){
            speechInputLayout.setVisibility(View.VISIBLE);
            exitNaviLayout.setVisibility(View.INVISIBLE);
        }else{
            speechInputLayout.setVisibility(View.INVISIBLE);
            exitNaviLayout.setVisibility(View.VISIBLE);
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4867));
        }
    }

    public void startVoiceOrder() {
        // Reached from the microphone button and from a wake-up result. Once permission is
        // granted, it keeps command registrations active and opens the recognition view.
        requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
            @Override
            public void onResult(String permission) {
                //持续开启命令注册
                IflytekOrderHandler.keepRegistrations = true;
                // 语音识别显示
                IflytekOrderView.onRosterUpdated().initBaseData();
            }
        }));
    }

    /**
     * 请求指定权限，需要请求权限的地方都应该使用该方法，以便兼容6.0的情况
     * @param permissionCheck 权限描述类
     */
    public void requestPermission(PermissionCheck permissionCheck){
        // A null check or an empty permission string returns with no callback. A valid one is
        // wrapped in a one-element list.
        if(permissionCheck == null || !StringUtil.isNotEmpty(permissionCheck.permission)){
            return;
        }
        List<PermissionCheck> permissionCheckList = new ArrayList<PermissionCheck>(1);
        permissionCheckList.add(permissionCheck);
        requestPermissions(permissionCheckList);
    }

    /**
     * 请求指定权限，需要请求权限的地方都应该使用该方法(最终调用的方法)，以便兼容6.0的情况
     * @param permissionCheckList 权限描述类列表
     */
    public void requestPermissions(List<PermissionCheck> permissionCheckList){
        //如果版本低于6.0则不需要请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //对于6.0及以上版本，需要动态获取权限
            if(permissionCheckList != null && permissionCheckList.size() > 0){
                // On Android 6.0 and above, an entry is skipped if it is null, has an empty
                // permission, or is not a key in PermissionConstants.permissionNameMap; skipped
                // entries never get a callback.
                List<String> permissionStrList = new ArrayList<String>();
                for(int i = 0; i < permissionCheckList.size(); ++i) {
                    PermissionCheck permissionCheck = permissionCheckList.get(i);

                    if(permissionCheck == null || !StringUtil.isNotEmpty(permissionCheck.permission)){
                        continue;
                    }

                    if(!PermissionConstants.permissionNameMap.containsKey(permissionCheck.permission)){
                        continue;
                    }

                    String permission = permissionCheckList.get(i).permission;

                    // The callback is stored before the grant state is checked, so it is in the
                    // map whichever branch follows.
                    if(permissionCheckList.get(i).permissionGrantResult != null){
                        //把参数存在这里，用于在onRequestPermissionsResult()中做回调
                        permissionGrantResultMap.put(permission, permissionCheckList.get(i).permissionGrantResult);
                    }
                    // Example: RECORD_AUDIO already granted, so its callback runs right away in
                    // this loop. If it is not granted, it is collected for the dialog and the
                    // callback waits.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(NaviActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        // 若对应权限未被授予，则申请
                        permissionStrList.add(permission);
                    }else{
                        // 该权限已被授予
                        LogUtils.debug("permission " + permission + " is already granted ");

                        //对于6.0以及以上版本，如果权限已经被授予了则直接调用方法
                        if(permissionCheckList.get(i).permissionGrantResult != null){
                            permissionCheckList.get(i).permissionGrantResult.onResult(permission);
                        }
                    }
                }
                // All missing permissions are asked for in one dialog with request code 0; their
                // callbacks run later in onRequestPermissionsResult.
                if(permissionStrList.size() > 0){
                    String permissions[] = new String[permissionStrList.size()];
                    permissionStrList.toArray(permissions);
                    ActivityCompat.requestPermissions(NaviActivity.this, permissions, 0);
                }
            }
        }else{
            //对于6.0以下的版本直接调用方法
            if(permissionCheckList != null && permissionCheckList.size() > 0){
                // Below 6.0, permissions are granted at install, so every callback with a
                // non-empty permission runs at once, without the permissionNameMap check.
                for(PermissionCheck permissionCheck : permissionCheckList){
                    if(permissionCheck == null || !StringUtil.isNotEmpty(permissionCheck.permission)){
                        continue;
                    }

                    if(permissionCheck.permissionGrantResult != null){
                        permissionCheck.permissionGrantResult.onResult(permissionCheck.permission);
                    }
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is not checked; results are matched to callbacks only by permission
        // string.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.debug("onRequestPermissionsResult permissions=" + Arrays.toString(permissions) + ", grantResults=" + Arrays.toString(grantResults) + ", permissionGrantResultMap=" + permissionGrantResultMap);
        StringBuilder toastStr = new StringBuilder("获取以下权限失败: \n");
        boolean hasError = false;
        // permissions and grantResults share indices. If the dialog is interrupted both arrays are
        // empty, nothing runs and stored callbacks stay in the map.
        for(int i = 0; i < grantResults.length; ++i){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                hasError = true;
                //拒绝授权
                String permissionName = PermissionConstants.permissionNameMap.get(permissions[i]);
                if(StringUtil.isNotEmpty(permissionName)){
                    toastStr.append(permissionName).append(" ");
                }
                if(permissionGrantResultMap != null && permissionGrantResultMap.containsKey(permissions[i])){
                    ResultCallback permissionGrantResult = permissionGrantResultMap.get(permissions[i]);
                    // A denial reaches the callback only if it also implements ErrorCallback.
                    // Example: RECORD_AUDIO denied with a plain ResultCallback, so wake-up does
                    // not start, the toast names the permission, and the next onResume asks again.
                    if(permissionGrantResult != null && permissionGrantResult instanceof ErrorCallback){
                        ((ErrorCallback)permissionGrantResult).onError(permissions[i]);
                    }
                }
            }else{
                //同意授权
                if(permissionGrantResultMap != null && permissionGrantResultMap.containsKey(permissions[i])){
                    ResultCallback permissionGrantResult = permissionGrantResultMap.get(permissions[i]);
                    if(permissionGrantResult != null){
                        permissionGrantResult.onResult(permissions[i]);
                    }
                }
            }
            // The entry is removed whether the permission was granted or denied, so each stored
            // callback fires at most once per dialog result.
            permissionGrantResultMap.remove(permissions[i]);
        }

        // Denied permissions are reported together in a single toast rather than one toast each.
        if(hasError){
            Toast.makeText(this, toastStr.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wake-up errors are ignored.
     */
    @Override
    public void onError2(SpeechError mSpeechError) {

    }

    /**
     * A detected wake word starts the same voice-order flow as the microphone button.
     */
    @Override
    public void onResult2(WakeuperResult mWakeuperResult) {
        startVoiceOrder();
    }
}
