/*
 * Shows a full-screen voice overlay that draws recognized user speech and replies as a chat list
 * backed by the shared MessageStore, and reads AI replies aloud. MessageStore posts to the static
 * uiHandler, which refreshes the list on 4097 or speaks text on 4098, unless the activity is
 * paused. While the overlay is open, wake-up listening is off and the activity is registered with
 * VoiceCommandManager as the SpeechCallback. Closing, back, pause and the speech callbacks turn
 * wake-up on again. Recognized text goes through AiHttpImpl, and a placeholder line stands in
 * until the reply replaces it.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.domain.TulinResponse;
import cn.com.jallatec.xiaoka.iflytek.speech.callback.SpeechCallback;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.api.AiHttpImpl;
import cn.com.jallatec.xiaoka.api.HttpCallBack;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.iflytek.cloud.WakeuperResult;

public class IflytekOrderActivity extends BaseActivity implements SpeechCallback {
    /**
     * Static so that MessageStore's handler messages reach the current adapter. It is replaced on
     * every create and every new intent.
     */
    public static OrderAdapter orderAdapter;
    /**
     * Set in onPause and cleared in updateErrorLayout. While it is true, the handler neither
     * refreshes the list nor speaks.
     */
    private static boolean paused = false;
    private static ListView listView;
    private View contentView, hintView, speakView, gifView;
    public static boolean isShowing = false;
    private AiHttpImpl chatApi;
    private boolean naviStart;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     * MessageStore sends to it from wherever messages are added, so list refreshes and speech run
     * on that looper.
     */
    public static Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 4097:
                    try {
                        if (!paused && orderAdapter != null) {
                            orderAdapter.notifyDataSetChanged();

                            // Scrolls to the newest message after each update.
                            listView.setSelection(orderAdapter.getCount() - 1);
                        }
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                    break;
                case 4098:
                    try {
                        if (!paused) {
                            String content = (String) message.obj;

                            // The placeholder line is shown but never spoken, so only the real
                            // reply is read aloud.
                            if (!"正在为您处理,请稍后...".equals(content)) {
                                BroadcastPhrases.speak(content);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logException(e);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateErrorLayout();
    }

    /**
     * Runs on create and on each new intent. It clears the shared history so every opening starts
     * with an empty chat, then rebuilds the layout. initTopBar must run before startListening,
     * because startListening uses the views that initTopBar finds.
     */
    private void updateErrorLayout() {
        LogUtils.info("[蒙板]启动");

        isShowing = true;
        paused = false;

        MessageStore.getInstance().getMessages().clear();

        setContentView(R.layout.activity_iflyedk_order);
        initTitleAndIntent();
        initCloseButton();
        onRefreshClick();
        initTopBar();
        startListening();

        // Overrides the visibility that startListening just set: the hint shows and the chat
        // content stays hidden until a speech callback arrives.
        hintView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);

        chatApi = new AiHttpImpl();

        // The adapter is created after the history was cleared, so it starts with zero rows.
        orderAdapter = new OrderAdapter();
        listView.setAdapter(orderAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtils.info("[蒙板]销毁");
        // Drops pending refresh and speech messages, because the static handler outlives this
        // activity.
        uiHandler.removeCallbacksAndMessages(null);
    }

    private void onRefreshClick() {
        // Wake-up stays off while the overlay is open. The close button, back, onPause,
        // onPartialResult, onError and onBegin turn it back on.
        IflytekManager.getInstance().stopWakeup();

        LogUtils.info("[蒙版开启关闭唤醒]当前唤醒状态:" + IflytekManager.getInstance().isWakeupListening());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that initTitleAndIntent reads navi_start from the newest
        // request.
        setIntent(intent);

        updateErrorLayout();
    }

    private void initTopBar() {
        listView = (ListView) findViewById(R.id.listview);
        hintView = findViewById(R.id.rela_hint);
        contentView = findViewById(R.id.rela_content);
        gifView = findViewById(R.id.rela_gif);

        ImageView ivGif = (ImageView) findViewById(R.id.iv_gif);
        com.bumptech.glide.Glide.with(this).load(R.drawable.ic_iflyetk_bg).into(ivGif);
        speakView = findViewById(R.id.iv_speak);
        speakView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startListening();
            }

        });
    }

    private void startListening() {
        hintView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.VISIBLE);

        // onPause releases VoiceCommandManager, so this registration lasts only while the activity
        // is in front.
        VoiceCommandManager.getInstance().setActivity(this);
        VoiceCommandManager.getInstance().setCallback(this);
    }

    private void initCloseButton() {
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IflytekManager.getInstance().startWakeup(IflytekOrderActivity.this, getClass().getSimpleName());

                LogUtils.info("[蒙版关闭开启唤醒]当前唤醒状态:" + IflytekManager.getInstance().isWakeupListening());

                // navi_start is set by IflytekOrderView when the overlay is launched from
                // NaviActivity, so closing returns the user to navigation.
                if (naviStart) {
                    startActivity(new Intent(IflytekOrderActivity.this, NaviActivity.class));
                }

                finish();
            }
        });
    }

    private void initTitleAndIntent() {
        View rela_title = findViewById(R.id.rela_title);
        if (rela_title != null) {
            int version = Build.VERSION.SDK_INT;
            // From API 19 on, the title bar gets a top margin equal to the status bar height,
            // which keeps it below the status bar.
            if (version >= 19) {
                ViewGroup.LayoutParams layoutParams = rela_title.getLayoutParams();
                int top = DisplayUtil.getStatusBarHeight(this);
                if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, top, 0, 0);
                }
            }
        }
        naviStart = getIntent().getBooleanExtra("navi_start", false);
    }

    @Override
    public void onPartialResult(String result) {
        IflytekManager.getInstance().startWakeup(this, getClass().getSimpleName());
        gifView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        // The user's text is followed by a placeholder AI line. MessageStore replaces that
        // placeholder with the next AI message: the robot's answer, asked for only now that the
        // understanding has not known the words.
        MessageStore.getInstance().addMessage(new MaskMessage(result, MaskMessage.UserType.USER));
        MessageStore.getInstance().addMessage(new MaskMessage("正在为您处理,请稍后...", MaskMessage.UserType.AI));
        if (chatApi != null) {
            // Both success and failure add an AI message. While the placeholder is still the last
            // line, that message replaces it, and MessageStore then sends it for speech.
            chatApi.sendSpeechToTulin(result, new HttpCallBack<TulinResponse>() {
                @Override
                public void success(TulinResponse response) {
                    String text = response.text;
                    MessageStore.getInstance().addMessage(new MaskMessage(text, MaskMessage.UserType.AI));
                }

                @Override
                public void failure() {
                    // On failure, a random 0x1003 phrase takes the placeholder's place.
                    MessageStore.getInstance().addMessage(new MaskMessage(BroadcastPhrases.randomPhrase(0x1003), MaskMessage.UserType.AI));
                }
            }, this);
        }
    }

    @Override
    public void onError(int code) {
        IflytekManager.getInstance().startWakeup(this, getClass().getSimpleName());
        gifView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        // Code 10001 and any unlisted code ask the user to speak again. Code 20001 asks the user
        // to turn on the wireless network.
        if (code == 10001) {
            LogUtils.info("[指令错误]NOT_AUDIO");
            MessageStore.getInstance().addMessage(
                    new MaskMessage("您好像没有说话，请再说一次。", MaskMessage.UserType.AI));
        } else if (code == 10002) {
            MessageStore.getInstance().addMessage(
                    new MaskMessage("小咖刚才打了个盹儿，您刚才说什么了？", MaskMessage.UserType.AI));
        } else if (code == 20001) {
            MessageStore.getInstance().addMessage(
                    new MaskMessage("请打开无线网络再说一次", MaskMessage.UserType.AI));
        } else {
            MessageStore.getInstance().addMessage(
                    new MaskMessage("您好像没有说话，请再说一次", MaskMessage.UserType.AI));
        }

        hintView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBegin() {
        // onBegin restores wake-up and closes the overlay.
        IflytekManager.getInstance().startWakeup(this, getClass().getSimpleName());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled here. Repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            IflytekManager.getInstance().startWakeup(this, getClass().getSimpleName());
            if (naviStart) {
                startActivity(new Intent(IflytekOrderActivity.this, NaviActivity.class));
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResult(String result) {
        gifView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Rows are read straight from MessageStore's list on every call. The handler's
     * notifyDataSetChanged is therefore what keeps the view in step with the store.
     */
    public class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MessageStore.getInstance().getMessages().size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getApplicationContext(), R.layout.item_iflyedk_view, null);
            TextView tvLeft = (TextView) view.findViewById(R.id.tv_left);
            TextView tvRight = (TextView) view.findViewById(R.id.tv_right);

            tvLeft.setVisibility(View.GONE);
            tvRight.setVisibility(View.GONE);

            // User messages go in the right bubble. Every other sender goes in the left bubble.
            if (MessageStore.getInstance().getMessages().get(position).senderMessageType == MaskMessage.UserType.USER) {
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setText(MessageStore.getInstance().getMessages().get(position).senderMessageContent);
            } else {
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(MessageStore.getInstance().getMessages().get(position).senderMessageContent);
            }

            return view;
        }

        /**
         * Simulates a tap on the speak button, which runs startListening again.
         */
        public void refresh() {
            if (speakView != null) {
                speakView.performClick();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        IflytekOrderHandler.keepRegistrations = false;
        IflytekOrderHandler.getInstance().replyCallbacks.remove(Integer.valueOf(6101));

        LogUtils.debug("IflytekOrderActivity.isShow    = " + isShowing);

        IflytekManager.getInstance().startWakeup(this, getClass().getSimpleName());
        IflytekManager.getInstance().stopAsr();
        VoiceCommandManager.getInstance().release();
        // With chatApi null, a later onPartialResult still adds the placeholder line but sends no
        // request.
        chatApi = null;
        // From here on, the handler ignores refresh and speech messages until updateErrorLayout
        // runs again.
        paused = true;
        isShowing = false;
    }

    @Override
    public void finish() {
        super.finish();

        // Plays the close animation that pairs with the open animation IflytekOrderView applies at
        // launch.
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    public void onResult2(WakeuperResult wakeuperResult) {
        finish();
        startVoiceInput();
    }

}
