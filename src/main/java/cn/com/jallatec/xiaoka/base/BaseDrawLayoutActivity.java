/*
 * Base activity that puts each subclass screen inside a drawer layout with a side menu holding the
 * user's profile and links to other screens. onCreate inflates the drawer layout with the base
 * layout nested in its frame and hands it to the base class. It then looks up the menu views in
 * onRefreshClick and wires their clicks in initTopBar; subclass layouts later go through
 * setContentView into drawerContentLayout. The profile is reloaded by initBaseData on resume, on
 * each drawer open and on each connection broadcast. When the SDK is initialized, the activity
 * also listens for chat messages and rate updates and removes both listeners in onDestroy.
 */
package cn.com.jallatec.xiaoka.base;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.MyCenterActivity;
import cn.com.jallatec.xiaoka.communicate.my.PlayHistoryActivity;
import cn.com.jallatec.xiaoka.communicate.utils.UserProfileFetcher;
import cn.com.jallatec.xiaoka.communicate.utils.UserProfileFetcher.UserProfileInfo;
import cn.com.jallatec.xiaoka.communicate.view.JallatecFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.map.activity.EggsPlaceChooseActivity;
import cn.com.jallatec.xiaoka.set.MysettingActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.RoundImageViewByXfermode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.rate.IM800RateManager;

/**
 * 带有 DrawLayout 的 布局
 */
public class BaseDrawLayoutActivity extends BaseActivity  implements IM800ChatMessageManager.MessageListener  {

    private  ImageView smartFmGif;
    private ImageView searchGif;
    private   LinearLayout redLayout;
    /**
     * Set only by DrawerStateListener when the drawer finishes opening or closing; onRosterUpdated
     * reads it to choose between opening and closing.
     */
    protected boolean drawerOpen=false;
    private  LayoutInflater inflater;
    private     DrawerLayout drawerLayout;

    private  RelativeLayout leftMenu;

    /**
     * content of base layout
     */
    private   FrameLayout   drawerContentLayout;
    /**
     * Stays null until a title bar has been set through initTitleBar, which is why setTitle2
     * checks it before use.
     */
    private TextView titleView;
    private  View settingItem;
    private  View loginItem;
    private  View historyItem;
    private  View statusBarSpacer;

    private  TextView nameView;
    private  TextView signatureView;
    private  View friendItem;

    private  RoundImageViewByXfermode headImage;
    private  ImageButton menuButton;
    private  String avatarUrl;
    private View titleHeadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is configured by BaseApplication's InitTask in the background; until then there
        // is no message manager to listen to.
        if (M800SDK.isInitialized()) {
            M800SDK.getInstance().getChatMessageManager().addMessageListener(this);
        }
        inflater=LayoutInflater.from(this);
        // Inflated without a parent; the base layout is nested into its frame before the tree is
        // handed to the base class.
        ViewGroup  rootLayout = (ViewGroup) inflater.inflate(R.layout.activity_base_draw_layout,null);
        if(rootLayout!=null) {
            FrameLayout  drawlayout= (FrameLayout) rootLayout.findViewById(R.id.frame_content_base_drawlayout);
            // Passing the frame as the root attaches the base layout as a child of the drawer's
            // content frame.
            inflater.inflate(R.layout.activity_base,drawlayout);
        }
        // The custom root is given to the base class before super.onCreate runs. The view lookups
        // that follow come after both calls.
        setCustomBaseLayout(rootLayout);
        super.onCreate(savedInstanceState );

        // Stays null when the SDK is not yet initialized; every later use checks for null, and
        // onDestroy clears it again.
        rateManager = M800SDK.isInitialized() ? M800SDK.getInstance().getRateManager() : null;
        if (rateManager != null) {
            rateManager.addListener(rateListener);
        }
        // onRefreshClick must run before initTopBar, because initTopBar calls methods on the views
        // that onRefreshClick looks up.
        onRefreshClick() ;
        initTopBar();
        // The action string must match the one BaseApplication sends; onDestroy unregisters this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                new IntentFilter("cn.com.jallatec.xiaoka.connection_changed"));
    }

    /**
     * BaseApplication announces each connect and disconnect of the messaging server; the drawer's
     * profile is loaded again then.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initBaseData();
        }
    };





    /**
     * Child layouts are added to drawerContentLayout instead of replacing the window content, so the
     * drawer stays. drawerContentLayout is assigned only in onRefreshClick; an earlier call throws a
     * NullPointerException.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the layout attributes of the child's root, so the
        // FrameLayout's defaults apply when it is added.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        // Each call adds one more child and keeps the earlier ones, so calling this twice stacks
        // two layouts in the frame.
        drawerContentLayout.addView(view);
    }

    @Override
    public void setTitle2(String info){
        // A new head view is inflated on every call, so each title change builds a fresh title
        // bar.
        titleHeadView = View.inflate(this, R.layout.head_drawlayout, null);
        initTitleBar(titleHeadView);
        if (titleView!=null)
            titleView.setText(info);
    }

    public  void  setBaseDrawFragmentTitle( View titlbar){
        // Same as setBaseDrawActivityTitle; both only pass the view to initTitleBar.
        initTitleBar(titlbar);
    }

    public  void  setBaseDrawActivityTitle(View titlbar){
        initTitleBar(titlbar);
    }

    private void initTitleBar(View titleHeadView) {

        // findViewById searches the activity's window, not the passed view. The button and title
        // are found only if their ids are in the window by now; a miss leaves them null, and
        // initMenuButton logs it.
        setTopTitle(titleHeadView);
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        titleView = (TextView) findViewById(R.id.tv_title_menu);
        initMenuButton(menuButton);
    }
    /**
     * Only looks up views, stores them in fields, and starts the animated music image in both
     * image views.
     */
    private void onRefreshClick(){

        smartFmGif=(ImageView)findViewById(R.id.iv_smartFm_gif);
        searchGif=(ImageView)findViewById(R.id.iv_search_gif);
        redLayout=(LinearLayout)findViewById(R.id.tv_red);
        Glide.with(this).load(Integer.valueOf(R.mipmap.yinyue)).into(smartFmGif);
        Glide.with(this).load(Integer.valueOf(R.mipmap.yinyue)).into(searchGif);

        nameView=(TextView)findViewById(R.id.tv_name);
        signatureView=(TextView)findViewById(R.id.tv_signature);
        headImage=(RoundImageViewByXfermode)findViewById(R.id.img_head);
        drawerLayout=(DrawerLayout) findViewById(R.id.base_main_draw_layout);
        // The drawer content frame is the fallback when the base layout has no content container,
        // so setContentView still has a parent to add to.
        drawerContentLayout = (FrameLayout) findViewById(R.id.base_content_layout);
        if (drawerContentLayout == null) {
            LogUtils.error("frame_content_base_drawlayout 为空，默认用baseDrawLayout");
            drawerContentLayout=(FrameLayout)findViewById(R.id.frame_content_base_drawlayout);
        }
        leftMenu=(RelativeLayout)findViewById(R.id.ll_leftMenu);
        loginItem=findViewById(R.id.login);
        historyItem=findViewById(R.id.item_play_history);
        settingItem=findViewById(R.id.setting);
        friendItem=findViewById(R.id.item_jallatec_friend);

        // May be null if the layout lacks this id; updateErrorLayout checks for that.
        statusBarSpacer = findViewById(R.id.menu2statusbarHeight);

    }



    private void initTopBar() {

        // The status bar spacer is shown only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            updateErrorLayout();
        }

        // Each menu item must exist in the layout, since these calls are made without null checks.
        // The activity itself is the listener, and onClick tells the items apart by id.
        settingItem.setOnClickListener(this);
        friendItem.setOnClickListener(this);
        loginItem.setOnClickListener(this);
        historyItem.setOnClickListener(this);
        redLayout.setOnClickListener(this);
        drawerLayout.setDrawerListener(new DrawerStateListener());

    }

    private void stopRate() {
        if (rateManager != null) {
            rateManager.isRateTableExpired();
            rateManager.isRateTableReady();
        }
    }

    IM800RateManager rateManager;
    /**
     * Registered in onCreate and removed in onDestroy; rate table updates trigger no action here.
     */
    private IM800RateManager.RateListener rateListener = new IM800RateManager.RateListener() {
        @Override
        public void onRateTableUpdated(IM800RateManager iM800RateManager) {

        }
    };

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: receiver, rate listener, then the chat listener. The chat
        // listener is removed only if the SDK is initialized at this point.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        if (rateManager != null) {
            rateManager.removeListener(rateListener);
        }
        rateManager = null;
        if (M800SDK.isInitialized()) {
            M800SDK.getInstance().getChatMessageManager().removeMessageListener(BaseDrawLayoutActivity.this);
        }
        super.onDestroy();
    }
    /**
     * 加载用户信息
     */
    private   void loadUserInfo(){
        // Logged out, the drawer shows the default avatar and the logged-out texts; logged in, the
        // profile is fetched and the views are filled from the callback.
        if (LoginUtil.checkLogin(this)) {
            LogUtils.debug("refreshM800UserInfo loginid");
            UserProfileFetcher.fetchUserProfile(this, new ResultCallback<UserProfileInfo>() {
                @Override
                public void onResult(UserProfileInfo profileInfo) {
                    // A null profile leaves every drawer view as it was.
                    if(profileInfo!=null){
                        LogUtils.debug("姓名=" + profileInfo.nickname);
                        if(StringUtil.isNotEmpty(profileInfo.nickname)){
                            nameView.setText(profileInfo.nickname);
                        }else{
                            String phone = LoginUtil.getLoginId();
                            // 无昵称时显示打码后的 11 位手机号
                            if (phone != null && !"".equals(phone) && phone.length() == 11) {
                                String prefix = phone.substring(0, 3);
                                String suffix = phone.substring(7, 11);
                                nameView.setText(prefix + "****" + suffix);
                            }
                        }
                        // Stores the nickname as received, even when it is empty.
                        SpHelper.putString(getApplicationContext(), "sp", "USER_NAME", profileInfo.nickname);
                        avatarUrl=profileInfo.avatarUrl;
                        LogUtils.debug("用户头像=" + avatarUrl);
                        if(StringUtil.isNotEmpty(avatarUrl)){
                            // Loading with the application context ties the request to the
                            // application rather than to this activity. The placeholder is shown
                            // while loading and also on error.
                            Glide.with(getApplicationContext())
                                    .load(avatarUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .placeholder(R.mipmap.celatou)
                                    .error(R.mipmap.celatou)
                                    .into(headImage);
                        }else{
                            // An empty avatar URL shows a different default image than the
                            // logged-out state does.
                            headImage.setImageResource(R.mipmap.radarheadnor);
                        }
                        String phone = LoginUtil.getLoginId();
                        LogUtils.debug("手机号：" + phone);
                        // The signature line shows the login id, or an empty text when there is
                        // none.
                        String signature = StringUtil.isEmpty(phone) ? "" : phone;
                        signatureView.setText(signature);
                    }
                }
            });
       }else{
            headImage.setImageResource(R.mipmap.celatou);
            nameView.setText("未登录");
            signatureView.setText("登录后可享受更多服务");
        }
    }


    /**
     * A click toggles the drawer through onRosterUpdated, and the shared touch filter tints the
     * button while it is pressed.
     */
    protected void initMenuButton(View btnMenu) {
        if (btnMenu == null) {
            LogUtils.error("[BaseDrawLayoutActivity.initMenuButton] view is null");
        } else {
            LogUtils.debug("[BaseDrawLayoutActivity.initMenuButton] id=" + btnMenu.getId());

            btnMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onRosterUpdated();
                }
            });
            btnMenu.setOnTouchListener(touchFilter);

        }
    }
    /**
     * Static, so one instance is shared by every menu button; it keeps no per-view state.
     */
    public static final View.OnTouchListener touchFilter = new View.OnTouchListener() {
        // 按下时提亮背景，抬起时恢复原色
        public final float[] pressedMatrix = new float[]{1,0,0,0,50,0,1,0,0,50,0,0,1,0,50,0,0,0,1,0};
        // Identity matrix, which returns the background to its own colors.
        public final float[] releasedMatrix= new float[]{1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only down and up change the filter, and views without a background are skipped.
            if(event.getAction()==MotionEvent.ACTION_DOWN && v.getBackground() != null) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(pressedMatrix));
                v.setBackgroundDrawable(v.getBackground());
            }
            else if(event.getAction()==MotionEvent.ACTION_UP && v.getBackground() !=null) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(releasedMatrix));
                v.setBackgroundDrawable(v.getBackground());
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
    };

    @Override
    public void onClick(View view) {
        LogUtils.debug("[BaseDrawLayoutActivity.onClick] id=" + view.getId());
        // The base class handles the event first; the switch below covers only the drawer's own
        // items.
        super.onClick(view);
        switch (view.getId()){

            case R.id.tv_red:
                // When logged in, the place chooser opens only after the fine location permission
                // is granted; otherwise the login screen opens instead.
                if(LoginUtil.checkLogin(BaseDrawLayoutActivity.this)) {
                    drawerLayout.closeDrawer(leftMenu);

                    requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new cn.com.jallatec.xiaoka.callback.ResultCallback() {
                        @Override
                        public void onResult(String permission) {
                            // SINGLE_TOP reuses the chooser if it is already at the top of the
                            // task rather than stacking a second one.
                            Intent  toRemainPlace=new Intent(BaseDrawLayoutActivity.this,  EggsPlaceChooseActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(toRemainPlace);
                        }
                    }));
                }else
                    startActivity(new Intent(this, MLoginActivity.class));

                break;

            case R.id.item_jallatec_friend:// 我的朋友
                drawerLayout.closeDrawer(leftMenu);
                Intent toFriend;
                // The friends screen uses LoginUtil.isLoggedIn, while the other items use
                // checkLogin(context).
                if (LoginUtil.isLoggedIn()) {
                    toFriend=new Intent(BaseDrawLayoutActivity.this, JallatecFriendActivity.class);
                } else {
                    toFriend=new Intent(BaseDrawLayoutActivity.this, MLoginActivity.class);
                }
                startActivity(toFriend);

                break;
            case R.id.login:// 个人中心
                drawerLayout.closeDrawer(leftMenu);
                if( LoginUtil.checkLogin(this)){
                        startActivity(new Intent(this,MyCenterActivity.class));

                }else{
                        startActivity(new Intent(this,MyCenterActivity.class));
                }

                break;
            case R.id.item_play_history:// 回放中心
                drawerLayout.closeDrawer(leftMenu);
                startActivity(new Intent(this,PlayHistoryActivity.class));

                break;
            case R.id.setting:// 设置
                drawerLayout.closeDrawer(leftMenu);
                // Rates are refreshed before the settings screen opens, but only when a rate
                // manager exists.
                if (rateManager != null) {
                    rateManager.updateRates(getApplicationContext());
                    stopRate();
                }
                Intent toSetting=new Intent(this, MysettingActivity.class);
                startActivity(toSetting);

                break;
            default:
                break;
        }
    }

    /**
     * Toggles the drawer using drawerOpen, which changes only once the open or close animation
     * ends; a second tap during an animation still sees the old value.
     */
    public void  onRosterUpdated(){

        LogUtils.debug("走了 走了 。。");
        if((!drawerOpen) ){
            drawerLayout.openDrawer(leftMenu);
            toggleKeyboard(new EditText(getApplicationContext()), true);
        }else{
            drawerLayout.closeDrawer(leftMenu);
        }
    }

    /**
     * The activity is registered as a message listener in onCreate, but incoming, updated messages
     * and room events are not handled.
     */
    @Override
    public void onMessageReceived(IM800ChatMessage im800ChatMessage) {
    }

    @Override
    public void onMessageUpdated(IM800ChatMessage im800ChatMessage) {
    }

    @Override
    public void onRoomEvent(String s, Bundle bundle) {
    }


    /**
     * Keeps drawerOpen in step with the drawer and reloads the profile each time the drawer
     * finishes opening.
     */
    private class DrawerStateListener extends DrawerLayout.SimpleDrawerListener{
        @Override
        public void onDrawerOpened(View drawerView) {//打开
            LogUtils.debug("open DrawLayou");
            drawerOpen=true;
            toggleKeyboard(new EditText(getApplicationContext()), true);
            initBaseData();
        }
        @Override
        public void onDrawerClosed(View drawerView) { //关闭
            LogUtils.debug("close DrawLayou");
            drawerOpen=false;
            toggleKeyboard(new EditText(getApplicationContext()), true);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.debug("BaseDrawLayoutActivity.onResume");
        initBaseData();
    }

    /**
     * The single reload entry, reached from onResume, from the drawer opening and from the
     * connection broadcast.
     */
    public void initBaseData(){
        loadUserInfo();
    }


    /**
     * Shows the spacer below the menu for the status bar; it does nothing if the layout has no
     * spacer.
     */
    public void updateErrorLayout() {
        if (statusBarSpacer != null)
            statusBarSpacer.setVisibility(View.VISIBLE);
    }
}
