/*
 * Lets the user replace their avatar with a square image chosen from an album or taken with the
 * camera. Each source first goes through BaseActivity.requestPermission with a PermissionCheck,
 * and onActivityResult uses the request code to start the crop or to handle its output. The
 * cropped file goes to the M800 account service; when that succeeds, the same file is sent to the
 * app's server and a new blurred header image is produced, and uploadCallback saves the URL the
 * app server returns. photoFile, cropOutputUri and croppedFilePath carry state between these
 * asynchronous steps.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.ui.PhotoAlbumActivity;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.image.ImageFileHelper;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.HeadImageFastBlur;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.common.M800PacketError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Avatar screen. The flow is album pick (request 0) or camera shot (1), then a square crop (2),
 * then upload through accountManager.uploadProfileMedia, then a server upload, then saving the returned URL to the
 * user info.
 */
public class MyHeaderview extends BaseActivity {

    private Button albumButton;
    private Button cameraButton;
    /**
     * Fetched once in initViews and used both for the current image URL and for the profile
     * upload.
     */
    private UserProfileService accountManager;
    private ImageView headerImage;
    /**
     * Set just before the camera starts, so onActivityResult can find the shot under request code
     * 1.
     */
    private File photoFile;
    /**
     * The crop activity writes its output here, and handleCropResult later decodes the image from
     * this same URI.
     */
    private Uri cropOutputUri;
    // The cropped avatar being uploaded; the app server gets the same file once the SDK upload succeeds.
    private String croppedFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_header);
        setTitle2("头像");
        initViews();
    }


    private void initViews() {
        // Has to be set before initListeners runs, because initListeners reads the profile URL
        // from it.
        accountManager = M800SDK.getInstance().getAccountManager();
        headerImage = (ImageView) findViewById(R.id.iv_header);
        albumButton = (Button) findViewById(R.id.btn_selection);
        cameraButton = (Button) findViewById(R.id.btn_beat);
        initListeners();
    }

    private void initListeners() {
        albumButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // The my_header image is shown as the placeholder until the image from getProfileImageUrl() loads.
        Glide.with(getApplicationContext()).load(accountManager.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.my_header).into(headerImage);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_selection:
                pickFromAlbum();
                break;
            case R.id.btn_beat:
                takePhoto();
                break;
        }
    }

    //web接口上传图片回调
    FileTransfer.UploadListener uploadCallback = new FileTransfer.UploadListener() {
        @Override
        public void onFailure(Exception e) {
            LogUtils.debug("上传失败" + e);
        }

        @Override
        public void onProgress(long cur, long total, long increase) {
        }

        @Override
        public void onSuccess(String rtn) {
            LogUtils.debug("MyHeaderview服务器返回" + rtn);
            Map rtnMap = null;
            try {
                // If decryption throws, rtnMap stays null, and the status check below then treats
                // the reply as not successful.
                rtnMap = JallatecSign.decryptResponse(rtn);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            LogUtils.debug("MyHeaderview.rtnMap=" + rtnMap);
            String resultCode = rtnMap != null ? (String) rtnMap.get("status") : null;
            // Only status "0" counts as success; any other status, or none at all, makes the reply
            // be ignored.
            if ("0".equals(resultCode)) {
                //上传成功
                JSONArray dataArray = (JSONArray) rtnMap.get("data");
                if (dataArray != null) {
                    // Each entry with a non-empty fileurl starts its own user-info update, so a
                    // reply with several entries sends several requests.
                    for (int i = 0; i < dataArray.length(); i++) {
                        try {
                            JSONObject obj = dataArray.getJSONObject(i);
                            String fileurl = (String) obj.get("fileurl");
                            LogUtils.debug("MyHeaderview.fileurl=" + fileurl);
                            if (StringUtil.isNotEmpty(fileurl)) {
                                final String TempAudioUrl = fileurl;
                                // The update runs on a new thread that is started and then never
                                // kept or joined.
                                Thread thr = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Map<String, String> paramsMap = new HashMap<String, String>();
                                        paramsMap.put("IMGURL", TempAudioUrl);
                                        UserRequest.uploadUserInfo(paramsMap);
                                    }
                                });
                                thr.start();
                            }
                        } catch (JSONException e) {
                            LogUtils.logException(e);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //如果返回不是正常请求则返回
        if (resultCode != Activity.RESULT_OK) {
            LogUtils.info("[调用系统]联合系统操作失败或取消");
            return;
        }

        if (requestCode == 0) {
            //选择本地照片时
            ArrayList<String> paths = data.getStringArrayListExtra("PATHS");
            if (paths != null && paths.size() > 0) {
                String path = paths.get(0);
                File srcFile = new File(path);
                // The size is logged in thousands of bytes by integer division, for example
                // 2,500,000 bytes is logged as 2500kb.
                LogUtils.info("[更换头像]选择照片完成,图片大小:" + (srcFile.length() / 1000) + "kb");
                String saveTempPath = ImageFileHelper.getTempPath();
                // Both sources crop to 300 by 300 and write to a path from
                // ImageFileHelper.getTempPath().
                startCrop(Uri.fromFile(srcFile), Uri.fromFile(new File(saveTempPath)), 300);
            }
            //选择拍摄照片时
        } else if (requestCode == 1) {
            try {
                // The camera writes its image to photoFile; if that file does not exist, no crop
                // starts.
                if (photoFile != null && photoFile.exists()) {
                    LogUtils.info("[更换头像]拍摄照片完成,图片大小:" + (photoFile.length() / 1000) + "kb");
                    String saveTempPath = ImageFileHelper.getTempPath();
                    startCrop(Uri.fromFile(photoFile), Uri.fromFile(new File(saveTempPath)), 300);
                }
            } catch (Exception e) {
                LogUtils.info("[更换照片]更换照片异常");
                LogUtils.logException(e);
            }
            //选择裁剪照片时
        } else if (requestCode == 2) {
            LogUtils.info("[裁剪图片]裁剪图片完成");
            handleCropResult(data);
        }
    }

    //通过文件uri获取图片
    private Bitmap decodeBitmap(Uri uri) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    //处理裁剪好的图片
    private void handleCropResult(Intent data) {
        //图片裁剪为空
        if (data == null || cropOutputUri == null) {
            LogUtils.info("[裁剪图片]图片裁剪失败或取消");
            return;
        }
        Bitmap cropBitmap = decodeBitmap(cropOutputUri);
        File croppedFile = new File(ImageFileHelper.getTempPath());
        croppedFile = ImageFileHelper.saveCroppedBitmap(cropBitmap, croppedFile);
        LogUtils.info("[裁剪图片]图片裁剪成功,图片大小:" + (croppedFile.length() / 1000) + "kb");
        // Kept in a field so UploadCallback.onSuccess can send the same file to the app server.
        croppedFilePath = croppedFile.getAbsolutePath();
        accountManager.uploadProfileMedia(croppedFile, new UploadCallback());
        LogUtils.info("[修改头像]开始上传头像");
        // The local crop appears straight away, and onSuccess later replaces it with the remote
        // URL.
        Glide.with(getApplicationContext()).load(croppedFile).into(headerImage);
    }

    /**
     * Receives the M800 upload result; only onSuccess moves the flow on, while the other methods
     * just log or do nothing.
     */
    public class UploadCallback implements UserProfileService.UploadMediaListener {

        @Override
        public void onProgress(long total, long current) {

        }

        @Override
        public void onSuccess(int requestId, String remoteURL, String response) {
            // The SDK hands back its server's reply here; the file sent to the app server is the
            // cropped one.
            String localPath = croppedFilePath;
            LogUtils.debug("[ChangeHeader.complete] code=" + requestId + ", url" + "=" + remoteURL + ", localPath=" + localPath);
            ServerRequests.uploadFile(new File(localPath), uploadCallback);
            Glide.with(getApplicationContext()).load(remoteURL).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.mipmap.my_header).into(headerImage);
            // No callback is passed, so nothing here waits for the blurred result or shows it.
            HeadImageFastBlur.startProduce(remoteURL, null);
        }

        @Override
        public void onFailureWithReason(int transferId, String remoteURL, String localPath) {
            LogUtils.info("[更换头像]上传M800成功");
            LogUtils.debug("transferFinished" + remoteURL);
            LogUtils.debug("transferFinished" + localPath);
        }

        @Override
        public void onFailure(int requestId, String message) {
            LogUtils.info("[更换头像]上传M800失败");
        }

        @Override
        public void onError(M800PacketError error, String requestId, int httpCode, String localPath) {
            LogUtils.info("[更换头像]上传M800错误" + error);
        }

        @Override
        public void onNamedProgress(String message, long totalProgress) {

        }
    }

    //裁剪图片
    private void startCrop(Uri uri, Uri cropOutputUri, int size) {
        this.cropOutputUri = cropOutputUri;
        LogUtils.info("[裁剪图片]开启裁剪图片");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // return-data also asks for the bitmap inside the result Intent, but handleCropResult
        // reads the output file instead.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    /**
     * The album is opened from the PermissionCheck callback passed to requestPermission, not
     * directly.
     */
    private void pickFromAlbum() {
        PermissionCheck permissionCheck = new PermissionCheck(Manifest.permission.READ_EXTERNAL_STORAGE, new ResultCallback() {
            @Override
            public void onResult(String result) {
                Intent intent = new Intent(MyHeaderview.this, PhotoAlbumActivity.class);
                // Limits the album to one image, which matches the single path read for request
                // code 0.
                intent.putExtra(PhotoAlbumActivity.EXTRA_MAX_COUNT, 1);
                startActivityForResult(intent, 0);
            }
        });
        requestPermission(permissionCheck);
    }

    private void takePhoto() {
        PermissionCheck permissionCheck = new PermissionCheck(Manifest.permission.CAMERA, new ResultCallback() {

            @Override
            public void onResult(String result) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A File for a new temp path is made for each shot and kept in photoFile for the
                // request code 1 result.
                photoFile = new File(ImageFileHelper.getTempPath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(intent, 1);
            }
        });
        requestPermission(permissionCheck);
    }
}
