/*
 * Shows the egg-drop recording dialog, plays a spoken prompt, then records for a fixed countdown
 * and turns the recording into an egg submitted with the current or chosen location. Control runs
 * from showEggDialog or showMapEggDialog through initWindow to the prompt's callback, which starts
 * the countdown thread and the recorder together. When the countdown ends it sends message 11,
 * whose handling dismisses the dialog, recognizes the recording, compresses and uploads it, and
 * then commits the egg through message 3. Every branch that has no usable audio commits with an
 * empty file URL. Dismissal by any route runs onDialogDismissed, which undoes what showing
 * changed.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.domain.EggPosition;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.domain.UpLoadAudio;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.VoiceInputManager;
import cn.com.jallatec.xiaoka.util.VoiceRecorder;
import cn.com.jallatec.xiaoka.view.custom.CustomToast;

import com.amap.api.location.AMapLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投放彩蛋时弹出的录音对话框
 */
public class EggRecordDialog {

    /**
     * Static, so it is shared by all instances: true from when a dialog is shown until any dialog
     * of this class is dismissed.
     */
    public static boolean isRecording;
    /**
     * Recording length; runCountdown divides it by 1000 to get the first second shown.
     */
    private long durationMillis = 5000;
    private TextView durationText;
    private RelativeLayout voiceLayout;
    private ImageView closeButton;
    /**
     * Token returned when app audio is paused and passed back to resume it; still 0 if the dialog
     * closes before recording starts.
     */
    private int musicPauseId;
    private Context context;
    private AudioBean audioBean;
    private File audioFile;
    private VoiceRecorder recorder;
    /**
     * This instance's own dialog: its countdown and its stop look at it, not at a dialog that a
     * later instance opened meanwhile.
     */
    private Dialog dialog;
    /**
     * Set only by showMapEggDialog; when non-null its coordinates and address replace the device
     * location in message 3.
     */
    private EggPosition position = null;

    public void showEggDialog(Context context, AudioBean bean) {
        this.context = context;
        this.audioBean = bean;
        // Overriding dismiss lets the back key, the close button and the end of the countdown all
        // share the same cleanup.
        dialog = new Dialog(context, R.style.seteggdialog) {
            @Override
            public void dismiss() {
                super.dismiss();
                LogUtils.error("SetEggDialog dismiss");
                onDialogDismissed();
            }
        };
        initWindow(R.layout.layout_set_egg);
    }

    /**
     * 地图上弹出录音弹框
     *
     * @param pos     选中点的经纬度、地址信息
     */
    public void showMapEggDialog(Context context, AudioBean bean, EggPosition pos) {
        this.context = context;
        this.audioBean = bean;
        this.position = pos;
        dialog = new Dialog(context, R.style.mapeggdialog) {
            @Override
            public void dismiss() {
                super.dismiss();
                LogUtils.error("map SetEggDialog dismiss");
                onDialogDismissed();
            }
        };
        initWindow(R.layout.layout_map_set_egg);
    }

    public class DismissKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Acts only on the first back event, not on key repeats, and only while this
            // instance's dialog is open.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                    && EggRecordDialog.this.dialog != null && isDialogShowing()) {
                EggRecordDialog.this.dialog.dismiss();
            }
            // Returning false leaves the key event to the dialog's default handling.
            return false;
        }
    }

    private void initWindow(int resLayoutId) {
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DismissKeyListener());
        // The window is filled only after show(), so the views below exist only from here on.
        dialog.show();
        isRecording = true;
        final Window window = dialog.getWindow();
        window.setContentView(resLayoutId);
        voiceLayout = (RelativeLayout) window.findViewById(R.id.iv_yuyin);
        durationText = (TextView) window.findViewById(R.id.tv_duration);
        closeButton = (ImageView) window.findViewById(R.id.iv_close_dialog);
        closeButton.setOnClickListener(closeClickListener);
        recorder = new VoiceRecorder();
        recorder.initRecognizer(context);
        // Wakeup stays off while the dialog is open; onDialogDismissed turns it back on.
        IflytekManager.getInstance().stopWakeup();
        LogUtils.info("准备开始投放彩蛋");
        BroadcastPhrases.speakWithCallback(BroadcastPhrases.randomPhrase(4615), new IflytekManager.TtsCallback() {
            @Override
            public void onStatus(int status) {
                LogUtils.info("语音播报成功 code=" + status);
                // The prompt may finish after the user has already closed the dialog, so the
                // countdown and recorder start only if it is still open.
                if (isDialogShowing()) {
                    startCountdown();
                    startRecording();
                }
            }
        });
    }

    /**
     * 关闭按钮：关闭对话框
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null && isDialogShowing()) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Upload result of the compressed recording. A failure commits the egg without audio. A
     * success commits only when handleUploadResult finds a file URL; a decrypt or parse exception
     * is just logged.
     */
    FileTransfer.UploadListener uploadCallback = new FileTransfer.UploadListener() {
        @Override
        public void onProgress(long currentBytes, long totalBytes, long contentLength) {
            // 上传进度
        }

        @Override
        public void onSuccess(String response) {
            LogUtils.info("SetEggDialog.上传5秒音频-服务器=" + response);
            Map<String, Object> rtnMap = null;
            try {
                rtnMap = JallatecSign.decryptResponse(response);
                handleUploadResult(rtnMap);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            LogUtils.info("SetEggDialog.rtnMap=" + rtnMap);
        }

        @Override
        public void onFailure(Exception e) {
            LogUtils.logError("上传失败", e);
            commitEgg("");
        }
    };

    List<UpLoadAudio> uploadAudios = new ArrayList<>();
    /**
     * Runs on the thread that created this instance, so the countdown and upload threads reach the
     * views and toasts only through these messages. The codes used are: 1 updates the seconds
     * label, 2 uploads audioFile, 3 commits the egg, 11 ends recording.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Fresh per message, so case 3 sends null for any field that neither the audio, the
            // location nor the chosen position fills in.
            String type = null, longitude = null, latitude = null, audioId = null, dirId = null, audioType = null;
            String fileurl = "", mode = "1", city = null, status = "0", address = null;
            switch (msg.arg1) {
                case 1:
                    durationText.setText(msg.getData().getLong("seconds") + "s");
                    break;
                case 2:
                    LogUtils.info("上传5秒音频");
                    ServerRequests.upload5SAudio(msg.getData().getString("audioFileName"), audioFile, "EGGS", uploadCallback);
                    break;
                case 3:
                    LogUtils.info("埋彩蛋");
                    type = "1";
                    AMapLocation curLoc = null;
                    // Any exception while reading the last location shows a toast, and the break
                    // leaves the switch, so no egg is committed.
                    try {
                        if (LocationServiceProvider.getLocationService() != null
                                && LocationServiceProvider.getLocationService().getLastLocation() != null) {
                            curLoc = LocationServiceProvider.getLocationService().getLastLocation();
                            curLoc.getLatitude();
                        }
                    } catch (Exception e) {
                        LogUtils.error("定位失败" + e);
                        Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    fileurl = msg.getData().getString("fileurl");
                    if (audioBean != null && StringUtil.isNotEmpty(audioBean.aid)) {
                        // The play history is reported on its own thread so the network call stays
                        // off the handler's thread.
                        Thread playerHistoryThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ServerReqMusic.uploadPlayHistory(audioBean);
                            }
                        });
                        playerHistoryThread.start();
                        audioId = audioBean.aid;
                        dirId = audioBean.from;
                        audioType = audioBean.categoryId;
                    }
                    if (curLoc != null) {
                        longitude = curLoc.getLongitude() + "";
                        latitude = curLoc.getLatitude() + "";
                        city = curLoc.getCity();
                        address = curLoc.getCity() + curLoc.getDistrict() + curLoc.getStreet() + curLoc.getStreetNum();
                    }
                    // Order matters: the chosen map point is applied after the device location and
                    // so overrides it.
                    if (position != null) {//用具体选点的位置上传
                        longitude = position.getLongitude() + "";
                        latitude = position.getLatitude() + "";
                        city = position.getCityName();
                        address = position.getFulladdress();
                    }
                    uploadEgg(type, longitude, latitude, audioId, dirId, audioType, fileurl, mode, city, status, address);
                    break;
                case 11:
                    LogUtils.debug("MSG_RECORD_STOP");
                    stopRecordingAndUpload();
                    break;
            }
        }
    };

    /**
     * 解析5秒音频的上传结果，将返回的fileurl交给handler用于埋彩蛋
     */
    private void handleUploadResult(Map<String, Object> rtnMap) {
        JSONArray data;
        // Only status "0" counts as success; any other status leaves the egg uncommitted.
        String status = (String) rtnMap.get("status");
        try {
            if ("0".equals(status)) {
                data = (JSONArray) rtnMap.get("data");
                if (data != null) {
                    LogUtils.info("data process");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject audioObject = data.getJSONObject(i);
                        UpLoadAudio uploadAudio = new UpLoadAudio();
                        uploadAudio.setAnalysedcommand(audioObject.getString("analysedcommand"));
                        uploadAudio.setCommandtype(audioObject.getString("commandtype"));
                        uploadAudio.setFilename(audioObject.getString("filename"));
                        uploadAudio.setFilesize(audioObject.getString("filesize"));
                        uploadAudio.setFiletype(audioObject.getString("filetype"));
                        uploadAudio.setFileurl(audioObject.getString("fileurl"));
                        uploadAudio.setUploadtime(audioObject.getString("uploadtime"));
                        uploadAudio.setId(audioObject.getString("id"));
                        uploadAudio.setOptime(audioObject.getString("optime"));
                        uploadAudios.add(uploadAudio);
                    }
                    // uploadAudios is an instance field, so the URL used is always that of the
                    // first entry ever added to it.
                    if (uploadAudios.size() > 0) {
                        commitEgg(uploadAudios.get(0).getFileurl());
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.logError("上传5s留言解析返回异常", e);
        }
    }

    /**
     * 上传埋彩蛋
     */
    private void uploadEgg(
            final String type,
            final String longitude,
            final String latitude,
            final String audioId,
            final String dirId,
            final String audioType,
            final String fileurl,
            final String mode,
            final String city,
            final String status,
            final String address) {
        // The request runs off the handler's thread; a null result or a non-"0" status ends
        // silently without a toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = ServerRequests.commitEggs(type, longitude, latitude, audioId, dirId, audioType, fileurl, mode, city, status, address);
                if (data != null && "0".equals((String) data.get("status"))) {
                    showSuccessToast();
                }
            }
        }).start();
    }

    /**
     * 派发一个线程用来计数显示倒计时
     */
    private void startCountdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCountdown();
            }
        }).start();
    }

    /**
     * 执行开始倒计时
     */
    private void runCountdown() {
        // With 5000 ms this is 5, so the loop sends 5, 4, 3, 2, 1, 0 one second apart: six updates
        // over about six seconds.
        long remainTime = durationMillis / 1000;
        // Closing the dialog ends the loop within a second and skips the stop message below.
        while (remainTime >= 0 && isDialogShowing()) {
            Message countdownMsg = handler.obtainMessage();
            countdownMsg.arg1 = 1;
            Bundle map = new Bundle();
            map.putLong("seconds", remainTime);
            countdownMsg.setData(map);
            handler.sendMessage(countdownMsg);
            remainTime--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.logException(e);
            }
        }
        LogUtils.debug("倒计时结束");
        if (isDialogShowing()) {
            Message stopMsg = handler.obtainMessage();
            stopMsg.arg1 = 11;
            handler.sendMessage(stopMsg);
        }
    }

    /**
     * 暂停音频并开始实施录音
     */
    private void startRecording() {
        LogUtils.info("startRecordMether 开始录音");
        // Other app audio is paused so it is not recorded; onDialogDismissed resumes it with this
        // id.
        musicPauseId = AppAudioManager.getInstance().pauseAppAllAudio(EggRecordDialog.class.getCanonicalName());
        LogUtils.info("埋蛋前暂停音频成功musicPauseId=" + musicPauseId);
        // Without a BaseActivity nothing is recorded, but the countdown still runs and still
        // triggers the stop, which then commits the egg without audio.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).requestPermission(new PermissionCheck(Manifest.permission.RECORD_AUDIO, new ResultCallback() {
                @Override
                public void onResult(String permission) {
                    LogUtils.info("有权限并且执行了开始录音");
                    // The permission result can arrive after the dialog has closed, in which case
                    // recording is not started.
                    if (isDialogShowing()) {
                        recorder.prepareFile();
                        LogUtils.info("有权限并且执行了开始录音2");
                        recorder.startRecording();
                    }
                }
            }));
            LogUtils.info("执行了开始录音");
        } else {
            LogUtils.info("context不是baseactivity");
        }
    }

    /**
     * 停止录音并向云端上传音频
     */
    private void stopRecordingAndUpload() {
        LogUtils.debug("SetEggDialog.packageAudioToFile");
        if (dialog != null && isDialogShowing()) {
            // Dismissing first runs onDialogDismissed (resetting isRecording, stopping TTS,
            // resuming audio) before the recording is processed.
            dialog.dismiss();
            // No record file (microphone refused): the egg goes without audio, as in onError below.
            if (recorder.stopRecording() == null) {
                commitEgg("");
                return;
            }
            VoiceRecorder.RecordResult result = recorder.createRecordResult();
            audioFile = new File(result.path);
            LogUtils.info("录音时长：" + result.duration / 1000 + "秒>>>>录音路径：" + result.path);
            // Speech recognition is the gate for the upload: recognized text leads to compression
            // and upload, and an error leads to a commit without audio.
            VoiceInputManager manager = new VoiceInputManager();
            manager.initRecognizer(context);
            manager.recognizeFile(audioFile.getAbsolutePath(), new VoiceInputManager.SpeechResultCallback() {
                @Override
                public void onResult(String result) {
                    LogUtils.info("说的话" + result);
                    LogUtils.info("上传5秒音频");
                    // An empty but successful result neither uploads nor commits.
                    if (StringUtil.isNotEmpty(result)) {//上传
                        recorder.compressRecording(new VoiceRecorder.CompressedFileCallback() {
                            @Override
                            public void onCompressed(File file) {
                                ServerRequests.upload5SAudio(file.getName(), file, "EGGS", uploadCallback);
                            }
                        });
                    }
                }

                @Override
                public void onError(int ret) {
                    LogUtils.info("没有说话,不上传5s留言" + ret);
                    commitEgg("");
                }
            });
        }
    }

    /**
     * Has the handler commit the egg (arg1 3) with the uploaded audio's URL, "" for none.
     */
    private void commitEgg(String fileUrl) {
        Message msg = handler.obtainMessage();
        msg.arg1 = 3;
        Bundle map = new Bundle();
        map.putString("fileurl", fileUrl);
        msg.setData(map);
        handler.sendMessage(msg);
    }

    /**
     * 在线程中显示上传成功的toast
     */
    private void showSuccessToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The toast is posted to the handler's thread, which already has a Looper.
                new CustomToast().ToastShow(context, "埋蛋成功");
                // The spoken confirmation plays only once the dialog is closed.
                if (!isDialogShowing()) {
                    BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4616));
                }
            }
        });
    }

    private boolean isDialogShowing() {
        // Checks this instance's own dialog, so threads from an earlier dialog stop once it is no
        // longer showing.
        boolean showing = dialog != null && dialog.isShowing();
        LogUtils.debug("[SetEggDialog.isShowing] flag=" + showing);
        return showing;
    }

    /**
     * 当dialog隐藏后做一些还原设置
     */
    private void onDialogDismissed() {
        isRecording = false;
        LogUtils.debug("SetEggDialog.dismissTask start");
        try {
            // recorder is null only if dismissal happens before initWindow creates it; failures
            // while stopping are logged so the cleanup below still runs.
            if (recorder != null) {
                recorder.stopRecording();
            }
        } catch (Exception e) {
            LogUtils.logError("彩蛋停止录音异常", e);
        }
        IflytekManager.getInstance().stopTts();
        IflytekManager.getInstance().startWakeup(getClass().getSimpleName());
        AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId);
        LogUtils.debug("SetEggDialog.dismissTask end");
    }
}
