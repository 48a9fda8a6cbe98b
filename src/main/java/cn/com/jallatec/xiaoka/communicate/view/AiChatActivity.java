/*
 * Runs the assistant chat screen on top of a list adapter and one main-thread Handler. Network
 * work (loading a history page, clearing history, uploading a message record) runs on short-lived
 * threads that pass their raw result to messageHandler, which decrypts it and updates messageList
 * or the UI. User text bubbles are uploaded as soon as addMessage sees them, while user voice
 * bubbles are uploaded only after the recording file itself is uploaded, using the server's file
 * URL as content. An assistant reply is held in pendingBotMessage until the handler sees the
 * preceding user upload finish, and pollGeneration cancels stale waits. AppAudioManager tokens
 * pause other app audio while recording or playing and are handed back when that ends or the
 * screen is destroyed.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.Bean.AiHttpBean;
import cn.com.jallatec.xiaoka.communicate.Bean.FileUploadResult;
import cn.com.jallatec.xiaoka.communicate.custom.RecordingView;
import cn.com.jallatec.xiaoka.communicate.manager.PCMRecordButton;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.communicate.utils.UserProfileFetcher;
import cn.com.jallatec.xiaoka.communicate.utils.VoicePlayerHelper;
import cn.com.jallatec.xiaoka.dialog.TwoButtonDialog;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.domain.TulinResponse;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.BroadcastService;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.bean.TextTts;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.api.IAiHttp;
import cn.com.jallatec.xiaoka.api.HttpCallBack;
import cn.com.jallatec.xiaoka.api.AiHttpImpl;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.MapLogUtil;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.VoiceInputManager;

import com.bumptech.glide.Glide;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Chat screen with the assistant. Text or voice input goes to chatService, replies arrive in
 * success, and each exchange is saved to the server through ChatHistoryApi.
 */
public class AiChatActivity extends BaseActivity implements View.OnClickListener, HttpCallBack<TulinResponse> {

    /**
     * The four MSG_ codes are the what values that messageHandler switches on; each background
     * thread tags its result with one of them.
     */
    private final int MSG_UPLOAD_CHAT = 0x1001;

    private final int MSG_LOAD_HISTORY = 0x1002;

    private final int MSG_CLEAR_HISTORY = 0x1003;

    private final int MSG_RESEND_PENDING = 0x1004;

    private final String ASSISTANT_NAME = "小咖";

    /**
     * Values stored in chatcontenttype: VOICE_TYPE marks a recording whose chatcontent is a file
     * path or URL, and TEXT_TYPE marks plain text.
     */
    private final String VOICE_TYPE = "1";

    private final String TEXT_TYPE = "0";

    /**
     * Keys and expected status value in the map returned by JallatecSign.decryptResponse; a
     * request counts as successful only when the status entry equals SUCCESS_CODE.
     */
    private final String KEY_STATUS = "status";

    private final String KEY_DATA = "data";

    private final String SUCCESS_CODE = "0";

    /**
     * Token from pauseAppAllAudio taken when recording starts, handed back to resumeAppAllAudio
     * when recording finishes and again in onDestroy.
     */
    private int recordTaskId;

    /**
     * Backing list of the adapter, shown in order; a history load replaces its whole content, and
     * a successful clear empties it.
     */
    private List<AiHttpBean> messageList = new ArrayList<>();

    private PCMRecordButton recordButton;

    private ListView chatListView;

    private EditText inputEditText;

    private TextView titleView;

    private ImageView backView;

    private View inputBar;

    private ChatAdapter chatAdapter;

    private View voiceContainer;

    private IAiHttp chatService;

    private String botAvatarUrl;

    /**
     * Assistant reply that is shown but not yet uploaded. It is volatile because the polling
     * thread started in messageHandler reads it while addMessage writes it.
     */
    private volatile AiHttpBean pendingBotMessage;

    /**
     * Counts waits for an assistant reply. A background wait ends once this value changes.
     */
    private volatile int pollGeneration;

    /**
     * Stays at 0 here, so every history load asks for the first page.
     */
    private int historyOffset = 0;

    /**
     * Number of records requested per history page.
     */
    private final int PAGE_SIZE = 500;

    /**
     * Read from SharedPreferences in onCreate; it is the sender of every user bubble built here
     * and the owner name passed with each uploaded record.
     */
    private String userName;

    private TextView clearView;

    /**
     * The delete request runs off the main thread; its raw reply goes to messageHandler as
     * MSG_CLEAR_HISTORY, which shows the server message and empties the list only on success.
     */
    private void clearChatHistory() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                // 请求服务器接口
                String result = ChatHistoryApi.deleteChatRecords();
                Message message = Message.obtain();
                message.obj = result;
                message.what = MSG_CLEAR_HISTORY;
                messageHandler.sendMessage(message);
            }
        }.start();
    }

    private View emojiPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_chat);
        // Starts in speech-input mode; the layout listener and the input touch listener switch
        // between this mode and keyboard input later.
        showSpeechInput();
        // The recognizer belongs to the static recorder shared through PCMRecordButton, so it is
        // set up before any record button can start recording.
        PCMRecordButton.recorder.initRecognizer(getApplicationContext());
        setImmersive(false);
        disableSlideRight();
        // The profile is read only for a signed-up user: before sign-up the SDK holds no
        // provisioning, and reading the account's PIN then fails in the background task.
        if (cn.com.jallatec.xiaoka.util.LoginUtil.isM800SignedUp()) {
            loadBotAvatar();
        }
        // initViews must run before the history load so chatAdapter and chatListView exist when
        // messageHandler handles MSG_LOAD_HISTORY.
        initViews();
        initBaseData();
        loadChatHistory(PAGE_SIZE, historyOffset);
        userName = SpHelper.getString2(getApplicationContext(), "sp", "USER_NAME");
    }

    private void initBaseData() {
        chatService = new AiHttpImpl();
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.chat_finish);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.chat_top_name);
        titleView.setText(ASSISTANT_NAME);
        clearView = (TextView) findViewById(R.id.xiaoka_clear);
        clearView.setOnClickListener(this);
        inputBar = findViewById(R.id.ll_edit);
        emojiPanel = findViewById(R.id.face_relativelayout);
        LinearLayout parentView = (LinearLayout) findViewById(R.id.ll_);
        chatListView = (ListView) findViewById(R.id.ll_chat_list);
        chatAdapter = new ChatAdapter();
        chatListView.setAdapter(chatAdapter);
        voiceContainer = findViewById(R.id.chat_voice);
        recordButton = (PCMRecordButton) findViewById(R.id.chat_down_speak);
        // 录音处理
        if (recordButton != null) {
            ViewGroup right_view = (ViewGroup) findViewById(R.id.layout_record_show);
            RecordingView dialogManager = new RecordingView(AiChatActivity.this, right_view);
            recordButton.setmDialogManager(dialogManager);
        }
        inputEditText = (EditText) findViewById(R.id.et_sendmessage);
        findViewById(R.id.chat_send).setOnClickListener(this);
        // 获得屏幕高度
        WindowManager wm = this.getWindowManager();
        // A rise in the root layout's bottom edge of more than a third of the screen height is
        // taken as the soft keyboard closing; on a 1920 px high screen, keyHeight is 640.
        int screenHeight = wm.getDefaultDisplay().getHeight();
        final int keyHeight = screenHeight / 3;
        // 监听键盘布局的变化
        parentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero bottom edge means the view had no earlier layout, so there is no real
                // size change to compare.
                if (oldBottom == 0 || bottom == 0) {
                    return;
                }
                int change = oldBottom - bottom;
                // Only a growth counts: with oldBottom 1100 and bottom 1800 the rise is 700, above
                // 640, so the emoji panel and speech input are shown again.
                if (change != 0 && (bottom - oldBottom) > keyHeight) {
                    // 软键盘收起
                    emojiPanel.setVisibility(View.VISIBLE);
                    showSpeechInput();
                }
            }
        });
        // A long press first asks for RECORD_AUDIO; recording starts only inside the permission
        // callback.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {

                    @Override
                    public void onResult(String res) {
                        if (recordButton != null) {
                            recordButton.canRecord = true;
                            try {
                                // Other app audio is paused under a record-specific key, and
                                // wakeup listening is stopped so it does not compete for the
                                // microphone while the file is prepared and recording starts.
                                recordTaskId = AppAudioManager.getInstance().pauseAppAllAudio(AiChatActivity.class.getCanonicalName() + "_record");
                                IflytekManager.getInstance().stopWakeup();
                                PCMRecordButton.recorder.prepareFile();
                                PCMRecordButton.recorder.startRecording();
                            } catch (Exception e) {
                                LogUtils.logError("AiChatActivity录音异常", e);
                            }
                        }
                    }
                }));
                // Returning false leaves the long press unconsumed, so the button's own touch
                // handling still receives the events.
                return false;
            }
        });
        recordButton.setAudioFinishRecorderListener(new PCMRecordButton.RecordFinishListener() {

            @Override
            public void onRecordFinished(final float recordTime, final String filePath) {
                try {
                    AppAudioManager.getInstance().resumeAppAllAudio(recordTaskId);
                    final VoiceRecord voice = new VoiceRecord();
                    // The cast applies to recordTime before the multiplication, so 2.7 seconds
                    // becomes 2 and then 2000 ms.
                    voice.durationMs = (long) recordTime * 1000;
                    voice.voicePath = filePath;
                    // After compression, three steps run on the compressed file or the raw
                    // recording: a local bubble showing the compressed file's path, an upload of
                    // that file for the server record, and speech recognition on the raw recording
                    // in voicePath.
                    PCMRecordButton.recorder.compressRecording(new VoiceInputManager.CompressCallback() {
                        @Override
                        public void onCompressed(File targetFile) {
                                AiHttpBean chat = new AiHttpBean();
                                chat.chatusername = userName;
                                chat.chatcontenttype = VOICE_TYPE;
                                chat.chatvoicelength = voice.durationMs + "";
                                chat.chatcontent = targetFile.getAbsolutePath();
                                // Because the bubble is VOICE_TYPE, addMessage does not upload it;
                                // the record is uploaded later from uploadVoiceRecord with the
                                // server URL.
                                chatAdapter.addMessage(chat);
                                uploadVoiceRecord(targetFile.getAbsolutePath(), voice.durationMs);
                                sendRecognizedVoice(voice);
                        }
                    });

                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        });
        // Touching the text field hides the emoji and speech panels and shows the soft keyboard;
        // returning false lets the EditText handle the touch as usual.
        inputEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                emojiPanel.setVisibility(View.GONE);
                hideSpeechInput();
                inputEditText.setFocusable(true);
                inputEditText.setFocusableInTouchMode(true);
                inputEditText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) AiChatActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(inputEditText, 0);
                return false;
            }
        });
        CheckBox voiceCheckBox = (CheckBox) findViewById(R.id.btn_voice_add);
        // The checkbox swaps the voice container and the text input bar, so only one of the two
        // input modes is visible at a time.
        voiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleKeyboard(inputEditText, true);
                    voiceContainer.setVisibility(View.VISIBLE);
                    inputBar.setVisibility(View.GONE);
                } else {
                    voiceContainer.setVisibility(View.GONE);
                    inputBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A new VoiceInputManager is created for each recording and turns the file at voicePath into
     * text.
     */
    private void sendRecognizedVoice(VoiceRecord record) {
        VoiceInputManager voiceInputManager = new VoiceInputManager();
        voiceInputManager.initRecognizer(getApplicationContext());
        voiceInputManager.recognizeFile(record.voicePath, new VoiceInputManager.SpeechResultCallback() {
            @Override
            public void onResult(String result) {
                LogUtils.info("[全局语音转文字]成功:" + result);
                // The recognized text goes to the same chat request as typed text, with this
                // activity as both context and HttpCallBack, so the reply arrives in success.
                chatService.sendSpeechToTulin(result, AiChatActivity.this, AiChatActivity.this);
            }

            @Override
            public void onError(int errorCode) {
                LogUtils.info("[全局语音转文字]失败,错误码:" + errorCode);
                // A failed recognition becomes an assistant text bubble, so addMessage holds it as
                // pendingBotMessage and speaks it like a real reply.
                AiHttpBean chat = new AiHttpBean();
                chat.chatusername = ASSISTANT_NAME;
                chat.chatcontenttype = TEXT_TYPE;
                chat.chatcontent = "亲你说的什么小咖没有听见";
                chatAdapter.addMessage(chat);
            }
        });
    }

    @Override
    public void failure() {
        // No answer came: nothing is added, as for an empty answer.
    }

    @Override
    public void success(TulinResponse response) {
        // A non-null response becomes an assistant bubble. addMessage holds it for upload after
        // the user record and speaks it through BroadcastPhrases, and the same text is also queued
        // on BroadcastService as a TTS item.
        if (response != null) {
            String returnStr = response.text;
            AiHttpBean chat = new AiHttpBean();
            chat.chatcontent = returnStr;
            chat.chatcontenttype = TEXT_TYPE;
            chat.chatusername = ASSISTANT_NAME;
            chatAdapter.addMessage(chat);
            BroadcastService.enqueue(new TextTts(TextTts.BrocdcastType.TEXT, returnStr, null));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_send:
                // Text is trimmed first, so input made only of spaces counts as empty and only the
                // toast is shown.
                String content = inputEditText.getText().toString().trim();
                if ("".equals(content)) {
                    Toast.makeText(AiChatActivity.this, "请在输入框中输入想说的话", Toast.LENGTH_SHORT).show();
                } else {
                    AiHttpBean chat = new AiHttpBean();
                    chat.chatusername = userName;
                    chat.chatcontenttype = TEXT_TYPE;
                    chat.chatcontent = content;
                    // The request is sent before the bubble is added. addMessage then uploads the
                    // user record, and the reply follows it through pendingBotMessage.
                    chatService.sendSpeechToTulin(content, AiChatActivity.this, AiChatActivity.this);
                    chatAdapter.addMessage(chat);
                    inputEditText.setText("");
                }
                break;
            case R.id.chat_finish:
                this.finish();
                break;
            case R.id.xiaoka_clear:
                // The delete runs only when the confirm button of the two-button dialog is
                // pressed.
                new TwoButtonDialog().show(this, "清除聊天记录", "确定要删除聊天记录,删除后将无法恢复!",
                        "取消", "确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                clearChatHistory();
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Uploads one chat record on a background thread and reports the raw result to messageHandler
     * as MSG_UPLOAD_CHAT.
     */
    private void sendMessageToServer(final AiHttpBean chat) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // A null chat is skipped, for example when MSG_RESEND_PENDING runs after
                // pendingBotMessage has already been cleared.
                if (chatAdapter != null && chat != null) {
                    // The position sent is the adapter count when the thread runs, as text; with
                    // four bubbles shown it is "4".
                    String position = chatAdapter.getCount() + "";
                    // The sender is the assistant name for assistant bubbles and the stored
                    // userName for everything else, while the first argument always names the
                    // local user as owner.
                    String userName = ASSISTANT_NAME.equals(chat.chatusername) ? ASSISTANT_NAME : AiChatActivity.this.userName;
                    String result = ChatHistoryApi.uploadChatRecord(AiChatActivity.this.userName, position, userName, chat.chatcontent, chat.chatcontenttype, chat.chatvoicelength);
                    LogUtils.info("[上传小咖聊天记录]" + chat + "");
                    Message message = Message.obtain();
                    message.obj = result;
                    // arg1 marks the upload as the user's own message. When that upload finishes,
                    // the handler sends the held assistant reply, so the user message always goes
                    // to the server before the reply that follows it. The handler clears
                    // pendingBotMessage when it sends the reply.
                    if (chat.chatusername == AiChatActivity.this.userName) {
                        message.arg1 = 1;
                    } else {
                        message.arg1 = 0;
                    }
                    message.what = MSG_UPLOAD_CHAT;
                    messageHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Fetches size records starting at position on a background thread; messageHandler decodes the
     * result and replaces messageList.
     */
    private void loadChatHistory(final int size, final int position) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String result = ChatHistoryApi.getChatRecordPage(size, position);
                Message message = Message.obtain();
                message.obj = result;
                message.what = MSG_LOAD_HISTORY;
                messageHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * One player is shared by all voice bubbles; each playback resets it, and onDestroy releases
     * it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Requests the profile asynchronously and keeps its avatarUrl for the user-side header images.
     */
    private void loadBotAvatar() {
        UserProfileFetcher.fetchUserProfile(AiChatActivity.this, new cn.com.jallatec.xiaoka.base.ResultCallback<UserProfileFetcher.UserProfileInfo>() {
            @Override
            public void onResult(UserProfileFetcher.UserProfileInfo result) {
                if (result != null) {
                    // The avatar URL goes into botAvatarUrl. The adapter may not exist yet,
                    // because this request starts before initViews creates it in onCreate.
                    AiChatActivity.this.botAvatarUrl = result.avatarUrl;
                    if (chatAdapter != null) {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Uploads the compressed recording, then saves a voice chat record whose content is the URL
     * returned by the server.
     */
    private void uploadVoiceRecord(String voicePath, final long duration) {
        ServerRequests.uploadAudioOrderToServer( "iat.wav", new File(voicePath), "COMMAND", new FileTransfer.UploadListener() {

            @Override
            public void onFailure(Exception e) {
                LogUtils.logException(e);
            }

            @Override
            public void onSuccess(String result) {
                LogUtils.info("[上传录音]访问接口成功,返回值:" + result);
                try {
                    // The reply is decrypted to a map; only status "0" leads to a chat record, and
                    // other statuses are just logged.
                    Map<String, Object> returnMap = JallatecSign.decryptResponse(result);
                    if (SUCCESS_CODE.equals(returnMap.get(KEY_STATUS))) {
                        JSONArray dataArray = (JSONArray) returnMap.get(KEY_DATA);
                        LogUtils.info("[上传录音]解密结束:" + dataArray.toString());
                        List<FileUploadResult> json = new Gson().fromJson(dataArray.toString(), new TypeToken<List<FileUploadResult>>() {
                        }.getType());
                        AiHttpBean chat = new AiHttpBean();
                        chat.chatusername = userName;
                        chat.chatcontenttype = VOICE_TYPE;
                        // Only the first upload result is used; an empty result list throws here,
                        // the exception is caught below, and no record is saved.
                        chat.chatcontent = json.get(0).fileurl;
                        chat.chatvoicelength = duration + "";
                        sendMessageToServer(chat);
                    }
                } catch (Exception e) {
                    LogUtils.logError("[上传录音聊天记录]错误:", e);
                }
            }

            @Override
            public void onProgress(long progress, long total, long speed) {
                LogUtils.info("[上传录音]上传中,进度:" + progress + "%");
            }
        });
    }

    /**
     * Holds the views of one item_ai_chat row so recycled rows skip repeated findViewById calls;
     * the left views show assistant bubbles and the right views show user bubbles.
     */
    private class ViewHolder {
        public ImageView leftHeader;

        public ImageView rightHeader;

        public TextView leftText;

        public TextView rightText;

        public View rightTextRow;

        public View rightAudioRow;

        public TextView audioDurationText;

        public View leftTextRow;

        public View bottomView;

        public ImageView voiceGif;

        public View rightCenter;

        public View leftContainer;

        public View rightContainer;

        public View rightBubble;
    }

    private class ChatAdapter extends BaseAdapter {

        /**
         * Voice bubble width is (baseWidthDp - audioUnitDp) plus audioUnitDp per whole second,
         * capped at 240 dp; a 10 s clip gives 115 + 50 = 165 dp, and clips over 25 s reach the
         * cap.
         */
        private int baseWidthDp = 120;

        private int audioUnitDp = 5;

        public ChatAdapter() {
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        /**
         * Items are read straight from messageList in getView, so this and getItemId return
         * placeholders.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Adds a bubble and refreshes the list. A non-voice assistant bubble is held as
         * pendingBotMessage instead of uploaded; a non-voice user bubble is uploaded at once, and
         * voice bubbles are uploaded elsewhere.
         */
        public void addMessage(AiHttpBean chatHttpBean) {
            if (chatHttpBean != null) {
                messageList.add(chatHttpBean);
                notifyDataSetChanged();
                if (!VOICE_TYPE.equals(chatHttpBean.chatcontenttype)) {
                    if (ASSISTANT_NAME.equals(chatHttpBean.chatusername)) {
                        pendingBotMessage = chatHttpBean;
                    } else {
                        sendMessageToServer(chatHttpBean);
                    }
                }
                if (ASSISTANT_NAME.equals(chatHttpBean.chatusername)) {
                    BroadcastPhrases.speak(chatHttpBean.chatcontent);
                } else {
                    // Any non-assistant bubble bumps pollGeneration, which ends a background wait
                    // still looking for the reply to an earlier user message.
                    pollGeneration++;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.item_ai_chat, null);
                viewHolder.leftContainer = convertView.findViewById(R.id.ll_left);
                viewHolder.rightContainer = convertView.findViewById(R.id.ll_right);
                viewHolder.leftTextRow = convertView.findViewById(R.id.rela_left_text);
                viewHolder.rightAudioRow = convertView.findViewById(R.id.rela_right_audio);
                viewHolder.rightTextRow = convertView.findViewById(R.id.rela_right_text);
                viewHolder.leftHeader = (ImageView) convertView.findViewById(R.id.iv_left_header);
                viewHolder.rightHeader = (ImageView) convertView.findViewById(R.id.iv_right_header);
                viewHolder.leftText = (TextView) convertView.findViewById(R.id.tv_left_text);
                viewHolder.rightText = (TextView) convertView.findViewById(R.id.tv_right_text);
                viewHolder.bottomView = convertView.findViewById(R.id.view_bottom);
                viewHolder.audioDurationText = (TextView) convertView.findViewById(R.id.tv_audio_content);
                viewHolder.voiceGif = (ImageView) convertView.findViewById(R.id.voice_gif_image);
                viewHolder.rightBubble = convertView.findViewById(R.id.rela_right_bubble);
                viewHolder.rightCenter = convertView.findViewById(R.id.rela_right_center);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so every optional part is hidden first and only the parts for
            // this bubble are shown again.
            viewHolder.leftContainer.setVisibility(View.GONE);
            viewHolder.rightContainer.setVisibility(View.GONE);
            viewHolder.leftTextRow.setVisibility(View.GONE);
            viewHolder.rightAudioRow.setVisibility(View.GONE);
            viewHolder.rightTextRow.setVisibility(View.GONE);
            viewHolder.bottomView.setVisibility(View.GONE);
            final AiHttpBean bean = messageList.get(position);
            // The sender name alone chooses the side: the assistant name gives a left text bubble,
            // and any other sender a right bubble.
            if (ASSISTANT_NAME.equals(bean.chatusername)) {
                viewHolder.leftContainer.setVisibility(View.VISIBLE);
                viewHolder.leftTextRow.setVisibility(View.VISIBLE);
                viewHolder.leftText.setText(bean.chatcontent);
            } else {
                viewHolder.rightContainer.setVisibility(View.VISIBLE);
                // The right-hand header image is loaded from botAvatarUrl, which loadBotAvatar
                // fills with the profile display name.
                Glide.with(getApplicationContext()).load(botAvatarUrl).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(viewHolder.rightHeader);
                if (VOICE_TYPE.equals(bean.chatcontenttype)) {
                    viewHolder.rightAudioRow.setVisibility(View.VISIBLE);
                    String duration = formatVoiceDuration(bean);
                    viewHolder.audioDurationText.setText(duration);
                    int basePx = DisplayUtil.dip2px(getApplicationContext(), baseWidthDp) - DisplayUtil.dip2px(getApplicationContext(), audioUnitDp);
                    int unitPx = DisplayUtil.dip2px(getApplicationContext(), audioUnitDp);
                    long chatvoicelength = 0;
                    // Empty, missing or the text "null" all mean a length of 0 ms, which gives the
                    // base width.
                    if (bean.chatvoicelength != null && !"".equals(bean.chatvoicelength) && !"null".equals(bean.chatvoicelength)) {
                        chatvoicelength = Long.parseLong(bean.chatvoicelength);
                    }
                    // Only whole seconds count: 4900 ms gives 4.
                    int voicelengsth = (int) (chatvoicelength / 1000);
                    int width = basePx + voicelengsth * unitPx;
                    ViewGroup.LayoutParams layoutParams = viewHolder.rightBubble.getLayoutParams();
                    layoutParams.width = width > DisplayUtil.dip2px(getApplicationContext(), 240.0F) ? DisplayUtil.dip2px(getApplicationContext(), 240.0F) : width;
                    viewHolder.rightBubble.setLayoutParams(layoutParams);
                } else {
                    viewHolder.rightTextRow.setVisibility(View.VISIBLE);
                    viewHolder.rightText.setText(bean.chatcontent);
                    ViewGroup.LayoutParams layoutParams = viewHolder.rightBubble.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    viewHolder.rightBubble.setLayoutParams(layoutParams);
                }
            }
            VoicePlayerHelper.getInstance();
            final ViewHolder finalViewHolder = viewHolder;

            // Every right bubble gets a listener, but only voice bubbles play; text bubbles ignore
            // the click.
            viewHolder.rightBubble.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VOICE_TYPE.equals(bean.chatcontenttype)) {
                        try {
                            // Other app audio is paused under a playback key, and the token is
                            // kept in pendingFlag for the completion and error listeners and for
                            // onDestroy.
                            pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(AiChatActivity.class.getCanonicalName() + "_play");
                            finalViewHolder.voiceGif.setBackgroundResource(R.drawable.chat_voice_right);
                            final AnimationDrawable animationDrawable = (AnimationDrawable) finalViewHolder.voiceGif.getBackground();
                            animationDrawable.start();
                            // The shared player is reset before a new data source is set, which
                            // also stops any clip that is still playing.
                            mediaPlayer.reset();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(bean.chatcontent);
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    // Playback starts only once async preparation finishes, and
                                    // the player is registered with AppAudioManager as the chat
                                    // audio.
                                    mediaPlayer.start();
                                    AppAudioManager.getInstance().setTtsMedia(AppAudioManager.AudioType.AICHAT_AUDIO, mediaPlayer);
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // On completion, the animation stops, the icon returns to its
                                    // static frame and paused audio is resumed with the stored
                                    // token.
                                    animationDrawable.stop();
                                    finalViewHolder.voiceGif.setBackgroundResource(R.mipmap.voice_right_three);
                                    AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
                                }
                            });
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    LogUtils.info("[小咖聊天]录音播放失败:" + what + "," + extra);
                                    animationDrawable.stop();
                                    finalViewHolder.voiceGif.setBackgroundResource(R.mipmap.voice_right_three);
                                    AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
                                    // Returning false reports the error as unhandled, so
                                    // MediaPlayer also calls the completion listener afterwards.
                                    return false;
                                }
                            });
                        } catch (Exception e) {
                            LogUtils.logException(e);
                        }
                    }
                }
            });
            int count = getCount();
            // The bottom spacer is shown only under the last row.
            if (position == count - 1) {
                viewHolder.bottomView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Formats a length in milliseconds using only the minute and second fields of a Date, so
         * whole hours are dropped. 7000 gives 7'', 75000 gives 1'15'' and 725000 gives 12''05''.
         */
        private String formatVoiceDuration(AiHttpBean bean) {
            long duration = 0;
            if (bean.chatvoicelength != null && !"".equals(bean.chatvoicelength) && !"null".equals(bean.chatvoicelength)) {
                duration = Long.parseLong(bean.chatvoicelength);
            }
            Date date = new Date(duration);
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
            SimpleDateFormat secondFormat = new SimpleDateFormat("ss");
            String second = secondFormat.format(date);
            String minute = minuteFormat.format(date);
            String result = "";
            // A minute value of 00 prints only seconds without a leading zero; a single-digit
            // minute loses its zero, and two-digit minutes keep both digits.
            if (minute.startsWith("00")) {
                if (second.startsWith("0")) {
                    String subSecond = second.substring(1);
                    result = subSecond + "''";
                } else {
                    result = second + "''";
                }
            } else if (minute.startsWith("0")) {
                String subMinute = minute.substring(1);
                result = subMinute + "'" + second + "''";
            } else {
                result = minute + "''" + second + "''";
            }
            return result;
        }
    }

    /**
     * Raw recording handed from the record-finish listener to recognition: length in milliseconds
     * and the path of the uncompressed file.
     */
    public class VoiceRecord {
        public long durationMs;
        public String voicePath;
    }

    /**
     * Created with the activity on the main thread, so every case below runs there and may touch
     * views and messageList.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD_CHAT:
                    String uploadResult = (String) msg.obj;
                    if (msg.arg1 == 1) {
                        // If the reply has already arrived, it is uploaded right away. Otherwise a
                        // background thread checks every 30 ms until addMessage sets
                        // pendingBotMessage, then posts MSG_RESEND_PENDING so the upload starts
                        // from the main thread. A newer user message or onDestroy ends the wait.
                        if (pendingBotMessage != null) {
                            sendMessageToServer(pendingBotMessage);
                            pendingBotMessage = null;
                        } else {
                            // Each wait takes a new generation number. If pollGeneration is 3,
                            // this wait is 4; another user bubble raises it to 5, and this wait
                            // then ends without posting.
                            final int generation = ++pollGeneration;
                            new Thread() {

                                @Override
                                public void run() {
                                    super.run();
                                    // The loop checks every 30 ms until a reply is held or the
                                    // wait is cancelled by a newer generation.
                                    while (pendingBotMessage == null && generation == pollGeneration) {
                                        try {
                                            sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Posting happens only if the wait was not cancelled, so a
                                    // stale wait never uploads a later reply.
                                    if (generation == pollGeneration) {
                                        sendEmptyMessage(MSG_RESEND_PENDING);
                                    }
                                }
                            }.start();
                        }
                    }
                    LogUtils.info("[上传小咖聊天记录]结束:" + uploadResult);
                    break;
                case MSG_LOAD_HISTORY:
                    try {
                        String getResult = (String) msg.obj;
                        Map<String, Object> returnMap = JallatecSign.decryptResponse(getResult);
                        MapLogUtil.printMap(returnMap);
                        if (SUCCESS_CODE.equals(returnMap.get(KEY_STATUS))) {
                            JSONArray dataArray = (JSONArray) returnMap.get(KEY_DATA);
                            LogUtils.info("[获取小咖聊天记录]解密结束:" + dataArray.toString());
                            List<AiHttpBean> json = new Gson().fromJson(dataArray.toString(), new TypeToken<List<AiHttpBean>>() {
                            }.getType());
                            // The server page replaces the whole list, including any bubbles added
                            // before the page arrived, and the list then scrolls to the last row.
                            messageList.clear();
                            messageList.addAll(json);
                            chatAdapter.notifyDataSetChanged();
                            chatListView.setSelection(chatAdapter.getCount() - 1);
                        }
                    } catch (Exception e) {
                        LogUtils.logError("[获取小咖聊天记录]解析错误:", e);
                    }
                    break;
                case MSG_CLEAR_HISTORY:
                    try {
                        String clearResult = (String) msg.obj;
                        Map<String, Object> returnMap = JallatecSign.decryptResponse(clearResult);
                        MapLogUtil.printMap(returnMap);
                        // The server's message is shown whatever the status; if the map has no
                        // message entry, the exception is caught and the list stays as it is.
                        Toast.makeText(AiChatActivity.this, returnMap.get("message").toString(), Toast.LENGTH_SHORT).show();
                        if (SUCCESS_CODE.equals(returnMap.get(KEY_STATUS))) {
                            LogUtils.info("[清除小咖聊天记录]成功");
                            messageList.clear();
                            chatAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        LogUtils.logError("[清除小咖聊天记录]解析错误:", e);
                    }
                    break;
                case MSG_RESEND_PENDING:
                    // Runs on the main thread after the polling thread saw a held reply; the reply
                    // is uploaded and the slot cleared for the next exchange.
                    sendMessageToServer(pendingBotMessage);
                    pendingBotMessage = null;
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both audio tokens are handed back in case recording or playback was still active when
        // the screen closed.
        AppAudioManager.getInstance().resumeAppAllAudio(recordTaskId);
        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
        // Bumping the generation ends any polling thread that is still waiting for a reply.
        pollGeneration++;
        AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.AICHAT_AUDIO);
        mediaPlayer.release();
        // Queued results that have not been handled yet are dropped, so no handler case runs for
        // this screen after its player is released.
        messageHandler.removeCallbacksAndMessages(null);
    }

}
