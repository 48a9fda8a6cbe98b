/*
 * Shows the user's QR card: a name, an avatar and a generated QR code image. onCreate reads the
 * profile from the SDK account manager, loads the avatar into the header view with Glide and
 * builds the QR target URL from the "number" extra and the profile phone number. It then starts a
 * background thread that downloads the avatar with fetchBitmap and passes it, or the
 * default_header resource when the download yields null, to QrCodeUtil.saveQrCode as an 800×800
 * image written under getStoragePath. If saving reports success, the file is decoded on the UI
 * thread into the QR view.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.QrCodeUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WeiMaActivity extends BaseActivity {
    private ImageView qrImageView;
    private ImageView headerImageView;
    private String userId;
    private String avatarUrl;
    private TextView nameView;
    /**
     * Written by the worker thread started in onCreate and read only inside that thread.
     */
    Bitmap qrBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erweima);
        setTitle2("二维码");
        String number = getIntent().getStringExtra("number");
        qrImageView = (ImageView) findViewById(R.id.iv_erweima);
        nameView = (TextView) this.findViewById(R.id.tv_erweimaname);
        headerImageView = (ImageView) findViewById(R.id.iv_erweima_iamge);
        // The millisecond timestamp gives each opening its own file name, so each visit writes a
        // new file instead of overwriting an earlier one.
        final String  filePath = getStoragePath(this)
                + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";
        try {
            UserProfileService accountManager = M800SDK.getInstance()
                    .getAccountManager();
            // userId is filled from getPhoneNumber() and becomes the tail of the QR URL; the name
            // view shows getUserId().
            userId = accountManager.getPhoneNumber();
            String userName = accountManager.getUserId();
            nameView.setText(userName);
            avatarUrl = accountManager.getProfileImageUrl();
            // With an empty avatar URL Glide is skipped and the header keeps whatever the layout
            // sets.
            if (StringUtil.isNotEmpty(avatarUrl)) {
                Glide.with(getApplicationContext()).load(avatarUrl).placeholder(R.mipmap.default_header).error(R.mipmap.default_header)
                        .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                headerImageView.setImageDrawable(resource);
                            }
                        });
            }

        } catch (Exception e) {
            // If the account manager throws, userId and avatarUrl stay null, and string
            // concatenation below then puts the text "null" where userId would go.
            LogUtils.logError("获取pin异常", e);
        }
        // qrUrl always contains fixed text, so the isNotEmpty checks in the thread pass and the
        // branch taken depends only on whether qrBitmap is null.
        final String qrUrl = "http://m.carlink.example/user/+" + number + "/face.shtml#join" + userId;
        LogUtils.debug("二维码" + avatarUrl);

        // The avatar download runs off the main thread because fetchBitmap does blocking network
        // I/O, which Android does not allow on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 根据avatarUrl获取头像
                    qrBitmap = fetchBitmap(avatarUrl);
                    // 生成二维码
                    if (qrBitmap != null && StringUtil.isNotEmpty(qrUrl)) {
                        // Inside this branch qrBitmap is already non-null, so the conditional
                        // passes the downloaded avatar.
                        if (QrCodeUtil.saveQrCode(qrUrl, 800, 800, qrBitmap != null ? qrBitmap: BitmapFactory.decodeResource(WeiMaActivity.this.getResources(),
                                R.mipmap.default_header), filePath)) {

                            // 处理UI
                            runOnUiThread(new Runnable() {
                                // Views may only be changed on the UI thread, so the saved file is
                                // decoded and set here.
                                @Override
                                public void run() {
                                    // 显示二维码
                                    qrImageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                                }
                            });
                        }
                    } else if (StringUtil.isNotEmpty(qrUrl)) {
                        // Reached when the download returned null: the default_header resource is
                        // used as the image passed to saveQrCode instead.
                        if (QrCodeUtil.saveQrCode(qrUrl, 800, 800, BitmapFactory.decodeResource(WeiMaActivity.this.getResources(),
                                R.mipmap.default_header), filePath)) {

                            // 处理UI
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 显示二维码
                                    qrImageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any failure while downloading or saving is only logged, and the QR view is
                    // left without an image.
                    LogUtils.logError("获取服务器地址错误", e);
                }
            }
        }).start();

    }

    /**
     * Prefers the app's external files directory when external storage is mounted and
     * getExternalFilesDir returns non-null; otherwise it falls back to internal getFilesDir, so a
     * path is always returned.
     */
    private String getStoragePath(Context context) {
        /**
         * SD卡中的路径：SDcard/Android/data/< package name>/files/
         */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = context.getExternalFilesDir(null);
            if (f != null) {
                return f.getAbsolutePath();
            }
        }
        /**
         * 内部存储中的路径：/data/data/< package name >/files
         */
        return context.getFilesDir().getAbsolutePath();
    }

    // 从网络地址下载图片
    private Bitmap fetchBitmap(String urlString) {
        URL url = null;
        Bitmap bitmap = null;

        try {
            url = new URL(urlString);

            if (url == null) {
                return bitmap;
            }
        } catch (MalformedURLException e) {
            LogUtils.logException(e);
        }

        // url stays null when the string was malformed, which skips the connection and returns
        // null.
        if (url != null) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode, which the caller handles
                // the same way as a failed download.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                LogUtils.logException(e);
            }
        }

        return bitmap;
    }

}
