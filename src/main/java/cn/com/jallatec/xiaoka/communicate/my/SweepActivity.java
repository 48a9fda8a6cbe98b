/*
 * Scans a barcode with the camera and opens the profile of the M800 user whose PIN it carries.
 * CameraManager and CaptureActivityHandler drive the preview surface and the decoding. The camera
 * opens once a surface exists, either at once in onResume or later in surfaceCreated, and onPause
 * tears the handler down and closes the driver. Decoded text is cut after the word "join" and
 * looked up as a PIN; a match opens PersonalActivity and closes the scanner. If there is no
 * network connection at creation, the preview is hidden and a notice is shown instead.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.my.sweep.camera.CameraManager;
import cn.com.jallatec.xiaoka.communicate.my.sweep.decoding.CaptureActivityHandler;
import cn.com.jallatec.xiaoka.communicate.my.sweep.decoding.InactivityTimer;
import cn.com.jallatec.xiaoka.communicate.my.sweep.view.ViewfinderView;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.IM800UserProfile;

import java.io.IOException;
import java.util.Vector;

public class SweepActivity extends BaseActivity implements SurfaceHolder.Callback {

	private CaptureActivityHandler captureHandler;
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private ViewfinderView viewfinderView;
	private LinearLayout notNetworkLayout;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	SurfaceView previewView;

	



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twodimcode);
		setTitle2("扫一扫");

		// All four frame bounds are given the same 280 dp, in pixels, before CameraManager.init is
		// called.
		CameraManager.maxFrameHeight = dpToPx(280);
		CameraManager.maxFrameWidth = dpToPx(280);
		CameraManager.minFrameHeight = dpToPx(280);
		CameraManager.minFrameWidth = dpToPx(280);

		CameraManager.init(getApplicationContext());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		notNetworkLayout = (LinearLayout) findViewById(R.id.ll_not);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		// 无网络时隐藏扫描界面，显示提示布局
		if (NetworkUtil.isNetworkConnected(this)) {

			viewfinderView.setVisibility(View.VISIBLE);
			previewView.setVisibility(View.VISIBLE);
			notNetworkLayout.setVisibility(View.GONE);
		} else {

			viewfinderView.setVisibility(View.GONE);
			previewView.setVisibility(View.GONE);
			notNetworkLayout.setVisibility(View.VISIBLE);
		}

	}

	// dp 转化成px
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// applyDimension scales by the screen density. For example, 280 dp at density 3.0 gives
		// 840 px, truncated to int.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, displayMetrics);
		return px;
	}



	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewView.getHolder();
		// hasSurface tells whether surfaceCreated has already run. If it has not, the callback is
		// registered and surfaceCreated opens the camera later.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		// playBeep is false here whatever the ringer mode, so initBeepSound creates no player and
		// a successful scan only vibrates.
		playBeep = false;
		AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is dropped so the next initCamera builds a fresh one for the reopened
		// driver.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (IOException ioe) {
			// If the driver cannot be opened, the method returns quietly: no handler is created
			// and nothing reports the failure.
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated surfaceCreated from opening the camera twice. surfaceDestroyed
		// clears it so the next surface opens the camera again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result obj, Bitmap barcode) {
		inactivityTimer.onActivity();
		viewfinderView.drawResultBitmap(barcode);

		playBeepSoundAndVibrate();

		String result_code = obj.getText();
		// Keeps the text after the first "join", so "xjoinAB12" gives "AB12". If "join" is absent,
		// indexOf returns -1 and the cut starts at index 3.
		String substring = result_code.substring(result_code.indexOf("join") + "join".length());

		if (substring != null) {
			// On a match, PersonalActivity is started with the found profile and the scanner
			// finishes; a lookup error is ignored.
			M800SDK.getInstance().getFindUserManager().findM800UserByPin(substring, new IM800FindUserManager.FindM800UserByPinCallback() {
				@Override
				public void complete(String userId, IM800UserProfile profile, boolean hasPhoto) {
					Intent intent = new Intent(SweepActivity.this, PersonalActivity.class);
					intent.putExtra(M800Keys.USER_PROFILE_KEY, profile);
					startActivity(intent);
					finish();
				}

				@Override
				public void error(String userId, M800PacketError error, String message) {

				}
			});
		}
	}

	private void initBeepSound() {
		// The player is created only once, and only when playBeep is set. A failed prepare leaves
		// it null, so playBeepSoundAndVibrate then skips the sound.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * 扫码成功后播放提示音并振动
	 */

	private void playBeepSoundAndVibrate() {

		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();

		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms; vibrate is set to true on every resume.
			vibrator.vibrate(200L);
		}

	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

}
