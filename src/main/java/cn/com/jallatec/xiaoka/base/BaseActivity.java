/*
 * Serves as the common base screen for the app's activities. It locks portrait orientation and
 * installs a shared shell layout, or a caller-supplied one, holding a top bar, a title background,
 * a speech-input button and a content frame; subclasses inflate their own layout into that frame.
 * Lifecycle hooks bind the speech wake-up and order-handling singletons to whichever activity is
 * resumed, and on pause they release those listeners and stop speech output, alongside Umeng page
 * statistics. Helpers cover runtime permission requests whose per-permission callbacks wait in a
 * map for the system's answer, a network error overlay, favourite toggling done on background
 * threads, and a mobile-data confirmation before playback. Subclasses must call
 * setCustomBaseLayout before super.onCreate, and super.onCreate before setContentView.
 */
package cn.com.jallatec.xiaoka.base;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.callback.ErrorCallback;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.callback.StoppableLifecycle;
import cn.com.jallatec.xiaoka.constant.PermissionConstants;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderView;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.music.utils.NormalDialog;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.PlayConfirmConfig;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.SlideRightRelativeLayout;
import cn.com.jallatec.xiaoka.view.loadingpage.LoadingPageManager;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.WakeuperResult;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, IflytekManager.WakeupCallback {

    /**
     * Shared by every toggleCollect bounce animation; a tension of 4 makes the scale overshoot
     * past 1 before it settles.
     */
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);
    protected int pendingFlag;

    private boolean immersive = true;
    private ViewGroup customBaseLayout;
    protected FrameLayout contentLayout;
    ViewGroup contentContainer;
    private ViewGroup errorLayout;
    private ViewGroup mainLayout;

    /**
     * 是否检测网络，网络不可用的时候显示error_layout
     */
    private boolean checkNetStatus = false;
    private LinearLayout topBarLayout;
    private TextView topCenterTitle, topRightText;
    private ImageButton topBackButton;
    private ViewGroup speechInputLayout;
    private ImageView speechInputButton;

    /**
     * Order matters: the content view must be set before onRosterUpdated looks up the shell views,
     * and initBaseData then relies on the mainLayout found there. With a custom base layout,
     * contentContainer is taken from that layout's base_content_layout view; otherwise
     * contentContainer stays null until the subclass calls setContentView(int).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.debug("BaseActivity.onCreate" + " customBaseLayout=" + customBaseLayout + ", savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (customBaseLayout != null) {
            contentContainer = (ViewGroup) customBaseLayout.findViewById(R.id.base_content_layout);
            super.setContentView(customBaseLayout);
        } else {
            super.setContentView(R.layout.activity_base);
        }
        LogUtils.debug("BaseActivity layout set");

        onRosterUpdated();
        initBaseData();
    }

    /**
     * 在子类onCreate中使用，必须在super.onCreate之前调用
     *
     * @param customBaseLayout
     */
    public void setCustomBaseLayout(ViewGroup customBaseLayout) {
        // Takes effect only if stored before super.onCreate runs, since onCreate reads the field
        // once to choose between this layout and activity_base.
        LogUtils.debug("BaseActivity.setContentViewOrigin" + " customBaseLayout=" + customBaseLayout);
        this.customBaseLayout = customBaseLayout;
    }

    /**
     * Inflates the subclass layout without a parent and adds it as a child of contentLayout, so
     * the shell's top bar and other views stay in place. contentLayout is set only in onCreate, so
     * this must be called after super.onCreate. The inflated root becomes contentContainer, which
     * updateErrorLayout hides or shows.
     */
    @Override
    public void setContentView(int layoutResID) {
        LogUtils.debug("BaseActivity.setContentView");
        contentContainer = (ViewGroup) getLayoutInflater().inflate(layoutResID, null);
        contentLayout.addView(contentContainer);
    }

    /**
     * Each resume points the speech order view, the order handler and the wake-up callback at this
     * activity, so the most recently resumed screen receives voice wake-ups and commands. onPause
     * clears the handler's listeners but does not reset these activity references.
     */
    @Override
    protected void onResume() {
        LogUtils.debug("BaseActivity--" + "OnResume");
        super.onResume();

        //Umeng页面统计
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);

        IflytekOrderView.onRosterUpdated().setActivity((Activity) this);
        IflytekManager.getInstance().setWakeupCallback(this);

        IflytekOrderHandler.getInstance().setActivity(this);

    }

    /**
     * Clears the order handler's listener and reply callbacks and stops speech output, so a paused
     * screen neither reacts to commands nor keeps speaking. The page-end call uses the same simple
     * class name as onPageStart in onResume, so Umeng can pair the two.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.debug("BaseActivity.onPause");


        IflytekOrderHandler.getInstance().clearListener();


        IflytekOrderHandler.getInstance().clearReplyCallbacks();

        IflytekManager.getInstance().stopTts();

        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }


    /**
     * Caches the shell's views by id after the content view is set. The layout in use must contain
     * img_speech_input and the top bar's back and right views, because listeners are attached to
     * them directly. mainLayout may be null, and the methods that use it test for that.
     */
    private void onRosterUpdated() {


        LogUtils.debug("BaseActivity.initBaseView");
        mainLayout = (ViewGroup) findViewById(R.id.base_main_layout);
        contentLayout = (FrameLayout) findViewById(R.id.base_content_layout);
        titleBgView = findViewById(R.id.iv_base_title_bg);
        LogUtils.debug("base_main_layout=" + mainLayout);

        speechInputLayout = (ViewGroup) findViewById(R.id.layout_speech_input);
        LogUtils.debug("layout_speech_input=" + speechInputLayout);

        speechInputButton = (ImageView) findViewById(R.id.img_speech_input);
        speechInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });
        initTopBar();
    }

    /**
     * From KITKAT on, turns on a translucent status bar so the window draws behind it;
     * setTitleBackground then extends the title background up to cover that area. After that, a
     * right swipe on a SlideRightRelativeLayout shell finishes the activity by default.
     */
    private void initBaseData() {
        LogUtils.debug("BaseActivity.initBaseData");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        LogUtils.debug("准备设置OnSlideRightListener");
        setSlideRightListener(new SlideRightRelativeLayout.SlideRightListener() {
            @Override
            public void onSlideRight() {
                LogUtils.debug("右滑返回上一页");
                finish();
            }
        });
    }


    /**
     * Passing true sets the translucent status flag only from KITKAT on; passing false clears it
     * on any version.
     */
    public void setImmersive(boolean immersive) {
        this.immersive = immersive;
        if (immersive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Builds the error overlay once, on the first call, and wires its refresh button to
     * onRefreshClick. The overlay goes into customBaseLayout when one was supplied, otherwise into
     * contentLayout, and it is added only while it has no parent, so repeated calls don't attach
     * it twice. It is shown only when checkNetStatus is on and the network is down. For example,
     * checkNetStatus true with no network hides contentContainer and shows the overlay; any other
     * combination does the reverse. Nothing is toggled while contentContainer is still null.
     */
    private void updateErrorLayout() {
        ViewGroup viewGroup = customBaseLayout != null ? customBaseLayout : contentLayout;
        if (errorLayout == null) {
            View errorView = View.inflate(this, R.layout.base_error, null);
            errorLayout = (ViewGroup) errorView.findViewById(R.id.base_error_layout);
            errorView.findViewById(R.id.base_btn_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshClick();
                }
            });
        }
        if (viewGroup != null && errorLayout.getParent() == null) viewGroup.addView(errorLayout);

        if (errorLayout != null && contentContainer != null) {

            LogUtils.debug("isCheckNetStatus=" + checkNetStatus);
            if (!NetworkUtil.isNetworkAvailable(this) && checkNetStatus) {
                contentContainer.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                contentContainer.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-checks the network on each refresh tap; while it is still down nothing changes and the
     * overlay stays. Once the network is back, the content is restored before the subclass hook
     * onRefresh runs.
     */
    private void onRefreshClick() {
        LogUtils.debug("[btn_refreshBaseClick]");

        if (NetworkUtil.isNetworkAvailable(this)) {
            if (contentContainer != null && errorLayout != null) {
                contentContainer.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                onRefresh();
            }
        }
    }

    /**
     * 重写此方法，处理网络恢复后点击刷新的操作
     */
    public void onRefresh() {

    }

    /**
     * 初始化顶部导航栏
     */
    private void initTopBar() {
        // Looks up the top bar and routes back and right taps to this activity's onClick until
        // setBackClickListener or setRightClickListener replaces them.
        topBarLayout = (LinearLayout) findViewById(R.id.ll_base_topbar);
        topCenterTitle = (TextView) findViewById(R.id.tv_top_center);
        topBackButton = (ImageButton) findViewById(R.id.iv_top_back);
        topRightText = (TextView) findViewById(R.id.tv_top_right);

        topBackButton.setOnClickListener(this);
        topRightText.setOnClickListener(this);

        //设置topbar不可见
        hideTopBar();
        // The top bar starts hidden; setTitleAndRight, setTopTitle or showTopBar show it again.
        // Calling with no anchor and no background sizes the title background to the top bar after
        // its first layout.
        setTitleBackground((View) null, null);
    }

    /**
     * 设置返回键监听器
     *
     * @param backClickListener
     */
    public void setBackClickListener(View.OnClickListener backClickListener) {
        // Replaces the default handler, so the back button no longer finishes the activity unless
        // the new listener does so.
        if (topBackButton != null) topBackButton.setOnClickListener(backClickListener);
    }

    public void showToast(String result) {
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }

    public void showNoNetworkToast() {
        Toast.makeText(this, "无法连接到网络", Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置头部title
     *
     * @param topCenterText
     */
    public void setTitle2(String topCenterText) {
        setTitleAndRight(topCenterText, null);
    }

    /**
     * A title longer than 14 characters is cut to its first 14 followed by "...", so a
     * 20-character title shows as 17 characters. A null title leaves the current text and the top
     * bar's visibility unchanged. The right text is applied in either case, and setRightText
     * ignores a null right text.
     */
    public void setTitleAndRight(String topCenterText, String topRightText) {
        if (topCenterText != null && topCenterTitle != null) {
            StringBuilder sb = new StringBuilder();
            if (topCenterText.length() > 14) {
                sb.append(topCenterText.substring(0, 14)).append("...");
            } else {
                sb.append(topCenterText);
            }
            topCenterTitle.setText(sb.toString());
            showTopBar();
        }
        setRightText(topRightText);
    }

    /**
     * 设置头部title，使用自定topTitle显示标题
     *
     * @param topTitle
     */
    public void setTopTitle(View topTitle) {
        // Removes every existing child of the top bar layout before adding the given view, then
        // shows the bar. A null view or a missing top bar changes nothing.
        if (topTitle != null && topBarLayout != null) {
            topBarLayout.removeAllViews();
            topBarLayout.addView(topTitle);
            showTopBar();
        }
    }

    public void showTopBar() {
        if (topBarLayout != null) topBarLayout.setVisibility(View.VISIBLE);
    }

    public void hideTopBar() {
        if (topBarLayout != null) topBarLayout.setVisibility(View.GONE);
    }

    public void showTopRight() {
        if (topRightText != null) topRightText.setVisibility(View.VISIBLE);
    }

    /**
     * 设置头部右侧text
     *
     * @param changeRightText
     */
    public void setRightText(String changeRightText) {
        // Needs both a non-null text and the view found by id; an empty string still sets the text
        // and makes the right view visible.
        if (changeRightText != null && topRightText != null) {
            topRightText.setText(changeRightText);
            showTopRight();
        }
    }

    /**
     * 设置右侧点击事件
     *
     * @param rightClickListener
     */
    public void setRightClickListener(View.OnClickListener rightClickListener) {
        // Must be called after onCreate has found the right text view, since topRightText is used
        // directly here. It also replaces this activity as the listener, so the tv_top_right
        // branch in onClick stops running.
        topRightText.setOnClickListener(rightClickListener);
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        // Sees only taps on views that registered this activity as their listener. The back button
        // finishes the activity and the right text only logs, leaving subclasses to override this
        // or replace the listener.
        switch (v.getId()) {
            case R.id.iv_top_back: {
                LogUtils.debug("[BaseActivity.onClick] back click ");
                finish();
            }
            break;
            case R.id.tv_top_right: {
                LogUtils.debug("[BaseActivity.onClick] right click");
            }
            break;
            default:
                break;
        }
    }

    /**
     * Focus is cleared first, then the soft keyboard is hidden using the edit text's window token.
     * A null edit text does nothing.
     */
    public void hideKeyboard(EditText editText) {
        if (editText != null) {
            editText.clearFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Returns without acting when no view has focus, even when asked to open the keyboard. To open
     * it, the method first calls itself with closeKeyboard true to hide any keyboard; that call
     * takes the closing branch, so the recursion stops after one level. It then focuses the edit
     * text and forces the keyboard to show.
     */
    public void toggleKeyboard(final EditText editText, boolean closeKeyboard) {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null || getCurrentFocus() == null) return;

        if (closeKeyboard) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } else {
            toggleKeyboard(editText, true);
            if (editText != null) {
                editText.requestFocus();
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Background view behind the title area, looked up in onRosterUpdated and changed by
     * setTitleBackground and setTitleBarNoBg.
     */
    private View titleBgView;

    /**
     * 设置title部分的背景
     *
     * @param anchor     标题栏view，为null时使用顶部导航栏；无背景时，KITKAT及以上背景高度为anchor在屏幕上的纵坐标加anchor高度，否则为anchor高度
     * @param background 背景
     */
    public void setTitleBackground(final View anchor, final Drawable background) {
        // The work waits for the next global layout pass because view heights and screen positions
        // are zero before layout; the listener removes itself, so it runs once. A given background
        // is applied as is, without resizing. With no background, the height is set from the
        // anchor. From KITKAT on it is the anchor's on-screen top plus its height, so it also
        // covers the translucent status bar: an anchor at y 72 with height 144 gives 216. Below
        // KITKAT it is the height alone, 144.
        final View titleAnchor = anchor != null ? anchor : topBarLayout;
        if (titleAnchor == null) {
            return;
        }
        //获取view高度
        titleAnchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                titleAnchor.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(
                                this);

                if (titleBgView != null) {
                    if (background != null) {
                        titleBgView.setBackgroundDrawable(background);
                        LogUtils.debug("setted titleBackground");
                    } else {
                        ViewGroup.LayoutParams appBarLayoutParams = titleBgView.getLayoutParams();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            int[] titleLocation = new int[2];
                            titleAnchor.getLocationOnScreen(titleLocation);
                            LogUtils.debug("titleLocation[0]=" + titleLocation[0] +
                                    ", titleLocation[1]=" + titleLocation[1] +
                                    ", getHeight=" + titleAnchor.getHeight());
                            appBarLayoutParams.height = titleLocation[1] + titleAnchor.getHeight();
                        } else {
                            appBarLayoutParams.height = titleAnchor.getHeight();
                        }
                        titleBgView.setLayoutParams(appBarLayoutParams);
                        LogUtils.debug("setted height=" + appBarLayoutParams.height);
                    }
                }
            }
        });
    }


    /**
     * Holds the most recent favourite bounce animation; each toggle that adds a favourite replaces
     * it with a new set.
     */
    private AnimatorSet collectAnimatorSet;

    /**
     * Below KITKAT, where the status bar is not translucent, subtracts the status bar height from
     * the view's top margin after its first layout, clamped at zero. A margin of 100 with a 60
     * pixel bar becomes 40, and a margin of 40 becomes 0. Nothing changes from KITKAT on, or for
     * views whose layout params carry no margins.
     */
    public void adjustTopMargin(final ViewGroup viewGroup) {
        if (viewGroup != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                LogUtils.debug("有沉浸效果，不改变titlemargTop值");
            } else {
                LogUtils.debug("无沉浸效果，减少titlemargTop值");
                viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                viewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
                                if (params != null &&
                                        params instanceof ViewGroup.MarginLayoutParams) {
                                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                                    int marginTop = marginParams.topMargin;
                                    LogUtils.debug("marginTop=" + marginTop + ", top=" + viewGroup.getTop());
                                    marginTop -= DisplayUtil.getStatusBarHeight(BaseActivity.this);
                                    LogUtils.debug("marginTop=" + marginTop);
                                    marginParams.topMargin = marginTop > 0 ? marginTop : 0;
                                    viewGroup.setLayoutParams(marginParams);
                                    LogUtils.debug("marginTop=" + marginParams.topMargin);
                                }
                            }
                        });
            }
        }
    }

    /**
     * 更新收藏状态
     *
     * @param aid
     */
    public void updateCollectState(final String aid, final ImageView imageView) {
        // Runs the favourite query on a new thread and applies the result through runOnUiThread,
        // since views may only be changed on the UI thread. The icon and the R.id.is_collect tag
        // set here are what toggleCollect reads, so calling this first gives the toggle its
        // correct starting state. An empty id, a null view or no network leaves the view
        // untouched.
        LogUtils.debug("判断是否收藏aid--" + aid);
        if (StringUtil.isEmpty(aid) || imageView == null || !NetworkUtil.isNetworkAvailable(this)) {
            LogUtils.debug("判断是否收藏--" + "return了");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean collected = ServerLocalDataUtil.isCollect(aid);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (collected) {
                            LogUtils.debug("判断是否收藏" + "已收藏");
                            imageView.setImageResource(R.mipmap.collect);
                            imageView.setTag(R.id.is_collect, true);
                        } else {
                            LogUtils.debug("判断是否收藏" + "为收藏");
                            imageView.setImageResource(R.mipmap.notcollect);
                            imageView.setTag(R.id.is_collect, false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 切换收藏状态
     *
     * @param imageView
     */
    public void toggleCollect(final ImageView imageView, final AudioBean audio) {
        // The icon and tag switch at once, before the background insert or delete finishes, and
        // the outcome of that call is not checked. A missing tag makes the Boolean unboxing throw;
        // the exception is caught, so an untagged view counts as not collected and the tap adds
        // it.
        if (imageView == null || audio == null || StringUtil.isEmpty(audio.aid) || !NetworkUtil.isNetworkAvailable(this)) {
            LogUtils.debug("collectImgClickChange" + " return");
            return;
        }
        boolean collected = false;
        try {
            collected = (Boolean) imageView.getTag(R.id.is_collect);
        } catch (Exception e) {
        }
        if (collected) {
            imageView.setImageResource(R.mipmap.notcollect);
            imageView.setTag(R.id.is_collect, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServerLocalDataUtil.deleteCollect(audio);
                }
            }).start();
        } else {
            imageView.setImageResource(R.mipmap.collect);
            imageView.setTag(R.id.is_collect, true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServerLocalDataUtil.insertCollect(audio);
                }
            }).start();
            //执行动画
            imageView.animate().cancel();
            // Only adding a favourite animates. The scale is reset to 0, then after a 250 ms delay
            // both axes grow from 0.2 to 1 over 350 ms with the overshoot. If the set is
            // cancelled, the listener restores full scale so the icon is not left shrunk.
            imageView.setScaleX(0);
            imageView.setScaleY(0);

            collectAnimatorSet = new AnimatorSet();

            ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(imageView, ImageView.SCALE_Y, 0.2f, 1f);
            bounceAnimY.setDuration(350);
            bounceAnimY.setStartDelay(250);
            bounceAnimY.setInterpolator(overshootInterpolator);

            ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(imageView, ImageView.SCALE_X, 0.2f, 1f);
            bounceAnimX.setDuration(350);
            bounceAnimX.setStartDelay(250);
            bounceAnimX.setInterpolator(overshootInterpolator);

            collectAnimatorSet.playTogether(bounceAnimY, bounceAnimX);
            collectAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    imageView.setScaleX(1);
                    imageView.setScaleY(1);
                }
            });

            collectAnimatorSet.start();
        }

    }

    /**
     * 设置标题栏背景为透明
     */
    public void setTitleBarNoBg() {
        LogUtils.debug("setTopTitleStatusBarNoBg  iv_base_title_bg=" + titleBgView);
        // Makes the title background transparent without changing its height.
        if (titleBgView != null) {
            titleBgView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void showSpeechInput() {
        if (speechInputLayout != null) {
            speechInputLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideSpeechInput() {
        if (speechInputLayout != null) {
            speechInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both the speech button and a wake-up result lead here. Once RECORD_AUDIO is granted, the
     * order handler is told to keep its registrations and the order view is initialised. That
     * happens whether the permission was already held, is granted in the system dialog, or is
     * granted at once below Android M. The callback is a plain ResultCallback, so a denial
     * produces only the failure toast.
     */
    public void startVoiceInput() {
        LogUtils.info("[点击了语音按钮]");

        requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
            @Override
            public void onResult(String permission) {
                IflytekOrderHandler.keepRegistrations = true;
                IflytekOrderView.onRosterUpdated().initBaseData();
            }
        }));

    }

    /**
     * Only a SlideRightRelativeLayout shell can intercept right swipes; with any other main
     * layout, both this and enableSlideRight do nothing.
     */
    public void disableSlideRight() {
        if (mainLayout != null && mainLayout instanceof SlideRightRelativeLayout) {
            ((SlideRightRelativeLayout) mainLayout).setInterceptSlideRightEvent(false);
        }
    }

    public void enableSlideRight() {
        if (mainLayout != null && mainLayout instanceof SlideRightRelativeLayout) {
            ((SlideRightRelativeLayout) mainLayout).setInterceptSlideRightEvent(true);
            LogUtils.debug("resetSlideRight设置OnSlideRightListener成功");
        }
    }

    /**
     * Callbacks for the permission batch in flight, keyed by permission name. Each
     * requestPermissions call clears the map first, so onRequestPermissionsResult answers only the
     * latest batch. A permission listed twice keeps its later callback.
     */
    Map<String, ResultCallback> permissionCallbacks = new HashMap<>();

    /**
     * Wraps a single check in a one-element list. A null check or an empty permission name is
     * dropped without any callback.
     */
    public void requestPermission(PermissionCheck permissionCheck) {
        if (permissionCheck != null && StringUtil.isNotEmpty(permissionCheck.permission)) {
            List<PermissionCheck> permissionChecks = new ArrayList<>(1);
            permissionChecks.add(permissionCheck);
            requestPermissions(permissionChecks);
        }
    }

    /**
     * From Android M on, a check is handled only if its permission has an entry in
     * PermissionConstants.permissionNameMap; other checks are skipped and never called back.
     * Permissions already granted get onResult at once, and the rest are requested together with
     * request code 0. Below M, every check with a name and a callback gets onResult straight away,
     * without the name map filter.
     */
    public void requestPermissions(List<PermissionCheck> permissionChecks) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionChecks != null && permissionChecks.size() > 0) {
                permissionCallbacks.clear();
                List<String> permissionsListDeniedTemp = new ArrayList<>();
                for (int i = 0; i < permissionChecks.size(); i++) {
                    PermissionCheck permissionCheck = permissionChecks.get(i);
                    if (permissionCheck != null && StringUtil.isNotEmpty(permissionCheck.permission) &&
                            PermissionConstants.permissionNameMap.containsKey(permissionCheck.permission)) {
                        String permission = permissionChecks.get(i).permission;
                        if (permissionChecks.get(i).permissionGrantResult != null) {
                            permissionCallbacks.put(permission, permissionChecks.get(i).permissionGrantResult);
                        }
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            permissionsListDeniedTemp.add(permission);
                        } else {
                            LogUtils.debug("permission " + permission + " is already granted ");
                            if (permissionChecks.get(i).permissionGrantResult != null) {
                                permissionChecks.get(i).permissionGrantResult.onResult(permission);
                            }
                        }
                    }
                }
                if (permissionsListDeniedTemp.size() > 0) {
                    //申请相应权限
                    ActivityCompat.requestPermissions(this, permissionsListDeniedTemp.toArray(new String[permissionsListDeniedTemp.size()]), 0);
                }
            }
        } else {
            if (permissionChecks != null && permissionChecks.size() > 0) {
                for (PermissionCheck permissionCheck : permissionChecks) {
                    if (permissionCheck != null && StringUtil.isNotEmpty(permissionCheck.permission) &&
                            permissionCheck.permissionGrantResult != null) {
                        permissionCheck.permissionGrantResult.onResult(permissionCheck.permission);
                    }
                }
            }
        }
    }

    /**
     * The request code is not checked, so any permission result reaching this activity is handled
     * here. For each answer, a denial adds the permission's display name from the name map to the
     * message and calls onError when the callback is an ErrorCallback, while a grant calls
     * onResult. The entry is then removed. If any permission was refused, a long toast lists the
     * denied names. An empty result array calls nothing and leaves the entries in place until the
     * next request clears them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.debug("onRequestPermissionsResult permissions=" + Arrays.toString(permissions) +
                ", grantResults=" + Arrays.toString(grantResults) +
                ", permissionGrantResultMap=" + permissionCallbacks);
        StringBuilder sb = new StringBuilder("获取以下权限失败: \n");
        boolean allPermissionsGot = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String permissionChineseName = PermissionConstants.permissionNameMap.get(permissions[i]);
                if (StringUtil.isNotEmpty(permissionChineseName)) {
                    sb.append(permissionChineseName).append(" ");
                }

                if (permissionCallbacks != null && permissionCallbacks.containsKey(permissions[i])) {
                    ResultCallback permissionGrantResult = permissionCallbacks.get(permissions[i]);
                    if (permissionGrantResult != null && permissionGrantResult instanceof ErrorCallback) {
                        ((ErrorCallback) permissionGrantResult).onError(permissions[i]);
                    }
                }

                allPermissionsGot = false;
            } else {
                if (permissionCallbacks != null && permissionCallbacks.containsKey(permissions[i])) {
                    ResultCallback permissionGrantResult = permissionCallbacks.get(permissions[i]);
                    if (permissionGrantResult != null) {
                        permissionGrantResult.onResult(permissions[i]);
                    }
                }
            }
            permissionCallbacks.remove(permissions[i]);
        }
        if (!allPermissionsGot) {
            Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Registers the listener and turns interception on together. A null listener, or a main layout
     * that is not a SlideRightRelativeLayout, changes nothing. Subclasses can call this to replace
     * the default finish-on-swipe listener set in initBaseData.
     */
    public void setSlideRightListener(SlideRightRelativeLayout.SlideRightListener slideRightListener) {
        if (mainLayout != null && mainLayout instanceof SlideRightRelativeLayout &&
                slideRightListener != null) {
            ((SlideRightRelativeLayout) mainLayout).setOnSlideRightListener(slideRightListener);
            ((SlideRightRelativeLayout) mainLayout).setInterceptSlideRightEvent(true);
            LogUtils.debug("设置OnSlideRightListener成功");

        }
    }

    /**
     * Hides the loading page through the LoadingPageManager singleton when this screen is
     * destroyed, whichever screen showed it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
    }

    /**
     * Wake-up errors are ignored; only a successful wake-up result acts.
     */
    @Override
    public void onError2(SpeechError error) {

    }

    /**
     * A recognised wake-up is handled like a tap on the speech button. It reaches the activity
     * that last registered itself as the wake-up callback in onResume.
     */
    @Override
    public void onResult2(WakeuperResult result) {
        startVoiceInput();
    }

    /**
     * Without a network, a toast is shown and the lifecycle is neither started nor stopped. On
     * Wi-Fi, it starts at once. On other connections, a confirmation dialog appears only while
     * PlayConfirmConfig.shouldConfirmNotWifi returns true; otherwise playback starts directly. A
     * null lifecycle is allowed in every branch.
     */
    public void checkNetworkBeforePlay(final Lifecycle lifecycle) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showNoNetworkToast();
            return;
        }
        if (NetworkUtil.isWifi(this)) {
            LogUtils.debug("当前是wifi连接，不需要弹窗，直接执行回调");
            if (lifecycle != null) {
                lifecycle.start();
            }
        } else {
            LogUtils.debug("当前是gprs连接，检测是否需要弹窗");


            if (PlayConfirmConfig.shouldConfirmNotWifi()) {
                NormalDialog.Builder builder = new NormalDialog.Builder(this);
                builder.setMessage("您当前未处于WIFI网络下，", "继续播放将消耗您的流量，", "是否继续？");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling stops only lifecycles that implement StoppableLifecycle; a
                        // plain Lifecycle is simply left unstarted.
                        if (lifecycle != null && lifecycle instanceof StoppableLifecycle) {
                            ((StoppableLifecycle) lifecycle).stop();
                        }
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PlayConfirmConfig.dismissNotWifiConfirm();
                        if (lifecycle != null) {
                            lifecycle.start();
                        }
                    }
                });
                builder.create().show();
            } else {
                LogUtils.debug("当前是gprs连接，用户已经先前确认不需要弹窗，直接播放");
                if (lifecycle != null) {
                    lifecycle.start();
                }
            }
        }
    }

    /**
     * Both loading helpers go through the LoadingPageManager singleton, so the loading page is
     * shared across activities.
     */
    public void showLoading() {
        LoadingPageManager.getInstance().show();
    }

    public void hideLoading() {
        LoadingPageManager.getInstance().hide();
    }

    /**
     * This is the only caller of updateErrorLayout, so the overlay is created and its visibility
     * decided only here, against the network state at this moment. Later network changes are seen
     * only when this is called again or the refresh button is tapped.
     */
    public void setCheckNetStatus(boolean checkNetStatus) {
        this.checkNetStatus = checkNetStatus;
        updateErrorLayout();
    }

    /**
     * Runs on every start of any subclass. When both stored flags are true,
     * home_press/navi_home_press and map_navi/navi_exist, NaviActivity is launched over the
     * current screen. Neither flag is reset here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (SpHelper.getBoolean2(this, "home_press", "navi_home_press", false) &&
                SpHelper.getBoolean2(this, "map_navi", "navi_exist", false)) {
            startActivity(new Intent(this, NaviActivity.class));
        }
    }
}
