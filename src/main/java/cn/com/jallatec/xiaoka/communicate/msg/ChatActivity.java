/*
 * Runs one chat room screen. It loads the room's title and stored messages into a ChatAdapter
 * list, listens for new, updated and room events from the SDK's message manager, and sends text,
 * voice, image, video, location and timed photo messages. The room id and type come from the
 * launching intent, and both onCreate and onNewIntent go through loadRoomAndMessages, which also
 * registers the message listener. Camera and album results come back in onActivityResult by
 * request code, often through the static pendingImageFile; media sends go through setPendingMedia,
 * whose three fields each SendMediaTask copies when it is created. Three flags track which bottom
 * panel is up (voice, face, add); the click and touch listeners flip them through the toggle
 * methods before setting panel visibility. Recording and video capture pause app audio, and the
 * finish, cancel, result and destroy paths resume it with pendingFlag.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.apppickimage.ui.PhotoAlbumActivity;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.Bean.SendMessageBean;
import cn.com.jallatec.xiaoka.communicate.custom.AudioRecordButton;
import cn.com.jallatec.xiaoka.communicate.custom.RecordingView;
import cn.com.jallatec.xiaoka.communicate.file.FilePathUtil;
import cn.com.jallatec.xiaoka.communicate.utils.ShakeVoiceUtils;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.FaceRelativeLayout;
import cn.com.jallatec.xiaoka.communicate.utils.SelectFileHelper;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.communicate.utils.VoicePlayerHelper;
import cn.com.jallatec.xiaoka.communicate.view.MapActivity;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.BitmapUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.communicate.msg.audioutils.AudioRecorder;
import cn.com.jallatec.xiaoka.view.SelectNativeVideoActivity;

import com.google.gson.Gson;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.StatusCallback;
import com.m800.sdk.chat.muc.MultiUserChatRoom;
import com.m800.sdk.chat.muc.MultiUserChatRoomListener;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.FileChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.group.GroupMember;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant;
import com.m800.sdk.contact.IM800UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatActivity extends BaseActivity implements IM800ChatMessageManager.MessageListener, MultiUserChatRoomListener {
	private FaceRelativeLayout facePanel;
	private LinearLayout rootLayout;
	/**
	 * Height of the default display in pixels, read once in initViews; it is only used to derive
	 * keyboardThreshold.
	 */
	private int screenHeight = 0;
	/**
	 * A third of screenHeight. A root layout height change larger than this counts as the soft
	 * keyboard opening or closing; for example, a 1920-pixel screen gives 640.
	 */
	private int keyboardThreshold = 0;
	private Button sendButton;
	private ImageView addToggleButton;
	private ImageView voiceToggleButton;
	private ImageView faceToggleButton;
	private View voicePanel;
	private View bottomBar;
	private View addContentPanel;
	private EditText etSend;
	private ListView listview;
	private AudioRecordButton audioRecordBtn;
	private String roomId;
	private IM800ChatMessageManager mChatMessageManager;
	/**
	 * Public and static, so every instance shares one value. openCamera sets it before launching
	 * the camera, and the album and Uri results set it before sendSelectedImage or the timed photo
	 * path read it.
	 */
	public static File pendingImageFile;
	private File mSelectedFile;
	private long mSelectedFileDuration;
	private IM800ChatMessage.ContentType mContentType;
	/**
	 * True while the bottom bar is in voice mode, with the record button shown and the text field
	 * hidden. It starts true to match the visibilities set in initViews.
	 */
	private boolean voiceListStatus = true;
	/**
	 * True while the face panel is open. toggleFacePanel is the only method that flips it;
	 * listeners test it first so that a toggle reaches a known state.
	 */
	private boolean faceListStatus;
	/**
	 * True while the add panel (image, photo, timed message, location, call) is open.
	 * toggleAddPanel is the only method that flips it.
	 */
	private boolean addListStatus;
	private String initialMessage;
	/**
	 * Taken from the "type" extra, with 0 as the default. loadRoomAndMessages picks the title and
	 * bar layout from it, and MarkRoomReadTask maps 0 and 1 to SDK room types.
	 */
	private int roomType;
	private IM800UserProfile peerProfile;
	/**
	 * Static id of the room on screen. onCreate, loadRoomAndMessages, onResume and onNewIntent set
	 * it, and onDestroy sets it back to null.
	 */
	public static String currentRoomId;
	private VoicePlayerHelper audioPlayer;
	/**
	 * The uncompressed video given to handleRecordedMedia, kept so that VideoCompressCallback can
	 * send it if compression produces no file.
	 */
	private File originalVideoFile;
	private IM800MultiUserChatRoomManager mucRoomManager;
	private ViewGroup titleBar;
	private ImageView imageBtn;
	private ImageView photoBtn;
	private ImageView timemessageBtn;
	private ImageView location_img;
	private ImageView imap;
	private TextView top_name;//title，显示群名
	private TextView tvVoiceDurationTime;
	private TextView tvVoiceStatus;


	private ChatAdapter messageAdapter;
	private ImageButton finishView;
	private ImageButton infoView;
	/**
	 * Set by appendMessage when the message id is already listed; onMessageUpdated reads it right
	 * afterwards to decide whether to scroll.
	 */
	private boolean alreadyContained;
	private String defaultText = "";
	private long showTimeInterval = 60000;//显示时间的间隔，当超过这一时间顶部显示时间

	@Override
	public void onChatRoomCreated(String roomId) {

	}

	@Override
	public void onChatRoomRemoved(String roomId) {

	}

	@Override
	public void onLastUpdateTimeChanged(String roomId, Date newTime) {

	}

	@Override
	public void onGroupNameChanged(String roomId, String newSubject) {
		// The listener is registered with the room manager for every room, so only events for the
		// room on screen change the title.
		if (this.roomId.equals(roomId)) {
			top_name.setText(newSubject); // 更新聊天窗口的群名称

		}
	}

	@Override
	public void onGroupImageChanged(String roomId) {

	}

	@Override
	public void onGroupThemeChanged(String roomId, String newSubject) {

	}

	@Override
	public void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant participant) {

	}

	@Override
	public void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant participant) {

	}

	@Override
	public void onRoleChanged(String roomId, IM800MultiUserChatRoomParticipant participant) {

	}

	@Override
	public void onCurrentUserLeft(String roomId) {

	}

	//切换语音和文字输入
	public void toggleVoiceInput() {
		// Flips the mode flag and the button icon only. The caller sets the visibility of the
		// voice panel, record button and text field.
		if(voiceListStatus){
			voiceListStatus = false;
			// 切换到文本模式
			voiceToggleButton.setImageResource(R.drawable.chat_voice_bg);
			hideSpeechInput();
		}else{
			voiceListStatus = true;
			// 切换到语音模式
			voiceToggleButton.setImageResource(R.drawable.chat_input_bg);
			showSpeechInput();
		}
	}
	//切换到表情事件
	public void  toggleFacePanel(){
		// Flips faceListStatus and the face button icon. Like toggleVoiceInput, callers test the
		// flag before calling to reach a known state.
		if(faceListStatus){
			faceListStatus = false;
			faceToggleButton.setImageResource(R.drawable.chat_face_bg);
		}else{
			faceListStatus = true;
			faceToggleButton.setImageResource(R.drawable.chat_input_bg);
			showSpeechInput();
		}
	}
	//切换添加面板状态
	public void toggleAddPanel() {

		// Flips addListStatus. The add button gets the same icon in both states.
		if(addListStatus){
			addListStatus = false;
			addToggleButton.setImageResource(R.drawable.chat_add_bg);
		}else{
			addListStatus = true;
			addToggleButton.setImageResource(R.drawable.chat_add_bg);
		}
	}
	// 初始化标题栏
	public void initTitleBar() {
		setImmersive(false);
		titleBar = (ViewGroup) findViewById(R.id.chat_top_title);
		finishView = (ImageButton) titleBar.findViewById(R.id.chat_finish);
		// Both title buttons route to onClick(View), which switches on the view id.
		finishView.setOnClickListener(this);
		top_name = (TextView) titleBar.findViewById(R.id.chat_top_name);
		infoView = (ImageButton) titleBar.findViewById(R.id.top_add_info);
		infoView.setOnClickListener(this);//跳转到群组详情界面

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		LogUtils.info("[聊天]进入聊天页面");

		disableSlideRight();
		showSpeechInput();
		BaseApplication.getInstance().addWaitFinishActivity(this);
		// The same extras are read again in loadRoomAndMessages. onNewIntent relies on that,
		// because it only calls setIntent before reloading.
		roomId = getIntent().getStringExtra("RoomID");
		currentRoomId = roomId;
		roomType = getIntent().getIntExtra("type", 0);
		// initViews creates the views, adapter and listeners that loadRoomAndMessages fills, so
		// it must run first.
		initViews();
		loadRoomAndMessages();
		// Marks this room read with the SDK as the screen opens. onResume repeats the call, and
		// onPause and onDestroy clear it with null.
		M800SDK.getInstance().getChatMessageManager().markRoomRead(roomId);

		// Picks a phrase from a fixed group and speaks it each time the chat screen is created.
		String speakMsg=BroadcastPhrases.randomPhrase(4359);
		BroadcastPhrases.speak(speakMsg);

	}
	public void initViews() {
		initTitleBar();
		mucRoomManager = M800SDK.getInstance().getMultiUserChatRoomManager();
		mucRoomManager.addChatRoomListener(this);
		// The listeners added in this method use voicePanel, etSend, addContentPanel and
		// facePanel, which are assigned further down. They rely on no callback running before
		// initViews returns.
		rootLayout = (LinearLayout) findViewById(R.id.chat_relavice);
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// For example, a screen height of 1920 gives a threshold of 640 pixels of layout change.
		keyboardThreshold = screenHeight / 3;
		// 软键盘收起时恢复底部面板
		rootLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
									   int bottom, int oldLeft, int oldTop, int oldRight,
									   int oldBottom) {
				// Shrinking by more than the threshold (keyboard shown) does nothing. Only growth
				// by more than the threshold (keyboard hidden) restores a bottom panel. The zero
				// checks skip the first layout pass, when oldBottom is 0.
				if ((oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyboardThreshold))) {
				}else{

					if(oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardThreshold)){
						// If the add panel was open when the keyboard closed, face mode is
						// cleared, voice mode is forced on and the add panel is shown again.
						if(addListStatus){
							if(faceListStatus){
								toggleFacePanel();
							}
							if(!(voiceListStatus)){
								toggleVoiceInput();
							}
							voicePanel.setVisibility(View.GONE);
							facePanel.setVisibility(View.GONE);
							addContentPanel.setVisibility(View.VISIBLE);
							etSend.setVisibility(View.GONE);
							audioRecordBtn.setVisibility(View.VISIBLE);
							showSpeechInput();
						}else{
							// With neither the add nor the face panel open, the bar falls back to
							// voice mode. With the face panel open nothing changes, so the faces
							// stay visible.
							if(!(faceListStatus)){
								if(!(voiceListStatus)){
									toggleVoiceInput();
								}
								if(faceListStatus){
									toggleFacePanel();
								}
								voicePanel.setVisibility(View.VISIBLE);
								facePanel.setVisibility(View.GONE);
								addContentPanel.setVisibility(View.GONE);
								etSend.setVisibility(View.GONE);
								audioRecordBtn.setVisibility(View.VISIBLE);
								showSpeechInput();
							}
						}
					}
				}
			}
		});

		facePanel = (FaceRelativeLayout) this.findViewById(R.id.face_relativelayout);
		audioRecordBtn = ( AudioRecordButton) findViewById(R.id.chat_down_speak);
		// The recording overlay is only wired up when the layout has the record button. The
		// listeners set further down still use audioRecordBtn without this check.
		if (audioRecordBtn != null) {
			ViewGroup layout_record_show = (ViewGroup) findViewById(R.id.layout_record_show);
			RecordingView dialogManager = new RecordingView(this, layout_record_show);
			audioRecordBtn.setmDialogManager(dialogManager);
		}
		audioPlayer = VoicePlayerHelper.getInstance();
		mChatMessageManager =M800SDK. getInstance().getChatMessageManager();
		// imageClickListener and deleteListener are instance field initializers, so they already
		// exist when the adapter is built here.
		messageAdapter = new ChatAdapter(this, imageClickListener, deleteListener,defaultText);
		bottomBar = findViewById(R.id.rl_bottom);
		sendButton = (Button) findViewById(R.id.chat_send);
		sendButton.setOnClickListener(this);
		// 语音输入：长按开始录音
		audioRecordBtn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Recording starts only after both permissions are granted, in order: RECORD_AUDIO
				// first, then READ_EXTERNAL_STORAGE inside the first grant's callback.
				requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
					@Override
					public void onResult(String result) {
						LogUtils.info("获取到录音权限");
						requestPermission(new PermissionCheck(Manifest.permission.READ_EXTERNAL_STORAGE, new ResultCallback() {
							@Override
							public void onResult(String result) {
								LogUtils.info("获取到访问外部磁盘权限，开始录音");
								try {
									if (audioRecordBtn != null) {
										audioRecordBtn.recording = true;//开启录音功能
										AudioRecorder recorder = audioRecordBtn.getRecorder();
										LogUtils.debug("recorder=" + recorder);
										// Only when the button holds a recorder is app audio
										// paused and voice wakeup stopped. pendingFlag keeps the
										// pause token that onFinished and onCancelled pass back to
										// resumeAppAllAudio.
										if (recorder != null) {
											//暂停应用音频
											pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(ChatActivity.class.getCanonicalName());

											//暂停语音唤醒
											IflytekManager.getInstance().stopWakeup();
											LogUtils.debug("isIvm=" + IflytekManager.getInstance().isWakeupListening());
											AudioRecorder.startRecorderSynchronous();
											LogUtils.debug("isIvm=" + IflytekManager.getInstance().isWakeupListening());
											LogUtils.error("开始录音");
										}
									}
								}catch (Exception e){
									LogUtils.logError("ChatActivity录音异常",e);
								}
							}
						}));
					}
				}));

				// Returning false leaves the long click unconsumed, so the button's own handling
				// also runs.
				return false;
			}
		});
		audioRecordBtn.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {

			@Override
			public void onFinished(float seconds, String filePath) {
				LogUtils.info("录音结束，seconds= " + seconds+", filePath="+filePath);
				LogUtils.debug("onFinished isIvm="+IflytekManager.getInstance().isWakeupListening());
				//录音结束后，打开唤醒功能
				IflytekManager.getInstance().startWakeup(getClass().getSimpleName());
				AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);

				// A zero-length recording or an empty path sends nothing. The seconds are cut to a
				// whole long, so 3.7 s is sent as a duration of 3.
				if (seconds > 0f && StringUtil.isNotEmpty(filePath)) {
					mSelectedFileDuration = (long) seconds;
					mSelectedFile = new File(filePath);
					setPendingMedia(mSelectedFile, mSelectedFileDuration, IM800ChatMessage.ContentType.Audio);
					new SendMediaTask().execute();
				}
			}

			@Override
			public void onCancelled() {
				LogUtils.info("onCancled 取消录音");
				LogUtils.debug("onCancled isIvm="+IflytekManager.getInstance().isWakeupListening());
				IflytekManager.getInstance().startWakeup(getClass().getSimpleName());
				AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
			}
		});
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(messageAdapter);
//		语音和文字输入
		voiceToggleButton = (ImageView) findViewById(R.id.btn_voice_add);
		// Voice mode is the starting state, so the record button is shown and etSend is hidden
		// further down.
		audioRecordBtn.setVisibility(View.VISIBLE);
//		语音和文字输入切换
		voiceToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From voice mode this switches to text: the add panel closes and the keyboard
				// opens on etSend. From text mode it closes the face and add panels, hides the
				// keyboard and shows the voice panel.
				if(voiceListStatus){
					toggleVoiceInput();
					if(addListStatus){
						toggleAddPanel();
					}
					voicePanel.setVisibility(View.GONE);
					audioRecordBtn.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.GONE);
					etSend.setVisibility(View.VISIBLE);
					// The field has to be focusable and focused before showSoftInput, or the input
					// method has no target view.
					etSend.setFocusable(true);
					etSend.setFocusableInTouchMode(true);
					etSend.requestFocus();
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理
					inputManager.showSoftInput(etSend,0);
				}else{
					toggleVoiceInput();
					if(faceListStatus){
						toggleFacePanel();
					}
					if(addListStatus){
						toggleAddPanel();
					}
					hideKeyboard();
					voicePanel.setVisibility(View.VISIBLE);
					facePanel.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.GONE);
					etSend.setVisibility(View.GONE);
					audioRecordBtn.setVisibility(View.VISIBLE);
				}
			}

		});
//		表情输入
		faceToggleButton = (ImageView) findViewById(R.id.chat_face);
		faceToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap on the face button returns to text input with the keyboard. The
				// first tap leaves voice and add modes and opens the face panel over a visible
				// text field.
				if(faceListStatus){
					toggleFacePanel();
					if(addListStatus){
						toggleAddPanel();
					}
					etSend.setVisibility(View.VISIBLE);
					audioRecordBtn.setVisibility(View.GONE);
					voicePanel.setVisibility(View.GONE);
					facePanel.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.GONE);
					etSend.setFocusable(true);
					etSend.setFocusableInTouchMode(true);
					etSend.requestFocus();
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理
					inputManager.showSoftInput(etSend,0);
				}else{
					toggleFacePanel();
					if(voiceListStatus){
						toggleVoiceInput();
					}
					if(addListStatus){
						toggleAddPanel();
					}
					hideKeyboard();
					voicePanel.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.GONE);
					facePanel.setVisibility(View.VISIBLE);
					etSend.setVisibility(View.VISIBLE);
					audioRecordBtn.setVisibility(View.GONE);
					// Called after toggleFacePanel, which itself calls showSpeechInput, so
					// hideSpeechInput is the later of the two calls when the face panel opens.
					hideSpeechInput();
				}
			}
		});
//		add_content
		addToggleButton = (ImageView) findViewById(R.id.btn_send_add);
		addToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either way the panel flag flips, voice mode is forced on and face mode off.
				// Closing the add panel goes back to the voice panel; opening it hides the voice
				// and face panels.
				if(addListStatus){
					hideKeyboard();
					toggleAddPanel();
					if(!(voiceListStatus)){
						toggleVoiceInput();
					}
					if(faceListStatus){
						toggleFacePanel();
					}
					audioRecordBtn.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.GONE);
					facePanel.setVisibility(View.GONE);
					voicePanel.setVisibility(View.VISIBLE);
					audioRecordBtn.setVisibility(View.VISIBLE);
					etSend.setVisibility(View.GONE);
				}else{
					hideKeyboard();
					toggleAddPanel();
					if(!(voiceListStatus)){
						toggleVoiceInput();
					}
					if(faceListStatus){
						toggleFacePanel();
					}
					voicePanel.setVisibility(View.GONE);
					facePanel.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.VISIBLE);
					audioRecordBtn.setVisibility(View.VISIBLE);
					etSend.setVisibility(View.GONE);
				}
			}
		});

		// The panels used by the listeners above are only assigned from here on. Those listeners
		// run on later user events, after initViews has returned.
		voicePanel = findViewById(R.id.chat_voice);
		voicePanel.setOnClickListener(this);
		voicePanel.setVisibility(View.VISIBLE);

		addContentPanel = findViewById(R.id.chat_add_content);
		addContentPanel.setOnClickListener(this);
		imageBtn = (ImageView) findViewById(R.id.chat_add_image);
		imageBtn.setOnClickListener(this);
		photoBtn = (ImageView) findViewById(R.id.chat_add_photo);
		photoBtn.setOnClickListener(this);
		timemessageBtn = (ImageView) findViewById(R.id.chat_add_timemessage);
		timemessageBtn.setOnClickListener(this);
		location_img = (ImageView) findViewById(R.id.chat_add_location);
		location_img.setOnClickListener(this);
		imap = (ImageView) findViewById(R.id.chat_add_phone);
		imap.setOnClickListener(this);
		tvVoiceDurationTime = (TextView) findViewById(R.id.chat_voice_time);
		tvVoiceStatus = (TextView) findViewById(R.id.chat_voice_title);
		etSend = (EditText) findViewById(R.id.et_sendmessage);
		// Hidden at start to match voiceListStatus being true.
		etSend.setVisibility(View.GONE);
//		输入内容变化时切换发送按钮
		etSend.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Any text swaps the add button for the send button. Clearing the field, including
				// setText(null) after a send, swaps them back.
				if (s.length() != 0) {
					addToggleButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
					addContentPanel.setVisibility(View.GONE);
					voicePanel.setVisibility(View.GONE);
				} else {
					addToggleButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					addContentPanel.setVisibility(View.GONE);
					voicePanel.setVisibility(View.GONE);//send状态切换到add状态
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				// Every edit also hides the add and voice panels, whatever the text length.
				addContentPanel.setVisibility(View.GONE);
				voicePanel.setVisibility(View.GONE);
			}
			@Override
			public void afterTextChanged(Editable s) {
				addContentPanel.setVisibility(View.GONE);
				voicePanel.setVisibility(View.GONE);
			}
		});

		etSend.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field closes the face and add panels and switches to keyboard
				// input. Note that voiceListStatus is not flipped here.
				if(faceListStatus){
					toggleFacePanel();
				}
				if(addListStatus){
					toggleAddPanel();
				}
				etSend.setVisibility(View.VISIBLE);
				voicePanel.setVisibility(View.GONE);
				addContentPanel.setVisibility(View.GONE);
				facePanel.setVisibility(View.GONE);
				audioRecordBtn.setVisibility(View.GONE);
				etSend.setFocusable(true);
				etSend.setFocusableInTouchMode(true);
				etSend.requestFocus();
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理
				inputManager.showSoftInput(etSend,0);
				// Returning false lets the EditText still handle the touch itself, for example
				// placing the cursor.
				return false;
			}
		});
		listview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the message list returns the bar to voice mode and closes the keyboard
				// and the other panels; returning false keeps scrolling working.
				hideKeyboard();
				if(!(voiceListStatus)){
					toggleVoiceInput();
				}
				if(faceListStatus){
					toggleFacePanel();
				}
				if(addListStatus){
					toggleAddPanel();
				}
				etSend.setVisibility(View.GONE);
				audioRecordBtn.setVisibility(View.VISIBLE);
				addContentPanel.setVisibility(View.GONE);
				facePanel.setVisibility(View.GONE);
				voicePanel.setVisibility(View.VISIBLE);
				return false;
			}
		});
		// The face panel is given etSend as the target for the faces it inserts.
		facePanel.setEditText(etSend);
		facePanel.setOnClickListener(this);
	}


	public void hideKeyboard() {
		toggleKeyboard(etSend, true);
	}
	/**
	 * 初始化页面进入房间
	 */
	public void loadRoomAndMessages() {
		// Reads from getIntent(), which onNewIntent has already replaced through setIntent, so a
		// reused activity picks up the new room.
		roomId = getIntent().getStringExtra("RoomID");
		currentRoomId = roomId;
		roomType = getIntent().getIntExtra("type", 0);
		initialMessage = getIntent().getStringExtra("messageContent");
		// A "messageContent" extra is sent once as a text message as soon as the room loads.
		if (initialMessage != null && !initialMessage.isEmpty()) {
			new SendTextTask().execute(initialMessage);
		}
		// Registered for this room only. onNewIntent and onDestroy remove it before another room
		// is loaded or the screen goes away.
		M800SDK.getInstance().getChatMessageManager().addRoomMessageListener(roomId, this);
		// 根据类型获取房间名字，0为单聊，1为群聊，2为系统通知
		if (roomType == 0) {
			// Every participant other than the current user has a profile loaded asynchronously.
			// When several load, the last callback to arrive sets peerProfile and the title.
			List<GroupMember> list = M800SDK.getInstance().getSingleUserChatRoomManager().getParticipants(roomId);
			final String userId = M800SDK.getInstance().getUserJID();
			for (int j = 0; j < list.size(); j++) {
				final String uid = list.get(j).getJid();
				if (!userId.equals(uid)) {
					FindInfoUtils.loadProfile(uid, new cn.com.jallatec.xiaoka.base.ResultCallback<IM800UserProfile>() {
						@Override
						public void onResult(IM800UserProfile result) {
							if (result != null) {
								peerProfile = result;
								top_name.setText(peerProfile.getName());
							}
						}
					});
					LogUtils.debug("getIM800UserProgile" + uid);
				}
			}
			// Single chats have no group details screen, so the info button is hidden.
			infoView.setVisibility(View.GONE);
		} else if (roomType == 1) {
			// If the room is gone (left) or isPublic() returns true for it, it gets a fixed title and
			// no input bar. Otherwise the title comes from getSubject() and the call button is hidden.
			MultiUserChatRoom room = M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(roomId);
			if(room != null && !room.isPublic()){
				if (room != null){
					String roomName  = room.getSubject();
					LogUtils.debug("roomName="+roomName);
					top_name.setText(roomName);
				}
				infoView.setVisibility(View.VISIBLE);
				imap.setVisibility(View.GONE);
			}else{
				top_name.setText("你已退出该群组");
				bottomBar.setVisibility(View.GONE);
			}
		} else if (roomType == 2) {
			top_name.setText(R.string.system_team_name);
			bottomBar.setVisibility(View.GONE);
		}
//		按照时间插入到adapter
		List<IM800ChatMessage> messages = M800SDK.getInstance().getChatMessageManager().getMessages(roomId, 500, false);
		// Each message is compared with the one before it, starting from 0, so the first message
		// always shows its time. Messages at 10:00:00, 10:00:30 and 10:02:00 give show, hide,
		// show. appendMessage does not call setShowTime for messages added later.
		long initTime = 0;
		for (int i = 0; i < messages.size(); i++) {
			ChatMsgEntity entity = new ChatMsgEntity();
			IM800ChatMessage chatMessage = messages.get(i);
			entity.setIM800ChatMessage(chatMessage);
			long time = entity.getIM800ChatMessage().getDate().getTime();
			if (time - initTime > showTimeInterval) {
				entity.setShowTime(true);
			} else {
				entity.setShowTime(false);
			}
			messageAdapter.add(entity);
			initTime = time;
		}
		messageAdapter.notifyDataSetChanged();
		// Scrolls to the newest message once the list is filled.
		listview.setSelection(messageAdapter.getCount() - 1);
		// Runs the room-read task in the background once history is on screen.
		new MarkRoomReadTask().execute();
	}






	@Override
	protected void onResume() {
		super.onResume();
		// Paired with markRoomRead(null) in onPause and onDestroy, so the call with roomId is repeated every
		// time the activity returns to the front.
		M800SDK.getInstance().getChatMessageManager().markRoomRead(roomId);
		// 注册语音指令回调
		HashMap<Integer, TextHandler> orders = new HashMap<Integer, TextHandler>();
		// Registers two handlers under the order codes the order handler dispatches on: one closes
		// the screen, the other sends a dictated message.
		orders.put(2101, new ExitOnVoiceCommand());
		orders.put(10009, new VoiceCommandListener());
		IflytekOrderHandler.getInstance().addReplyCallbacks(orders);
		currentRoomId = roomId;
	}

	@Override
	protected  void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updates the room fields, drops the old room's listener and messages, shows the input bar
		// and call button again, and has loadRoomAndMessages build this room's title and list.
		roomId = intent.getStringExtra("RoomID");
		currentRoomId = roomId;
		roomType = intent.getIntExtra("type", 0);
		initialMessage = intent.getStringExtra("messageContent");
		// Has to come before loadRoomAndMessages, which reads the room id, type and message from
		// getIntent().
		setIntent(intent);
		// Drops this activity as a listener, so the old room's events stop before
		// loadRoomAndMessages registers it for the new room.
		M800SDK.getInstance().getChatMessageManager().removeMessageListener(this);
		// Removes the head entry until the adapter is empty, so the new room starts with an empty
		// list.
		while (messageAdapter.getCount() > 0) {
			messageAdapter.remove(messageAdapter.getMessage(0));
		}
		// The previous room may have hidden the input bar (left group or system room) or the call
		// button (group room), so both are shown again before the new room decides.
		bottomBar.setVisibility(View.VISIBLE);
		imap.setVisibility(View.VISIBLE);
		loadRoomAndMessages();
	}
	@Override
	public void onClick(View v) {

		super.onClick(v);
		switch (v.getId()) {
			case R.id.chat_send:
				// The text goes to a background task. Clearing the field right away fires the text
				// watcher, which brings the add button back.
				new SendTextTask().execute(etSend.getText().toString());//文本消息发送click
				etSend.setText(null);
				break;
			case R.id.chat_finish:// title页面点击finish返回上一页
				this.finish();
				break;
			case R.id.top_add_info:// 群组窗口跳转
				LogUtils.info("chat:top_add_info1");
				Intent newIntent = new Intent(ChatActivity.this, PartocularsActivity.class);
				newIntent.putExtra("RoomId", roomId);
				startActivity(newIntent);
				LogUtils.info("chat:top_add_info2");
				break;

			case R.id.chat_add_image://选择图片或视频
				new ImageSelectDialog().showDialog(this);
				break;
			case R.id.chat_add_location://发送位置
				// The map opens only after location permission is granted, and its result comes
				// back as request 1001.
				requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
					@Override
					public void onResult(String result) {
						Intent mapIntent = new Intent(ChatActivity.this, MapActivity.class);
						startActivityForResult(mapIntent, 1001);
					}
				}));
				break;
			case R.id.chat_add_photo://拍照或录像
				new PhotoSelectDialog().showDialog(this);
				break;
			case R.id.chat_add_timemessage:// 选择限时消息
				new TimeMessageDialog().showDialog(this);
				break;
			case R.id.chat_add_phone:
				// peerProfile is only set for single chats, so in other rooms this button does
				// nothing.
				if (peerProfile != null) {
					CallManager.makeOnnetCall(this, peerProfile.getJID());
				}
				break;
			default:
				break;

		}
	}
	//  消息监听
	@Override
	public void onMessageReceived(IM800ChatMessage message) {
		LogUtils.info("onNewIncomingChatMessage im800ChatMessage="+message);
		// The mute check uses the room id carried by the message itself, not the roomId field.
		String roomId = message.getRoomId();
		boolean isMuted = M800SDK.getInstance().getMultiUserChatRoomManager()
				.isMuteModeEnabled(roomId);
		// Vibration defaults to off and the sound hint to on. Neither fires when isMuteModeEnabled(roomId) returns
		// true.
		boolean vibrate = SpHelper.getBoolean2(this, "set_config", "vibration_new_message", false);
		if (vibrate && isMuted == false){
			ShakeVoiceUtils.shake(this);

		}

		boolean hint = SpHelper.getBoolean2(this, "set_config", "sound_new_message", true);
		if (hint && isMuted == false){
			ShakeVoiceUtils.voice(this);

		}

		// The message is added first, then a room-read task runs for each received message.
		appendMessage(message);
		new MarkRoomReadTask().execute();
	}

	@Override
	public void onMessageUpdated(IM800ChatMessage message) {
		LogUtils.info("onNewOutgoingChatMessage im800ChatMessage="+message);
		appendMessage(message);
		// Only a message that was newly added scrolls the list. An update to a message already
		// listed leaves the scroll position as it is.
		if (!alreadyContained) {
			listview.setSelection(messageAdapter.getCount() - 1);
		}
	}

	@Override
	public void onRoomEvent(String roomID, Bundle ext) {
		updateMessage(roomID,ext);//消息状态更新
	}
	public void appendMessage(IM800ChatMessage message) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setIM800ChatMessage(message);
		// Reset on each call so that the flag only describes this message.
		alreadyContained = false;
		// Compares the key from getMessageId() of the new message with each listed message. A match means it
		// is already shown and nothing is added. alreadyContained stays set afterwards for
		// onMessageUpdated(IM800ChatMessage) to read.
		for (int i =0;i <messageAdapter .getCount();i++){
			ChatMsgEntity entity1  = messageAdapter .getMessage(i);
//			如果消息列表中存在更新的消息
			if(entity1 != null && TextUtils.equals(message.getMessageId(),entity1.getIM800ChatMessage().getMessageId())){
				alreadyContained = true;
				break;
			}
		}
//		唯一不重复
		if(!alreadyContained) {
			messageAdapter.add(entity);
			LogUtils.debug("after mChatMsgViewAdapter.getCount="+messageAdapter.getCount());
			messageAdapter.notifyDataSetChanged();
		}
	}

	private void updateMessage(String messageID, Bundle ext) {
		boolean mUpdated = false;
		LogUtils.info("[ChatActivity.onMessageUpdate] messageID=" + messageID);
		// Stops at the first entry whose message id matches, applies the event's extras to it and
		// redraws. No match leaves the list as it is.
		for (int i = 0; i < messageAdapter.getCount(); ++i) {
			ChatMsgEntity entity = messageAdapter.getMessage(i);
			if (entity != null && TextUtils.equals(messageID, entity.getIM800ChatMessage().getMessageId())) {
				entity.getIM800ChatMessage().applyExtras(ext);
				mUpdated = true;
				break;
			}
		}
		LogUtils.debug("found=" + mUpdated);
		if (mUpdated) {
			messageAdapter.notifyDataSetChanged();
			listview.setSelection(messageAdapter.getCount() - 1);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The message listener and the room listener are both removed, and the read marker is
		// cleared, so the SDK no longer calls back into a destroyed activity.
		M800SDK.getInstance().getChatMessageManager().removeMessageListener(this);
		M800SDK.getInstance().getChatMessageManager().markRoomRead(null);

		mucRoomManager.removeChatRoomListener(this);

		// The shared player is released only while it is still playing.
		if (audioPlayer.isPlaying()) {
			audioPlayer.release();
		}

		// The static room id is cleared, so no room counts as open after this screen goes away.
		currentRoomId = null;
		// Resumes app audio in case a recording or video capture paused it and never reached its
		// resume path.
		AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
	}


	@Override
	protected void onPause() {
		super.onPause();
		M800SDK.getInstance().getChatMessageManager().markRoomRead(null);
		// Dropping focus from the text field on pause.
		etSend.clearFocus();
		// Playback stops when the screen leaves the front, and the player resets its view.
		if (audioPlayer.isPlaying()) {
			audioPlayer.stopAndResetView();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 1001 map, 1002 camera photo, 1003 video capture, 1004 video picker, 1005
		// content Uri, 1006 timed camera photo, 1007 album image, 1008 album timed photo.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1001:
					sendLocation(data);
					LogUtils.info("[发送位置]选择位置完成");
					break;
				case 1002:
					sendSelectedImage();
					LogUtils.info("[发送照片]拍摄照片完成");
					break;
				case 1003:
					// Video capture paused app audio before launching, so audio resumes here, and
					// also on any non-OK result for 1003 further down.
					AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
					LogUtils.info("[发送视频]拍摄视频完成");
					SelectFileHelper.handleSelectVideoFile(this, data, new RecordedVideoCallback());
					break;

				case 1004:
					LogUtils.info("[发送视频]选择视频完成");

					// The picker returns a file path extra. The size check below runs before any
					// metadata is read.
					String filePath = data.getStringExtra("filePath");
					File videoFile = new File(filePath);


					LogUtils.info("[发送视频]选择完视频文件大小:" + videoFile.length() / 1000 + "kb");

					// 52428800 bytes is 50 × 1024 × 1024. A 60,000,000-byte file gets the toast
					// and is not sent.
					if (videoFile.length() > 52428800L) {
						LogUtils.info("[发送视频]文件大于50M,不发送");
						Toast.makeText(this, "视频过大,无法发送", Toast.LENGTH_SHORT).show();
						break;
					}
					MediaMetadataRetriever retr = new MediaMetadataRetriever();
					retr.setDataSource(filePath);
					// The duration metadata is in milliseconds and is cut to whole seconds:
					// "12500" becomes 12. If the metadata is missing, a duration of 0 sends the
					// file through handleRecordedMedia's image branch.
					String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (time != null) {
						long duration = Long.parseLong(time) / 1000;
						handleRecordedMedia(videoFile, duration);
					} else {
						handleRecordedMedia(videoFile, 0);
					}

					break;
				case 1005:
					// The Uri is turned into a file path and put in the shared pendingImageFile
					// before the normal image send.
					Uri fileUri = data.getData();
					final String filePathFromUri = FilePathUtil.getFilePathFromUri(
							getApplicationContext(),
							fileUri);
					pendingImageFile = new File(filePathFromUri);
					sendSelectedImage();
					LogUtils.info("[发送照片]选择照片完成");
					break;
				case 1006:
					LogUtils.info("[限时消息]拍摄照片完成");
					sendTimedPhoto();
					break;
				case 1007:
					LogUtils.info("[选择图片]图片选择完成");
					// Only the first path the album returns is sent.
					final ArrayList<String> list = data.getStringArrayListExtra("PATHS");
					if (list != null && list.size() > 0) {
						final String tempFilePath = list.get(0);
						pendingImageFile = new File(tempFilePath);
						sendSelectedImage();
					}
					break;
				case 1008://限时
					LogUtils.info("[限时消息]选择照片完成");
					final ArrayList<String> paths = data.getStringArrayListExtra("PATHS");
					if (paths != null && paths.size() > 0) {
						final String tempFilePath = paths.get(0);
						pendingImageFile = new File(tempFilePath);
						// The timed photo from the album goes through the helper to a Bitmap and
						// is then sent by SendBitmapTask, not SendMediaTask.
						SelectFileHelper.handleSelectEphemeralFile(this, Uri.fromFile(pendingImageFile), new CompressedBitmapCallback());
					}
					break;
				default:
					break;
			}
		}else {
			if (requestCode == 1003) {
				AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
			}
		}

	}

	/**
	 * reqId is passed through unchanged, so the same album screen serves normal images (1007) and
	 * timed photos (1008).
	 */
	protected void openPhotoAlbum(final int reqId) {

		requestPermission(new PermissionCheck(Manifest.permission.READ_EXTERNAL_STORAGE, new ResultCallback() {
			@Override
			public void onResult(String result) {
				Intent intent = new Intent(ChatActivity.this, PhotoAlbumActivity.class);
				intent.putExtra(PhotoAlbumActivity.EXTRA_MODE, 1);

				startActivityForResult(intent, reqId);
			}
		}));

	}

	protected void openCamera(final int reqId) {
		requestPermission(new PermissionCheck(Manifest.permission.CAMERA, new ResultCallback() {
			@Override
			public void onResult(String result) {
				// The capture intent writes to the file in EXTRA_OUTPUT. pendingImageFile is set
				// before launching because the 1002 and 1006 results carry no path and read it
				// instead.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				final String filePath = FilePathUtil.createCameraFilePath();
				pendingImageFile = new File(filePath);

				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingImageFile));
				startActivityForResult(intent, reqId);
			}
		}));
	}



	private void sendSelectedImage() {
		// The camera may return OK without having written the file, so existence is checked before
		// sending.
		if (pendingImageFile != null && pendingImageFile.exists()) {
			LogUtils.info("[发送图片]开始发送,文件路径:" + pendingImageFile.getAbsolutePath() + ",文件大小:" + pendingImageFile.length() / 1000 + "kb");
			// Images are sent with a duration of 0.
			setPendingMedia(pendingImageFile, 0L, IM800ChatMessage.ContentType.Image);
			new SendMediaTask().execute();
		}else{
			LogUtils.info("[发送图片]发送失败,文件不存在");
		}
	}
	private void openVideoSelector() {

		requestPermission(new PermissionCheck(Manifest.permission.READ_EXTERNAL_STORAGE, new ResultCallback() {
			@Override
			public void onResult(String result) {
				LogUtils.info("[选择视频]开始选择视频");
				Intent intent = new Intent(ChatActivity.this, SelectNativeVideoActivity.class);
				startActivityForResult(intent, 1004);
			}
		}));

	}

	/**
	 * 限时图片发送
	 */
	private void sendTimedPhoto() {
		if (pendingImageFile != null && pendingImageFile.exists()) {
			LogUtils.info("[限时消息]开始发送,文件路径:" + pendingImageFile.getAbsolutePath() + ",文件大小:" + pendingImageFile.length() / 1000 + "kb");

			// Unlike a normal photo, the timed photo is first turned into a Bitmap by the helper,
			// and CompressedBitmapCallback then sends it.
			SelectFileHelper.handleSelectEphemeralFile(this, Uri.fromFile(pendingImageFile), new CompressedBitmapCallback());

		}else{
			LogUtils.info("[限时消息]发送失败,文件不存在");
		}

	}


	private void sendLocation(Intent data) {
		// A missing extra gives 0.0 for that coordinate.
		final double latitude = data.getDoubleExtra("Lat", 0d);
		final double longitude = data.getDoubleExtra("Lng", 0d);
		M800MessageLocation location = new M800MessageLocation();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		mChatMessageManager.sendLocationMessage(roomId, location);//发送位置消息
	}

	/**
	 * SendMediaTask takes type, file and duration from these fields rather than from its
	 * arguments, so every send sets them immediately before creating the task. The task copies
	 * them when it is created, so a later call does not change a send already started.
	 */
	private void setPendingMedia(File file, long duration, IM800ChatMessage.ContentType contentType) {//文件属性设置
		mContentType = contentType;
		mSelectedFile = file;
		mSelectedFileDuration = duration;
	}
	private void handleRecordedMedia(File recordedFile, long duration) {//必要时压缩后发送
		if (recordedFile != null) {
			// Stored before the size check, so the compression callback can fall back to this
			// file.
			originalVideoFile = recordedFile;
			LogUtils.info("[发送视频]视频文件已生成,文件路径:" + recordedFile.getAbsolutePath() + ",文件大小:" + recordedFile.length() / 1000 + "kb,duration:" + duration);
			if (recordedFile != null && recordedFile.exists()) {
				if (duration > 0) {
					// Above 5 × 1024 × 1024 = 5242880 bytes, and only on API 18 or later, the
					// video is compressed first and the loading view is shown until the callback.
					// For example, 8,000,000 bytes at 20 s on API 21 is compressed; 3,000,000
					// bytes is sent directly.
					if (recordedFile.length() > 5242880L && Build.VERSION.SDK_INT >= 18) {
						LogUtils.info("[发送视频]视频>5242kb,开始压缩");
						SelectFileHelper.compressVideo(this, recordedFile, duration, new VideoCompressCallback());//压缩完成后再发送
						showLoading();

					} else {
						LogUtils.info("[发送视频]视频<5242kb,开始发送");
						setPendingMedia(recordedFile, duration, IM800ChatMessage.ContentType.Video);
						new SendMediaTask().execute();
					}
				} else {
					// A duration of 0 or less makes the file go out as an image.
					LogUtils.info("[发送图片]开始发送");
					setPendingMedia(recordedFile, duration, IM800ChatMessage.ContentType.Image);
					new SendMediaTask().execute();
				}
			}
		}
	}


	ChatAdapter.OnBubbleActionListener imageClickListener = new ChatAdapter.OnBubbleActionListener() {
		@Override
		public void onBubbleAction(int position) {
			openImageGallery(position);
		}
	};

	private void openImageGallery(int clickPosition) {

		// The position comes from the adapter click. Only image messages open the gallery.
		final ChatMsgEntity entity = messageAdapter.getMessage(clickPosition);
		final IM800ChatMessage chatMessage = entity.getIM800ChatMessage();

		if (chatMessage.getContentType() == IM800ChatMessage.ContentType.Image) {

			final FileChatMessage imageChatMessage = (FileChatMessage) chatMessage;
			String filepath = imageChatMessage.getFileUrl();
			if (filepath != null) {
				// Gathers the URL of every image message with a non-empty URL, and startPos
				// becomes the clicked image's index among them. For example, images at positions
				// 1, 2, 3 (empty URL) and 4, with 4 clicked, give three URLs and startPos 2.
				int itemCount = messageAdapter.getCount();
				ArrayList<String> urls = new ArrayList<String>();    //预览图片

				int startPos = 0;
				for (int i = 0; i < itemCount; i++) {
					ChatMsgEntity msg = messageAdapter.getMessage(i);
					final IM800ChatMessage message = msg.getIM800ChatMessage();
					if (message.getContentType() != IM800ChatMessage.ContentType.Image)
						continue;

					final String url = ((FileChatMessage) message).getFileUrl();
					if (!TextUtils.isEmpty(url)) {
						urls.add(url);
						if (i == clickPosition) {
							startPos = urls.size() - 1;
						}
					}

				}
				if (this != null) {//跳转到预览图片界面
					// The gallery gets the whole list and starts at startPos, so the user can
					// swipe through every image in the room.
					final Intent intent = new Intent(this, MediaGalleryActivity.class);
					intent.putStringArrayListExtra("urls",urls);

					intent.putExtra("startPos", startPos);
					startActivity(intent);
				}
			}
		}
	}
	ChatAdapter.OnBubbleClickListener deleteListener = new ChatAdapter.OnBubbleClickListener() {
		@Override
		public void onBubbleClick(int clickPostion) {
			// Removes the entry from the adapter's list only; no SDK delete is called here.
			messageAdapter.remove(messageAdapter.getMessage(clickPostion));
		}
	};

	/**
	 * 视频压缩回调
	 */
	private class VideoCompressCallback implements SelectFileHelper.HandleSelectMediaFileCallback {
		@Override
		public void onBegin() {
			LogUtils.debug("onBegin");

		}

		@Override
		public void onProgressUpdate(String message) {
			LogUtils.debug("onProgressUpdate: " + message);
		}

		@Override
		public void onEnd(boolean flag, final File compressedFile, final long duration) {

			// The result hides the loading view and starts a task, so it runs on the UI thread.
			ChatActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					if (compressedFile != null && compressedFile.exists()) {
						LogUtils.info("[发送视频]视频压缩完成,开始发送,视频大小:" + compressedFile.length() / 1000 + "kb");
						setPendingMedia(compressedFile, duration, IM800ChatMessage.ContentType.Video);
						new SendMediaTask().execute();
					} else {
						LogUtils.info("[发送视频]视频压缩失败,压缩之后的文件不存在");
						// If compression leaves no file, the original video is sent with the
						// duration the callback reported. If the original is gone too, nothing is
						// sent.
						if (originalVideoFile != null && originalVideoFile.exists()) {
							LogUtils.info("[发送视频]视频压缩失败,未压缩过的文件大小:" + originalVideoFile.length() / 1000 + "kb,未压缩过的文件开始发送");
							//未压缩过的文件开始发送
							setPendingMedia(originalVideoFile, duration, IM800ChatMessage.ContentType.Video);
							new SendMediaTask().execute();
						}

					}
				}
			});
		}
	}

	/**
	 * 本地视频文件回调
	 */
	private class RecordedVideoCallback implements SelectFileHelper.HandleSelectMediaFileCallback {
		@Override
		public void onBegin() {
		}

		@Override
		public void onProgressUpdate(String message) {

		}

		@Override
		public void onEnd(boolean flag, File resultFile, long duration) {
			// An empty or missing captured video is dropped. Otherwise it goes through the same
			// size check and compression path as a picked video.
			if (resultFile != null && resultFile.length() > 0) {
				handleRecordedMedia(resultFile, duration);
			}
		}
	}


	/**
	 * 压缩照片回调
	 */
	private class CompressedBitmapCallback implements SelectFileHelper.HandleSelectEphemeralCallback {
		@Override
		public void onFinished(Bitmap bitmap) {
			// A null or recycled Bitmap is not sent.
			if (bitmap != null && !bitmap.isRecycled()) {
				new SendBitmapTask().execute(bitmap);
			}
		}
	}

	/**
	 * 限时消息布局
	 */
	public class TimeMessageDialog {
		public void showDialog(Context mContext) {
			// The dialog is shown before its content view is set on the window, and tapping
			// outside dismisses it.
			final Dialog dialog = new Dialog(mContext, R.style.dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.chat_image_time_select);
			TextView chatImageSelect = (TextView) window.findViewById(R.id.chat_image_select);
			TextView chatVideoSelect = (TextView) window.findViewById(R.id.chat_video_select);
			chatImageSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Camera result 1006 is routed to sendTimedPhoto, album result 1008 to the
					// ephemeral helper; both end in SendBitmapTask.
					openCamera(1006);
					dialog.dismiss();
				}
			});

			chatVideoSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openPhotoAlbum(1008);
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * 选择照片布局
	 */
	public class PhotoSelectDialog {
		public void showDialog(Context mContext) {
			final Dialog dialog = new Dialog(mContext, R.style.dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.chat_photo_select);
			TextView chatImageSelect = (TextView) window.findViewById(R.id.chat_image_select);
			TextView chatVideoSelect = (TextView) window.findViewById(R.id.chat_video_select);
			chatImageSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A photo taken here comes back as 1002 and is sent as a normal image.
					openCamera(1002);
					dialog.dismiss();
				}
			});

			chatVideoSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// dismiss runs right after the permission request, without waiting for the
					// grant.
					requestPermission(new PermissionCheck(Manifest.permission.CAMERA, new ResultCallback() {
						@Override
						public void onResult(String result) {
							// App audio is paused before the camera records. Both the OK and
							// non-OK results for 1003 resume it with this pendingFlag.
							pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(ChatActivity.class.getCanonicalName());
							Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

							// Caps the capture at 52428800 bytes, the same 50 × 1024 × 1024 limit
							// the picker path checks.
							intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 52428800);
							intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 45000);
							startActivityForResult(intent, 1003);
						}
					}));

					dialog.dismiss();

				}
			});
		}
	}


	/**
	 * 选择图片视频布局
	 */
	public class ImageSelectDialog {
		public void showDialog(Context mContext) {
			final Dialog dialog = new Dialog(mContext, R.style.dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.chat_image_select);
			TextView chatImageSelect = (TextView) window.findViewById(R.id.chat_image_select);
			TextView chatVideoSelect = (TextView) window.findViewById(R.id.chat_video_select);

			chatImageSelect.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Album result 1007 sends the first picked image; the video option opens the
					// picker, whose result comes back as 1004.
					openPhotoAlbum(1007);
					dialog.dismiss();
				}
			});
			chatVideoSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openVideoSelector();
					dialog.dismiss();
				}
			});
		}
	}

	private class SendTextTask extends cn.com.jallatec.xiaoka.base.BaseAsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			final String messageText = params[0];

			// Texts of 6000 characters or more are rejected with a toast; 5999 characters are
			// sent.
			if (messageText.length() >= 6000) {
				// Toast 必须在主线程显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, "文本过长，请分段发送", Toast.LENGTH_LONG).show();
					}
				});
				return false;
			} else {
				try {
					// Only NO_ERROR counts as success, and any exception from the send is reported
					// as failure.
					final M800ChatRoomError m800ChatRoomError = mChatMessageManager.sendTextMessage(roomId, messageText, null);
					return m800ChatRoomError == M800ChatRoomError.NO_ERROR ;
				} catch (Exception e) {
					return false;
				}
			}
		}

		@Override
		protected void deliverResult(Boolean isSuccess) {

		}
	}

	private class SendBitmapTask extends cn.com.jallatec.xiaoka.base.BaseAsyncTask<Bitmap, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Bitmap... params) {

			final Bitmap bitmap = params[0];
			// Sends the decoded Bitmap itself rather than a file; this is the last step of the
			// timed photo paths.
			M800ChatRoomError error = mChatMessageManager.sendImageMessage(roomId, bitmap, 10, null);
			return error == M800ChatRoomError.NO_ERROR;
		}

		@Override
		protected void deliverResult(Boolean isSuccess) {
			if (!isSuccess) {
			}
		}
	}

	private class SendMediaTask extends cn.com.jallatec.xiaoka.base.BaseAsyncTask<Void, Void, Boolean> {
		// Copied on the UI thread when the task is created; these hide the activity's fields.
		private final IM800ChatMessage.ContentType mContentType = ChatActivity.this.mContentType;
		private final File mSelectedFile = ChatActivity.this.mSelectedFile;
		private final long mSelectedFileDuration = ChatActivity.this.mSelectedFileDuration;

		@Override
		protected Boolean doInBackground(Void... params) {
			M800ChatRoomError result = M800ChatRoomError.BAD_REQUEST;
			LogUtils.info("ChatActivity.SendMediaTask mChatMessageManager="+mChatMessageManager+", mContentType="+mContentType+", mRoomId="+roomId+", mSelectedFile="+mSelectedFile+",mSelectedFileDuration="+mSelectedFileDuration);
			// Reads the copies of the fields setPendingMedia wrote before this task was created. The type picks sendFileMessage,
			// sendAudioMessage or sendVideoMessage. A type matching no branch leaves result at BAD_REQUEST, which is reported
			// as failure.
			if (mContentType == IM800ChatMessage.ContentType.Image) {
				// The file is decoded and compressed into a Bitmap that goes out with the file. If
				// decoding gives null, result stays BAD_REQUEST.
				Bitmap bitmap = BitmapFactory.decodeFile(mSelectedFile.getAbsolutePath());
				if (bitmap != null) {
					bitmap = BitmapUtil.compressBitmap(bitmap);
					if (mSelectedFile != null) {
						LogUtils.debug("file path=" + mSelectedFile.getAbsolutePath());
						result = mChatMessageManager.sendFileMessage(roomId, mSelectedFile, bitmap, null, new SilentSendListener(ChatActivity.this));
					}
				}
			} else if (mContentType == IM800ChatMessage.ContentType.Audio) {
				if (mSelectedFile != null) {
					LogUtils.debug("file path=" + mSelectedFile.getAbsolutePath());
					result = mChatMessageManager.sendAudioMessage(roomId, mSelectedFile, mSelectedFileDuration, null, new SilentSendListener(ChatActivity.this));
				}
			} else if (mContentType == IM800ChatMessage.ContentType.Video) {

				// The frame returned by getFrameAtTime() is sent along with the video.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mSelectedFile.getAbsolutePath());
				Bitmap bitmap = retriever.getFrameAtTime();
				if (mSelectedFile != null) {
					LogUtils.debug("file path=" + mSelectedFile.getAbsolutePath());
					result = mChatMessageManager.sendVideoMessage(roomId, mSelectedFile, mSelectedFileDuration, bitmap, null, new VideoSendListener(ChatActivity.this));
				}
			}
			LogUtils.debug(" result=" + result);
			// Success means the SDK accepted the request. Later upload failures come through the
			// StatusCallback listeners.
			return result == M800ChatRoomError.NO_ERROR;
		}

		@Override
		protected void deliverResult(Boolean isSuccess) {
            LogUtils.debug("onPostExecuteAfterCheck 发送完毕 isSuccess=" + isSuccess);
			if (!isSuccess) {
			}
		}
	}

	/**
	 * Status listener for image and audio sends. It keeps its own reference to the activity and
	 * gives the user no visible feedback.
	 */
	private static class SilentSendListener implements StatusCallback {

		private long totalSize;
		private ChatActivity activity;

		private SilentSendListener(ChatActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onNamedProgress(String progressName, long current) {
			// The value reported with the named progress is kept so onProgress can divide by it.
			totalSize = current;
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		public void onProgress(long current, long total) {
			// Ratio of the last named-progress value to the current count: 1000 and 250 give 4.0.
			final double transferred = (double) totalSize / current;

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		public void onFailureWithReason(int errorCode, String errorDescription, String subErrorCode) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		public void onFailure(int errorCode, String errorDescription) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}


	}
	/**
	 * 视频发送状态回调
	 */
	private class VideoSendListener implements StatusCallback {

		/**
		 * Inner class, so the failure toasts can reach ChatActivity.this; the activity field is
		 * also checked before posting.
		 */
		private long totalSize;
		private ChatActivity activity;

		private VideoSendListener(ChatActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onNamedProgress(String progressName, long current) {
			totalSize = current;
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					    LogUtils.debug("开始发送视频");
					}
				});
			}
		}

		@Override
		public void onProgress(long current, long total) {
			// Same ratio as in SilentSendListener, logged on the UI thread: 1000 and 250 log 4.0.
			final double transferred = (double) totalSize / current;

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LogUtils.debug("transferred:" + transferred);
					}
				});
			}
		}

		@Override
		public void onFailureWithReason(int errorCode, String errorDescription, String subErrorCode) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Both failure callbacks tell the user the video failed to send, with a
						// short and a long toast.
						Toast.makeText(getApplicationContext(), "发送视频失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onFailure(int errorCode, String errorDescription) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChatActivity.this, "发送视频失败", Toast.LENGTH_LONG).show();
					}
				});
			}
		}

	}


	private class MarkRoomReadTask extends BaseAsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The count from getRoomMessageCount(roomId) is taken before clearRoomHistory(roomId) is called. The broadcast below
			// goes out whatever the count: markRoomRead (onCreate, onResume) marks the room read on
			// the SDK's own thread too, and when that comes first the count here is 0.
			final int cnt = mChatMessageManager.getRoomMessageCount(roomId);
			mChatMessageManager.clearRoomHistory(roomId);
			return cnt;
		}

		@Override
		protected void deliverResult(Integer cnt) {
			// Local broadcast telling other screens which room was read, along with the count
			// task's room.
			final Intent intent = new Intent("com.m800.demo.chat_room_read");
			intent.putExtra("roomID", roomId);
			// Type 2 rooms (system notices) match neither branch, so the roomType extra is put as
			// null.
			IM800ChatRoom.ChatRoomType roomType = null;
			if (ChatActivity.this.roomType == 0) {
				roomType = IM800ChatRoom.ChatRoomType.SUC;
			} else if (ChatActivity.this.roomType == 1) {
				roomType = IM800ChatRoom.ChatRoomType.MUC;
			}
			intent.putExtra("roomType", roomType);
			LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);
		}
	}
	private class ExitOnVoiceCommand implements TextHandler {
		@Override
		public void handle(String text) {
			// Closes the chat screen whatever text comes with the command.
			finish();
		}
	}
	private class VoiceCommandListener implements TextHandler{
		@Override
		public void handle(String text) {
			LogUtils.debug(text);
			// A null or empty reply is ignored before JSON parsing.
			if(null == text || "".equals(text)){
				return;
			}
			// The text to send sits at semantic.slots.intent.message in the JSON. It goes through
			// SendTextTask, so the 6000-character limit applies.
			SendMessageBean sendMessageBean  = new Gson().fromJson(text, SendMessageBean.class);
			String resultValue = sendMessageBean.getSemantic().getSlots().getIntent().getMessage();
			new SendTextTask().execute(resultValue);
		}
	}
}
