/*
 * Shows the egg-placing dialog, speaks a prompt, then counts down while recording from the
 * microphone. When the countdown ends the dialog is dismissed and the recording goes to speech
 * recognition. If words were heard, an MP3 is uploaded; the upload reply, or a recognition
 * failure, becomes a handler message that gathers location and track data and commits the egg on a
 * background thread. Background threads reach the UI only through mHandler, with msg.arg1 choosing
 * the step. Every dismiss, whatever its cause, runs dismissTask to stop recording and speech,
 * restart wake-up and resume paused audio.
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
import android.support.annotation.LayoutRes;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.domain.EggPosition;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.domain.UpLoadAudio;
import cn.com.jallatec.xiaoka.iflytek.IflytekBroadcast;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.interfaces.PermissionGrantResult;
import cn.com.jallatec.xiaoka.library.okhttp.FileDownUp;
import cn.com.jallatec.xiaoka.map.service.LocationServiceManager;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PcmUtils;
import cn.com.jallatec.xiaoka.util.PcmUtilsEgg;
import cn.com.jallatec.xiaoka.util.ServerReqActivities;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.CustomToast;

import com.amap.api.location.AMapLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 埋蛋
 *
 */
public class SetEggDialog {
    /**
     * Each instance keeps its own dialog, so a new setFilterText call does not replace the one
     * another instance sees.
     */
    private Context mContext;
    /**
     * Created anew by each setFilterText call; its dismiss override is where all cleanup is
     * hooked.
     */
    private Dialog mDialog;
    private ImageView mIvCloseDialog;
    private TextView mTvDuration;// 倒计时时长
    private RelativeLayout mIvAudio;

    // 监听所有按键KEYCODE_BACK
    public class DialogOnKeyListener implements DialogInterface.OnKeyListener {
        /**
         * Only the first back event (repeat count 0) closes the dialog, and the isShowing guard
         * keeps a following event such as the key release from dismissing again. Returning false
         * leaves the key unconsumed, so the dialog's own back handling still runs.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                // 按键逻辑
                if (mDialog != null && isShowing()) {
                    mDialog.dismiss();
                }
            }
            return false;
        }
    }

    /**
     * 展现对话框
     *
     * @param context
     */

    private EggPosition mEggPosition;
    /**
     * 5000 ms gives seconds = 5 in timeDown, so the counter shows 5 down to 0 with a one-second
     * sleep after each, and the stop message comes about six seconds after the countdown starts.
     */
    private long mMillisecond = 5 * 1000;// 倒计时间
    private AudioBean audioBean;
    /**
     * Token from pauseAppAllAudio in startRecordMether, handed back to resumeAppAllAudio in
     * dismissTask; it stays 0 if the dialog closes before recording starts.
     */
    private int musicPauseId;
    /**
     * Plain mode: stores the track for the later commit and builds a dialog whose dismiss also
     * runs dismissTask; without an EggPosition the commit uses the device location.
     */
    public void setFilterText(Context context, AudioBean mAudioBean) {
        mContext = context;
        audioBean =mAudioBean;

        mDialog = new Dialog(context, R.style.seteggdialog) {
            @Override
            public void dismiss() {
                super.dismiss();
                LogUtils.error("SetEggDialog dismiss");
                // Placing dismissTask here means the back key, the close button and the end of the
                // countdown all get the same cleanup.
                dismissTask();
            }

        };
        initView(R.layout.layout_set_egg);
    }


    /**
     * 在地图模式 展现dialog
     * @param context
     * @param mAudioBean
     */
    public void setFilterText(Context context,AudioBean mAudioBean , EggPosition eggPosition) {
        // Map mode: same flow as the other overload, but with the map style and layout, and a
        // non-null eggPosition replaces the device location in the commit.
        mContext = context;
        audioBean =mAudioBean;
        mEggPosition = eggPosition;
        mDialog = new Dialog(context, R.style.mapeggdialog) {
            @Override
            public void dismiss() {
                super.dismiss();
                LogUtils.error("map SetEggDialog dismiss");
                dismissTask();
            }

        };
        initView(R.layout.layout_map_set_egg);
    }

    /**
     * 初始化控件
     */
    private PcmUtilsEgg audioSourceMic;
    private File mAudioFile;
    /**
     * Must run after mDialog is assigned. Shows the dialog, binds the layout's views and close
     * button, prepares the egg recorder, then starts the prompt broadcast; countdown and recording
     * wait for the broadcast's finish callback.
     */
    private void initView(@LayoutRes int layoutResID) {

        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new DialogOnKeyListener());
        mDialog.show();
        Window window = mDialog.getWindow();
        window.setContentView(layoutResID);

        mIvAudio = (RelativeLayout) window.findViewById(R.id.iv_yuyin);
        mTvDuration = (TextView) window.findViewById(R.id.tv_duration);
        mIvCloseDialog = (ImageView) window.findViewById(R.id.iv_close_dialog);

        mIvCloseDialog.setOnClickListener(mCloseDialogListener);

        audioSourceMic = new PcmUtilsEgg();
        audioSourceMic.create(mContext);
        // Wake-up stays off for the whole dialog; dismissTask turns it back on with startIvm.
        IflytekManager.getInstans().stopIvw();//开启录音前关闭唤醒

        //播报开始
        LogUtils.info("准备开始投放彩蛋");
        IflytekBroadcast.startBroadcast(IflytekBroadcast.getVoiceStringFromType(4615), new IflytekManager.TtsFinishCallBack() {
            @Override
            public void finish(int rcode ) {
                LogUtils.info("语音播报成功 code="+rcode );
                // The user may close the dialog during the prompt; this check keeps a closed
                // dialog from starting the countdown or recording.
                if (isShowing()) {
                    //倒计时开始
                    timeCountDown();
                    // Countdown and recording start together, so the recording length follows the
                    // countdown.
                    startRecordMether();
                }
            }
        });


    }

    /**
     * 处理返回值
     * @param rtnMap
     */
    List<UpLoadAudio> list = new ArrayList<>();
    /**
     * Handles the decrypted upload reply. Status "0" with a "data" array turns each element into
     * an UpLoadAudio appended to list, and the first list entry's fileurl is posted as an arg1 = 3
     * message, which commits the egg. Any other status, a missing array or an empty array posts
     * nothing; a missing key makes getString throw, and the catch only logs it.
     */
    private void packedData(Map<String, Object> rtnMap) {
        String status = (String) rtnMap.get("status");
        try {
            if ("0".equals(status)) {
                JSONArray jsonArray = (JSONArray) rtnMap.get("data");
                if (jsonArray != null) {
                    LogUtils.info("data process");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject audioObject = jsonArray.getJSONObject(i);
                        UpLoadAudio upLoadAudio = new UpLoadAudio();
                        upLoadAudio.setAnalysedcommand(audioObject.getString("analysedcommand"));
                        upLoadAudio.setCommandtype(audioObject.getString("commandtype"));
                        upLoadAudio.setFilename(audioObject.getString("filename"));
                        upLoadAudio.setFilesize(audioObject.getString("filesize"));
                        upLoadAudio.setFiletype(audioObject.getString("filetype"));
                        upLoadAudio.setFileurl(audioObject.getString("fileurl"));
                        upLoadAudio.setUploadtime(audioObject.getString("uploadtime"));
                        upLoadAudio.setId(audioObject.getString("id"));
                        upLoadAudio.setOptime(audioObject.getString("optime"));
                        list.add(upLoadAudio);
                    }
                    if (list.size() > 0) {
                        Message msg = mHandler.obtainMessage();
                        msg.arg1 = 3;
                        Bundle bundle = new Bundle();
                        bundle.putString("fileurl", list.get(0).getFileurl());
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logError("上传5s留言解析返回异常",e);
        }
    }

    private static final int MSG_DISMISS_DELAY = 10;// dismiss dialog
    private static final int MSG_RECORD_STOP = 11;// 停止录音

    /**
     * Created without a Looper argument, so it delivers on the thread that constructs this object;
     * the countdown and network threads post here to touch views and move the flow on. arg1 picks
     * the step: 1 updates the counter, 11 ends recording, 2 uploads mAudioFile, 3 commits the egg.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.arg1) {
                //展示、更新倒计时时长
                case 1:
                    // Shows the value timeDown put in the bundle; for example, 3 shows "3s".
                    mTvDuration.setText(msg.getData().getLong("seconds") + "s");
                    break;

                case MSG_RECORD_STOP://录音完成
                    LogUtils.debug("MSG_RECORD_STOP");
                    packageAudioToFile();
                    break;

                case 2:
                    LogUtils.info("上传5秒音频");
                    String audioFileName =msg.getData().getString("audioFileName");
                    // mAudioFile is the raw recording set in packageAudioToFile; the name comes
                    // from the message bundle.
                    ServerReqActivities.upload5SAudio(audioFileName, mAudioFile,
                            "EGGS", mUploadFileCallBack);
                    break;

                case 3:
                    LogUtils.info("埋彩蛋");
                    String longitude = null;
                    String latitude = null;
                    String playId = null;
                    String playType = null;
                    String cateId=null;
                    String cityName = null;
                    String fulladdress = null;
                    AMapLocation mAMapLocation = null ;
                    // An exception here shows a toast and breaks out of the switch, so no egg is
                    // committed.
                    try {
                        if (LocationServiceManager.getInstance() != null) {
                            if (LocationServiceManager.getInstance().getLocationInfo() != null) {
                                mAMapLocation = LocationServiceManager.getInstance().getLocationInfo();
                                mAMapLocation.getLatitude();
                            }
                        }
                    }catch (Exception e){
                        LogUtils.error("定位失败"+e);
                        Toast.makeText(mContext,"定位失败",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String eggStatus ="1";//彩蛋类型（0-留言蛋，1-拾取蛋）
                    String userAudioUrl = msg.getData().getString("fileurl");
                    String count ="1";//拾取次数
                    String userAudioStatus = "0";
                    // Track fields are filled only for a track with a non-blank aid; the
                    // play-history upload gets its own thread so the network call does not run on
                    // the handler's thread.
                    if (audioBean != null && StringUtil.isNotBlank(audioBean.aid)) {
                        //保存播放历史
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ServerReqMusic.uploadPlayHistory(audioBean);
                            }
                        }).start();

                        playId = audioBean.aid;
                        playType = audioBean.from;
                        cateId=audioBean.categoryId;

                    }
                    // The device location supplies coordinates and a full address joined from
                    // city, district, street and street number.
                    if (mAMapLocation != null) {
                        longitude = "" + mAMapLocation.getLongitude();
                        latitude = "" + mAMapLocation.getLatitude();
                        cityName=mAMapLocation.getCity();
                        fulladdress=mAMapLocation.getCity()+mAMapLocation.getDistrict()+
                                mAMapLocation.getStreet()+mAMapLocation.getStreetNum();

                    }
                    // Applied after the device location, so in map mode the chosen egg position
                    // wins; with neither, these fields reach commitEgg as null.
                    if (mEggPosition!=null){
                            longitude =  mEggPosition.getLongitude()+"";
                            latitude =  mEggPosition.getLatitude()+"";
                            cityName=mEggPosition.getCityName();
                            fulladdress= mEggPosition.getFulladdress();
                    }
                    commitEgg(eggStatus,longitude,latitude,playId,playType,cateId,userAudioUrl,count,cityName,userAudioStatus, fulladdress);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     *上传音频的回调
     */
    FileDownUp.UploadFileCallBack mUploadFileCallBack=new FileDownUp.UploadFileCallBack() {
        @Override
        public void progress(long progress, long bytesRead, long contentLength) {

        }

        // The reply is decrypted and parsed; an exception from either is only logged and rtnMap
        // may stay null. The egg is committed from this path only if packedData posts its arg1 = 3
        // message.
        @Override
        public void success(String result) {
            LogUtils.info("SetEggDialog.上传5秒音频-服务器=" + result);
            Map<String, Object> rtnMap=null;
            try{
                rtnMap = JallatecSign.decryptResponse(result);
                packedData(rtnMap);
            }catch (Exception e){
                LogUtils.logException(e);
            }

            LogUtils.info("SetEggDialog.rtnMap="+rtnMap);
        }

        @Override
        public void failure(Exception e) {
            LogUtils.logError("上传失败",e);
        }
    };
    /**
     * 关闭dialog
     */
    View.OnClickListener mCloseDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null && isShowing()) {
                mDialog.dismiss();
            }
        }
    };
    /**
     * 投放彩蛋
     */
    private void commitEgg(final String eggStatus, final String longitude, final String latitude,
                           final String playId, final String playType,final String cateId,final String userAudioUrl, final String count, final String cityName, final String userAudioStatus, final String adress){

        // commitEggs returns its reply synchronously, so it runs on a new thread. Only a non-null
        // reply with status "0" leads to showToast; any other outcome ends silently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> rtnMap = ServerReqActivities.commitEggs(eggStatus, longitude, latitude, playId, playType, cateId,userAudioUrl, count, cityName, userAudioStatus, adress);
                if (rtnMap!=null) {
                    String status = (String) rtnMap.get("status");
                    if ("0".equals(status))  {
                        showToast();
                    }

                }

            }
        }).start();
    }
    /**
     * 开始录音 倒计时
     */
    private void timeCountDown(){
        // timeDown sleeps between ticks, so it runs on its own thread rather than the handler's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                timeDown();
            }
        }).start();
    }

    /**
     * 更新UI倒计时  隔一秒更新UI
     */
    private void timeDown(){
        long   seconds =mMillisecond / 1000;
        // isShowing is checked on each tick, so closing the dialog ends the loop at the next
        // check, with no further ticks and no stop message.
        while (seconds >= 0 && isShowing()) {
            Message msg =mHandler.obtainMessage();
            msg.arg1 = 1;
            Bundle bundle = new Bundle();
            bundle.putLong("seconds",seconds );
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            seconds--;
            try {
                // An interrupt is only logged; the loop goes on to the next tick.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

                LogUtils.logException(e);
            }
        }
        LogUtils.debug("倒计时结束");
        //倒计时结束，dismiss dialog,结束录音
        if (isShowing()) {
            Message msg =mHandler.obtainMessage();
            msg.arg1 = MSG_RECORD_STOP;
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Pauses all app audio and keeps the token for dismissTask, then asks the hosting BaseActivity
     * for the record-audio permission. Recording starts only when the permission is granted and
     * the dialog is still open. With a context that is not a BaseActivity nothing is recorded,
     * though the countdown still runs.
     */
    private void startRecordMether(){
        LogUtils.info("startRecordMether 开始录音");
        musicPauseId = AppAudioManager.getInstants().pauseAppAllAudio(SetEggDialog.class.getCanonicalName());
        LogUtils.info("埋蛋前暂停音频成功musicPauseId="+musicPauseId);
                //开始录音
            if (mContext instanceof BaseActivity){
                ((BaseActivity)mContext).checkDangerPermissions(new PermissionCheck(Manifest.permission.RECORD_AUDIO,new PermissionGrantResult(){

                    @Override
                    public void permissionGranted(String permission) {
                        LogUtils.info("有权限并且执行了开始录音");
                        if (isShowing()){
                            audioSourceMic.initFile();
                            LogUtils.info("有权限并且执行了开始录音2");
                            audioSourceMic.startRecode();
                        }

                    }
                }));
                LogUtils.info("执行了开始录音");
           }else {
                LogUtils.info("context不是baseactivity");
            }
    }



    /**
     * Runs on MSG_RECORD_STOP. Dismissing first runs dismissTask, whose stopRecode comes before
     * getAudioData reads the recording; the isShowing guard skips a dialog the user already
     * closed.
     */
    private void packageAudioToFile() {
        LogUtils.debug("SetEggDialog.packageAudioToFile");
        if (mDialog != null && isShowing()) {
            mDialog.dismiss();
            PcmUtilsEgg.AudioData audioData = audioSourceMic.getAudioData();
            mAudioFile = new File(audioData.filePath);
            LogUtils.info("录音时长：" + audioData.fileDuration / 1000 + "秒>>>>录音路径：" + audioData.filePath);
            PcmUtils speechToText = new PcmUtils();
            speechToText.create(mContext);
            // The recognition result decides what follows. Heard text leads to MP3 encoding and an
            // upload whose reply goes to mUploadFileCallBack. Blank text does nothing further, so
            // no egg is committed. A failure commits the egg with an empty fileurl.
            speechToText.startAudioToText(mAudioFile.getAbsolutePath(), new PcmUtils.IatCallBack() {
                @Override
                public void result(String content) {
                    LogUtils.info("说的话" + content);
                    LogUtils.info("上传5秒音频");
                    if (StringUtil.isNotBlank(content)) {
                        audioSourceMic.getMp3File(new PcmUtilsEgg.IEncodeCallBack() {
                            @Override
                            public void encodeSuccess(File file) {

                                String fileName = file.getName();
                                ServerReqActivities.upload5SAudio(fileName, file,
                                        "EGGS", mUploadFileCallBack);
                            }
                        });
                    }
                }

                @Override
                public void failure(int code) {
                    LogUtils.info("没有说话,不上传5s留言" + code);
                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = 3;
                    Bundle bundle = new Bundle();
                    bundle.putString("fileurl", "");
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            });
        }
    }


    /**
     * The toast and broadcast are posted to the main looper because this is called off the main
     * thread.
     */
    private void showToast() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new CustomToast().ToastShow(mContext, "埋蛋成功");

                IflytekBroadcast.startBroadcast(IflytekBroadcast.getVoiceStringFromType(4616));
            }
        });
    }

    /**
     * Null-safe: false before setFilterText has created mDialog. It is called from the UI,
     * countdown and callback threads, and logs each call.
     */
    private boolean isShowing(){
        boolean showing=false;
        if (mDialog!=null&&mDialog.isShowing()){
            showing=true;
        }
        LogUtils.debug("[SetEggDialog.isShowing] flag="+showing);
        return showing;
    }
    /**
     * Cleanup for every dismiss. A stopRecode failure is caught and logged, so the TTS stop, the
     * wake-up restart and the audio resume with musicPauseId still run.
     */
    private void dismissTask(){
        LogUtils.debug("SetEggDialog.dismissTask start");
        try {
            if (audioSourceMic != null) {
                audioSourceMic.stopRecode();
            }
        }catch (Exception e){
            LogUtils.logError("彩蛋停止录音异常",e);
        }

                IflytekManager.getInstans().stopTts();
            IflytekManager.getInstans().startIvm(getClass().getSimpleName());//唤醒

        AppAudioManager.getInstants().resumeAppAllAudio(musicPauseId);

        LogUtils.debug("SetEggDialog.dismissTask end");
    }
}
