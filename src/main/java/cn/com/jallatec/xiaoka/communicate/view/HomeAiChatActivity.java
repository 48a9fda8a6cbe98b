/*
 * Runs a chat screen with the assistant named by aiName. Typed text, or a held-to-talk recording
 * turned into text by IflytekManager, is added to chatList as a user line and sent through
 * chatService. The answer comes back through success and is appended as an assistant line. Voice
 * input follows touch down, a permission callback, a VoiceRecorder start and a
 * RecordCountDownTimer, then touch up, stop, a length check and recognition. messageHandler
 * decrypts server responses posted to it, either replacing the whole history or clearing it.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.Bean.AiHttpBean;
import cn.com.jallatec.xiaoka.communicate.manager.VoiceRecorder;
import cn.com.jallatec.xiaoka.communicate.msg.AudioMessageUtil;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.domain.TulinResponse;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.api.IAiHttp;
import cn.com.jallatec.xiaoka.api.HttpCallBack;
import cn.com.jallatec.xiaoka.api.AiHttpImpl;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.MapLogUtil;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Acts as the click listener for the send button and as the HttpCallBack handed to
 * sendSpeechToTulin, so chat replies return into success or failure of this instance.
 */
public class HomeAiChatActivity extends BaseActivity implements View.OnClickListener, HttpCallBack<TulinResponse> {
    private EditText messageInput;
    private View voicePanel;
    private TextView voiceTimeText;
    private TextView voiceTitleText;
    private ImageButton voiceButton;
    /**
     * A new instance is created on each press that passes the permission check; stop and getResult
     * always act on the latest one.
     */
    private VoiceRecorder voiceRecorder;
    private ListView chatListView;
    private ChatAdapter chatAdapter;
    /**
     * Set only when voiceRecorder.start returned 0, and cleared by the first stop path that runs,
     * so later stop paths skip stopping the recorder again.
     */
    private boolean isRecording;
    private RecordCountDownTimer recordTimer;
    private IAiHttp chatService;
    /**
     * Backing list that ChatAdapter reads directly; every change here is followed by
     * notifyDataSetChanged so the ListView does not keep a stale count.
     */
    private List<AiHttpBean> chatList = new ArrayList<>();
    /**
     * message.what codes switched on in messageHandler; a sender must use these values and put the
     * raw response string in message.obj.
     */
    private final int msgUploadRecord = 4097;
    private final int msgGetRecord = 4098;
    private final int msgClearRecord = 4099;
    /**
     * getView places lines with this sender on the left; any other chatusername, manName included,
     * goes on the right.
     */
    private final String aiName = "小咖";
    private final String manName = "MAN";
    private final String contentTypeVoice = "1";
    private final String contentTypeText = "0";
    private final String keyStatus = "status";
    private final String keyData = "data";
    private final String statusSuccess = "0";
    private int counter = 0;
    private final int messageDelay = 500;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, so
     * handleMessage runs there and may update the list views.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Map map;
            switch (message.what) {
                case msgUploadRecord:
                    LogUtils.debug("[上传小咖聊天记录]结束:" + ((String) message.obj));
                    return;
                case msgGetRecord:
                    try {
                        // decryptResponse turns the string in message.obj into a map; a failure
                        // here or in the casts below lands in the catch, leaving chatList
                        // unchanged.
                        map = JallatecSign.decryptResponse((String) message.obj);
                        MapLogUtil.printMap(map);
                        if (HomeAiChatActivity.this.statusSuccess.equals(map.get(HomeAiChatActivity.this.keyStatus))) {
                            // The data entry is cast to an org.json JSONArray, then serialised
                            // with toString so Gson can parse it into a list of AiHttpBean.
                            JSONArray dataArray = (JSONArray) map.get(HomeAiChatActivity.this.keyData);
                            LogUtils.debug("[获取小咖聊天记录]解密结束:" + dataArray.toString());
                            List list = new Gson().fromJson(dataArray.toString(), new TypeToken<List<AiHttpBean>>() {
                            }.getType());
                            // Replaces the whole history instead of merging, then scrolls to the
                            // last row.
                            HomeAiChatActivity.this.chatList.clear();
                            HomeAiChatActivity.this.chatList.addAll(list);
                            HomeAiChatActivity.this.chatAdapter.notifyDataSetChanged();
                            HomeAiChatActivity.this.chatListView.setSelection(HomeAiChatActivity.this.chatAdapter.getCount() - 1);
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        LogUtils.logException(e);
                        return;
                    }
                case msgClearRecord:
                    try {
                        map = JallatecSign.decryptResponse((String) message.obj);
                        MapLogUtil.printMap(map);
                        // The server message is shown whatever the status; a missing message entry
                        // throws from toString and is caught below, so the list is not cleared.
                        Toast.makeText(HomeAiChatActivity.this, map.get("message").toString(), Toast.LENGTH_SHORT).show();
                        if (HomeAiChatActivity.this.statusSuccess.equals(map.get(HomeAiChatActivity.this.keyStatus))) {
                            LogUtils.debug("[清除小咖聊天记录]成功");
                            HomeAiChatActivity.this.chatList.clear();
                            HomeAiChatActivity.this.chatAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        LogUtils.logException(e);
                        return;
                    }
                default:
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home_ai_chat);
        setTitle2("小咖");
        initViews();
        initChatService();
        // Back only finishes the activity; stopping a recording and resuming paused audio happen
        // in onDestroy.
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeAiChatActivity.this.finish();
            }
        });
    }

    private void initChatService() {
        this.chatService = new AiHttpImpl();
    }

    /**
     * Looks up the views and wires three inputs: the send button, the checkbox that switches
     * between text and voice input, and the touch listener on voiceButton that drives recording.
     */
    private void initViews() {
        this.chatListView = (ListView) findViewById(R.id.ll_chat_list);
        this.chatAdapter = new ChatAdapter();
        this.chatListView.setAdapter(this.chatAdapter);
        this.voicePanel = findViewById(R.id.chat_voice);
        this.messageInput = (EditText) findViewById(R.id.et_sendmessage);
        this.voiceTimeText = (TextView) findViewById(R.id.chat_voice_time);
        this.voiceTitleText = (TextView) findViewById(R.id.chat_voice_title);
        this.voiceButton = (ImageButton) findViewById(R.id.chat_voice_image);
        findViewById(R.id.chat_send).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.btn_voice_add)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking calls toggleKeyboard on the text field and shows the voice panel;
                // unchecking only hides the panel.
                if (isChecked) {
                    HomeAiChatActivity.this.toggleKeyboard(HomeAiChatActivity.this.messageInput, true);
                    HomeAiChatActivity.this.voicePanel.setVisibility(View.VISIBLE);
                    return;
                }
                HomeAiChatActivity.this.voicePanel.setVisibility(View.GONE);
            }
        });
        this.voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Recording starts only inside the RECORD_AUDIO permission callback, not on the
                    // touch itself.
                    case MotionEvent.ACTION_DOWN:
                        HomeAiChatActivity.this.requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                // pauseAppAllAudio returns a token kept in pendingFlag; the same
                                // token goes to resumeAppAllAudio on release, on sliding off the
                                // button, and in onDestroy.
                                HomeAiChatActivity.this.pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(HomeAiChatActivity.class.getCanonicalName());
                                LogUtils.debug("[聊天录音]手指按下,开始录音");
                                HomeAiChatActivity.this.voiceRecorder = new VoiceRecorder();
                                HomeAiChatActivity.this.voiceRecorder.setSampleRate(16000);
                                // Only a 0 result from start creates the timer and sets
                                // isRecording, ticking every 400 ms for at most 180000 ms.
                                if (HomeAiChatActivity.this.voiceRecorder.start() == 0) {
                                    HomeAiChatActivity.this.recordTimer = new RecordCountDownTimer(180000L, 400L);
                                    HomeAiChatActivity.this.recordTimer.start();
                                    HomeAiChatActivity.this.isRecording = true;
                                }
                                HomeAiChatActivity.this.voiceTitleText.setText("松手发送");
                            }
                        }));
                        break;
                    // Stopping also waits for the permission callback.
                    case MotionEvent.ACTION_UP:
                        HomeAiChatActivity.this.requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                AppAudioManager.getInstance().resumeAppAllAudio(HomeAiChatActivity.this.pendingFlag);
                                LogUtils.debug("[聊天录音]手指松开,开始发送录音");
                                finishRecording();
                            }
                        }));
                        break;
                    // Coordinates are relative to the button, so any x or y below 0 or beyond its
                    // width or height counts as outside; on a 200-pixel-wide button, x=210 cancels
                    // the recording. Unlike press and release, this path does not wait for a
                    // permission callback.
                    case MotionEvent.ACTION_MOVE:
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        LogUtils.debug("[聊天录音]手指正在移动,移动坐标:x=" + x + ",y=" + y);
                        if (x < 0.0f || y < 0.0f || x > HomeAiChatActivity.this.voiceButton.getWidth() || y > HomeAiChatActivity.this.voiceButton.getHeight()) {
                            LogUtils.debug("[聊天录音]手指移除按钮范围,开始发送录音,移动坐标:x=" + x + ",y=" + y);
                            AppAudioManager.getInstance().resumeAppAllAudio(HomeAiChatActivity.this.pendingFlag);
                            cancelRecording();
                            break;
                        }
                }
                // Returning false lets the button's own touch handling run after this listener.
                return false;
            }

            // Stops the recorder without sending anything; the null and isRecording checks make a
            // second call, or a move after release, do nothing.
            private void cancelRecording() {
                if (HomeAiChatActivity.this.recordTimer != null) {
                    HomeAiChatActivity.this.recordTimer.onFinish();
                    if (HomeAiChatActivity.this.isRecording) {
                        HomeAiChatActivity.this.recordTimer.cancel();
                        HomeAiChatActivity.this.isRecording = false;
                        HomeAiChatActivity.this.voiceRecorder.stop();
                        HomeAiChatActivity.this.voiceTimeText.setText("00:00");
                        HomeAiChatActivity.this.voiceTitleText.setText("按住说话");
                    }
                }
            }

            // Stops the recorder and sends the recording only if it lasted over 1000 ms. A null
            // recordTimer means no recording has started since the activity was created, and that
            // case is reported as too short.
            private void finishRecording() {
                if (HomeAiChatActivity.this.recordTimer != null) {
                    HomeAiChatActivity.this.recordTimer.onFinish();
                    if (HomeAiChatActivity.this.isRecording) {
                        HomeAiChatActivity.this.recordTimer.cancel();
                        HomeAiChatActivity.this.isRecording = false;
                        HomeAiChatActivity.this.voiceRecorder.stop();
                        VoiceRecorder.RecordResult recordResult = HomeAiChatActivity.this.voiceRecorder.getResult();
                        // Recordings of one second or less are rejected as too short
                        if (recordResult != null && recordResult.duration > 1000L) {
                            HomeAiChatActivity.this.voiceTimeText.setText("00:00");
                            HomeAiChatActivity.this.voiceTitleText.setText("按住说话");
                            sendRecording(recordResult);
                        } else {
                            HomeAiChatActivity.this.voiceTitleText.setText("按住说话");
                            Toast.makeText(HomeAiChatActivity.this, "录音时间太短", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    HomeAiChatActivity.this.voiceTitleText.setText("按住说话");
                    Toast.makeText(HomeAiChatActivity.this, "录音时间太短", Toast.LENGTH_SHORT).show();
                }
            }

            // Sends the raw audio bytes for recognition. The callback either adds the recognised
            // text as a user line and queries the chat service, or adds a fixed assistant line
            // saying nothing was heard.
            private void sendRecording(VoiceRecorder.RecordResult recordResult) {
                IflytekManager.getInstance().recognizeAudio(recordResult.data, new IflytekManager.AsrCallback() {
                    @Override
                    public void onResult(String text) {
                        LogUtils.debug("[全局语音转文字]成功:" + text);
                        AiHttpBean aiHttpBean = new AiHttpBean();
                        aiHttpBean.chatcontent = text;
                        aiHttpBean.chatusername = HomeAiChatActivity.this.manName;
                        // The recognised text appears as the user's line before the chat request
                        // is made. The reply arrives later through success.
                        HomeAiChatActivity.this.chatAdapter.addItem(aiHttpBean);
                        // This activity is passed twice; as an HttpCallBack it receives the answer
                        // in success or failure.
                        HomeAiChatActivity.this.chatService.sendSpeechToTulin(text, HomeAiChatActivity.this, HomeAiChatActivity.this);
                    }

                    @Override
                    public void onError(int errorCode) {
                        LogUtils.debug("[全局语音转文字]失败,错误码:" + errorCode);
                        AiHttpBean aiHttpBean = new AiHttpBean();
                        // Uses aiName so the error line renders on the left like a real reply.
                        aiHttpBean.chatusername = HomeAiChatActivity.this.aiName;
                        aiHttpBean.chatcontenttype = HomeAiChatActivity.this.contentTypeText;
                        aiHttpBean.chatcontent = "亲你说的什么小咖没有听见";
                        HomeAiChatActivity.this.chatAdapter.addItem(aiHttpBean);
                    }
                });
            }
        });
    }

    @Override
    public void failure() {
        // No answer came: nothing is added, as for an empty answer.
    }

    @Override
    public void success(TulinResponse tulinResponse) {
        // A null response adds nothing; otherwise its text becomes a left-side assistant line.
        if (tulinResponse != null) {
            AiHttpBean aiHttpBean = new AiHttpBean();
            aiHttpBean.chatcontent = tulinResponse.text;
            aiHttpBean.chatcontenttype = this.contentTypeText;
            aiHttpBean.chatusername = this.aiName;
            this.chatAdapter.addItem(aiHttpBean);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_send:
                // Trimmed before the empty check, so input of only whitespace shows the prompt
                // toast and sends nothing.
                String text = this.messageInput.getText().toString().trim();
                if (!"".equals(text)) {
                    AiHttpBean aiHttpBean = new AiHttpBean();
                    aiHttpBean.chatusername = this.manName;
                    aiHttpBean.chatcontenttype = this.contentTypeText;
                    aiHttpBean.chatcontent = text;
                    // Here the request is made before the user line is added, while the voice path
                    // adds the line first.
                    this.chatService.sendSpeechToTulin(text, this, this);
                    this.chatAdapter.addItem(aiHttpBean);
                    this.messageInput.setText("");
                    return;
                }
                Toast.makeText(this, "请在输入框中输入想说的话", Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops an active recording, then resumes app audio using the pendingFlag token saved on
        // press.
        if (this.isRecording) {
            this.recordTimer.cancel();
            this.isRecording = false;
            this.voiceRecorder.stop();
        }
        this.mediaPlayer.release();
        AppAudioManager.getInstance().resumeAppAllAudio(this.pendingFlag);
    }

    /**
     * Renders chatList directly without copying it; getItem and getItemId return null and 0, so
     * code needing a row's data must read chatList.
     */
    private class ChatAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private ChatAdapter() {
        }

        @Override
        public int getCount() {
            return HomeAiChatActivity.this.chatList.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(HomeAiChatActivity.this.getApplicationContext(), R.layout.item_ai_home_adapter, null);
                holder.leftText = (TextView) view.findViewById(R.id.tv_left);
                holder.rightText = (TextView) view.findViewById(R.id.tv_right);
                holder.bottomView = view.findViewById(R.id.view_bottom);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Both sides are hidden first because a recycled row keeps the visibility set for its
            // previous item.
            holder.leftText.setVisibility(View.GONE);
            holder.rightText.setVisibility(View.GONE);
            AiHttpBean aiHttpBean = HomeAiChatActivity.this.chatList.get(position);
            if (HomeAiChatActivity.this.aiName.equals(aiHttpBean.chatusername)) {
                holder.leftText.setVisibility(View.VISIBLE);
                holder.leftText.setText(aiHttpBean.chatcontent);
            } else {
                holder.rightText.setVisibility(View.VISIBLE);
                holder.rightText.setText(aiHttpBean.chatcontent);
            }
            // Only the last row shows the bottom view; notifyDataSetChanged after each add rebinds
            // the rows, so the former last row hides it again.
            if (position == getCount() - 1) {
                holder.bottomView.setVisibility(View.VISIBLE);
            } else {
                holder.bottomView.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Appends and refreshes but does not scroll, unlike the history load in messageHandler.
         */
        public void addItem(AiHttpBean aiHttpBean) {
            HomeAiChatActivity.this.chatList.add(aiHttpBean);
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        public TextView leftText;
        public TextView rightText;
        public View bottomView;

        private ViewHolder() {
        }
    }

    /**
     * Updates the elapsed-time label while recording; the 180000 used in onTick must equal the
     * millisInFuture passed at creation.
     */
    private class RecordCountDownTimer extends CountDownTimer {
        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds elapsed, from the time left: millisUntilFinished 174600 gives
            // (180000-174600)/1000 = 5, shown as 00:05, and 95 seconds shows as 01:35.
            int elapsedSeconds = (int) ((180000L - millisUntilFinished) / 1000L);
            HomeAiChatActivity.this.voiceTimeText.setText(String.format(Locale.US, "%02d:%02d", Integer.valueOf(elapsedSeconds / 60), Integer.valueOf(elapsedSeconds % 60)));
            int amplitude = (int) (AudioMessageUtil.getAmplitude() / 32767.0d * 100.0d);
        }

        @Override
        public void onFinish() {
        }
    }
}
