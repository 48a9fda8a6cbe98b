/*
 * Shows the signed-in user's name, avatar and a blurred header background, and sends taps on the
 * menu rows to other screens. onCreate registers the activity as an M800 connection listener,
 * binds the views and routes clicks to onClick; onDestroy removes the listener. Each onResume
 * redraws the header through refreshUserInfo from data the account manager already holds, or shows
 * a login prompt when logged out. When the SDK connects, onConnectedToM800 fetches the profile
 * from the server and writes to the same avatar, background and name views, so whichever result
 * arrives last is what stays on screen.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.music.view.fragment.InterestActivity;
import cn.com.jallatec.xiaoka.pay.activity.RedPacketRecordActivity;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.HeadImageFastBlur;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.CircleImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.IM800UserProfile;

/**
 * Implements the M800 connection listener so the profile is reloaded on each connect;
 * setOnClickListener(this) compiles only because BaseActivity is a click listener, and this class
 * overrides its onClick.
 */
public class MyCenterActivity extends BaseActivity implements IM800Management.M800ManagementConnectionListener {
    private LinearLayout loginLayout;
    private RelativeLayout redPacketLayout;
    private CircleImageView avatarImage;
    private TextView nameText;
    private RelativeLayout menuLayout;
    private RelativeLayout playHistoryLayout;
    private RelativeLayout radarLayout;
    private RelativeLayout interestLayout;
    /**
     * Receives the blurred avatar file when logged in, or a flat background color when logged out.
     */
    private ImageView backgroundImage;
    /**
     * Bound to R.id.menuButton, but a tap on it finishes this screen.
     */
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_center);
        // This registration pairs with removeConnectionListener in onDestroy, which is the only
        // place the listener is taken off.
        M800SDK.getInstance().getManagement().addConnectionListener(this);
        // Only binds the view fields; it must run before initListeners, which sets listeners on
        // them.
        initViews();
        initListeners();
    }

    /**
     * Binds view fields only.
     */
    private void initViews() {
        loginLayout = (LinearLayout) findViewById(R.id.ll_my_login);
        redPacketLayout = (RelativeLayout) findViewById(R.id.rl_red);
        avatarImage = (CircleImageView) findViewById(R.id.im_my_center);
        nameText = (TextView) findViewById(R.id.tv_my_center_name);
        interestLayout = (RelativeLayout) findViewById(R.id.rl_xingqu);
        menuLayout = (RelativeLayout) findViewById(R.id.rl_caidan);
        playHistoryLayout = (RelativeLayout) findViewById(R.id.rl_bofang);
        radarLayout = (RelativeLayout) findViewById(R.id.rl_leida);
        backgroundImage = (ImageView) findViewById(R.id.iv_background);
        closeButton = (ImageButton) findViewById(R.id.menuButton);
    }

    /**
     * Routes every menu row, the login row and the close button to this activity's onClick, then
     * pushes the title bar below the status bar.
     */
    private void initListeners() {
        loginLayout.setOnClickListener(this);
        interestLayout.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
        playHistoryLayout.setOnClickListener(this);
        radarLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        redPacketLayout.setOnClickListener(this);
        RelativeLayout rl_info = (RelativeLayout) findViewById(R.id.rl_title_myinfo);
        // From KitKat on, the title bar gets the status bar height as a top margin; on older
        // versions, or if the layout has no rl_title_myinfo, nothing is changed.
        if (rl_info != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = rl_info.getLayoutParams();

            int statusBarHeight = DisplayUtil.getStatusBarHeight(this);
            LogUtils.debug("MyInfoActivity.onCreate statusBarHeight=" + statusBarHeight + ", layoutParams=" + layoutParams);
            // Only margin-capable params can take the offset, so other LayoutParams types are left
            // alone; setMargins also sets the left, right and bottom margins to zero.
            if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, statusBarHeight, 0, 0);
                LogUtils.debug("MarginLayoutParams marginTop setted");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.debug("MyCenterActivity.Resume");
        // Running on every resume means that returning from the login, info or avatar screens
        // shows the current state without recreating this activity.
        refreshUserInfo ();
    }

    /**
     * Uses the name and image URL the account manager already holds, unlike onConnectedToM800,
     * which asks the server; a null SDK or account manager leaves the views as they are.
     */
    private void refreshUserInfo () {
        if (LoginUtil.isLoggedIn()) {
            LogUtils.debug("refreshM800UserInfo loginid");
            LogUtils.debug("Login");
            M800SDK m800SDK = M800SDK.getInstance();
            LogUtils.debug("instance=" + m800SDK);
            if (m800SDK != null) {
                UserProfileService accountManager = m800SDK.getAccountManager();
                LogUtils.debug("accountManager1=" + accountManager);
                if (accountManager != null) {
                    LogUtils.debug("tv_my_center_name" + accountManager.getUserId());
                    // When the profile name is empty, the name falls back to the masked login id.
                    if (StringUtil.isNotEmpty(accountManager.getUserId())) {
                        LogUtils.debug("accountManager" + accountManager.getUserId());
                        nameText.setText(accountManager.getUserId());
                    } else {
                        String loginid = LoginUtil.getLoginId();
                        if (StringUtil.isNotEmpty(loginid)) {
                            // Keeps the first three characters and characters 7 to 10 and hides
                            // the four between, for example "abcdefghijk" becomes "abc****hijk".
                            String prestr = loginid.substring(0, 3);// 截取开始坐标下标
                            String laststr = loginid.substring(7, 11);
                            nameText.setText(prestr + "****" + laststr);
                        }
                    }
                    // With no profile image URL, the avatar and background keep whatever they
                    // showed before.
                    if (StringUtil.isNotEmpty(accountManager.getProfileImageUrl())) {
                        LogUtils.debug("中间第一次头像URL" + accountManager.getProfileImageUrl());
                        Glide.with(getApplicationContext()).load(accountManager.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.geren).dontAnimate().into(avatarImage);
                        // An existing blurred file is reused; a new one is produced from the
                        // avatar URL only when getFastBlurFilePath returns an empty path.
                        String filePath = HeadImageFastBlur.getFastBlurFilePath();
                        if (StringUtil.isNotEmpty(filePath)) {
                            // Memory and disk caching are turned off for the blurred file so each
                            // load reads the file as it currently is on disk.
                            Glide.with(getApplicationContext()).load("file://" + filePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(backgroundImage);
                            LogUtils.debug("Glide end");
                        } else {
                            HeadImageFastBlur.startProduce(accountManager.getProfileImageUrl(), new ResultCallback<String>() {
                                @Override
                                public void onResult(final String path) {
                                    LogUtils.debug("refreshHeadImg startProduce callBack=" + path);
                                    // The view update is posted with runOnUiThread, and the result
                                    // is dropped once the activity is finishing so nothing is
                                    // loaded into a closing screen.
                                    if (StringUtil.isNotEmpty(path) && !isFinishing()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Glide.with(getApplicationContext()).load("file://" + path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(backgroundImage);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }

                }
            }

        } else {
            LogUtils.debug("MyCenterActivity.点击登录");
            // Logged out, the name row becomes a login prompt and the avatar and background are
            // reset, so nothing from an earlier session stays visible.
            nameText.setText("点击登录");
            avatarImage.setImageResource(R.mipmap.geren);
            // This sets the view's background, which an ImageView draws behind any image it
            // already holds.
            backgroundImage.setBackgroundColor(Color.parseColor("#241d2d"));
        }
    }

    /**
     * super.onClick runs first so BaseActivity can handle its own views; ids not listed in the
     * switch do nothing here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.menuButton:
                finish();
                break;
            case R.id.ll_my_login:
                // checkLogin picks the target: the login screen when it returns false, the profile
                // info screen otherwise.
                if (!LoginUtil.checkLogin(MyCenterActivity.this)) {
                    startActivity(new Intent(MyCenterActivity.this, MLoginActivity.class));
                } else {
                    startActivity(new Intent(MyCenterActivity.this, MyInfoActivity.class));
                }
                break;
            case R.id.rl_xingqu:
                Intent xingquIntent = new Intent(MyCenterActivity.this, InterestActivity.class);
                xingquIntent.putExtra("isMycenterInterest", 1);
                startActivity(xingquIntent);
                break;
            case R.id.rl_caidan:
                startActivity(new Intent(MyCenterActivity.this, MyMusicEggActivity.class));
                break;
            case R.id.rl_bofang:
                startActivity(new Intent(MyCenterActivity.this, PlayHistoryActivity.class));
                break;
            case R.id.rl_leida:
                startActivity(new Intent(this, MyRadarActivity.class));
                break;
            case R.id.rl_red:
                startActivity(new Intent(this, RedPacketRecordActivity.class));
                break;
        }
    }

    @Override
    public void onConnectedToM800() {
        LogUtils.debug("MyCenterActivity.onConnectedToM800");
        M800SDK m800SDK = M800SDK.getInstance();
        LogUtils.debug("m800SDK=" + m800SDK);
        if (m800SDK != null) {
            final IM800FindUserManager im800FindUserManager = m800SDK.getFindUserManager();
            LogUtils.debug("im800FindUserManager=" + im800FindUserManager);
            if (im800FindUserManager != null) {
                im800FindUserManager.findM800UserByJIDFromServer(m800SDK.getUserJID(), new IM800FindUserManager.FindM800UserByJIDCallback() {

                    @Override
                    public void complete(String requestId, final IM800UserProfile im800UserProfile, boolean updated) {
                        LogUtils.debug("accountManager" + im800UserProfile);
                        if (im800UserProfile == null) {
                            LogUtils.error("im800UserProfile == null");
                        } else {
                            LogUtils.debug("getProfileImageURL" + im800UserProfile.getProfileImageURL());
                            if (StringUtil.isNotEmpty(im800UserProfile.getProfileImageURL())) {
                                Glide.with(getApplicationContext()).load(im800UserProfile.getProfileImageURL()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.geren).dontAnimate().into(avatarImage);
                                HeadImageFastBlur.startProduce(im800UserProfile.getProfileImageURL(), new ResultCallback<String>() {
                                    @Override
                                    public void onResult(final String path) {
                                        LogUtils.debug("onConnectedToM800 startProduce callBack=" + path);
                                        if (StringUtil.isNotEmpty(path) && !isFinishing()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Glide.with(getApplicationContext()).load("file://" + path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(backgroundImage);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            if (StringUtil.isNotEmpty(im800UserProfile.getName())) {
                                LogUtils.debug("accountManager" + im800UserProfile.getName());
                                nameText.setText(im800UserProfile.getName());
                            } else {
                                // Same masking as refreshUserInfo: the login id must be at least
                                // 11 characters, for example "12345678901" -> "123****8901".
                                String loginid = LoginUtil.getLoginId();
                                if (StringUtil.isNotEmpty(loginid)) {
                                    String prestr = loginid.substring(0, 3);// 截取开始坐标下标
                                    String laststr = loginid.substring(7, 11);
                                    nameText.setText(prestr + "****" + laststr);
                                }
                            }
                        }
                    }

                    @Override
                    public void error(String requestId, M800PacketError error, String reason) {

                    }
                });
            }
        }

    }

    /**
     * Only logged; the views keep their last values while disconnected.
     */
    @Override
    public void onDisconnectedFromM800(M800Error error) {
        LogUtils.debug("MyCenterActivity.onDisconnectedFromM800");
    }

    /**
     * The try block keeps an exception from the SDK during teardown from escaping onDestroy; the
     * exception is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            M800SDK m800SDK = M800SDK.getInstance();
            if (m800SDK != null) {
                IM800Management im800Management = m800SDK.getManagement();
                if (im800Management != null) {
                    im800Management.removeConnectionListener(this);
                }
            }
        } catch (Exception e) {
            LogUtils.error("MyCenterActivity.onDestroy m800sdk异常");
        }
    }
}
