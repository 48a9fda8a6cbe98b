/*
 * Shows a picture file whose path arrives in the "camera" intent extra, decoding it at a
 * power-of-two reduced size that still covers the screen. The confirm button hands the unreduced
 * path back to the caller as "imgUrl" with RESULT_OK, while cancel and back just close the screen.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;

public class CameraActivity extends Activity {
	ImageView imageView;
	String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
 
		setContentView(R.layout.activity_camera);
		loadImage();
	}

	private void loadImage() {
		imageView = (ImageView) findViewById(R.id.camera);

		//获取相机图片的路径，然后显示
		Intent intent = getIntent();
		imagePath = intent.getStringExtra("camera");

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Read the image bounds first, then pick a sample size so the decoded bitmap is no larger than needed for the screen.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath.toString(), options);
		int reqWidth = getResources().getDisplayMetrics().widthPixels;
		int reqHeight = getResources().getDisplayMetrics().heightPixels;
		options.inSampleSize = 1;
		// Doubles the sample size while the halved image would still cover both screen dimensions.
		// For example, a 4000x3000 photo on a 720x1280 screen stops at 2, because 4000/4=1000 ≥
		// 720 but 3000/4=750 < 1280, which gives a 2000x1500 bitmap.
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath.toString(),
				options);
		imageView.setImageBitmap(bitmap);
	}
	//点击事件
	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_camera:
			//按确定按钮，把原始图片的路径带回聊天界面，发送。
			Intent intent = new Intent();
			intent.putExtra("imgUrl", imagePath);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cancel_camera:
			finish();
			break;
		case R.id.btn_back_chat:
			finish();
			break;
		default:
			break;
		}
	}
}
