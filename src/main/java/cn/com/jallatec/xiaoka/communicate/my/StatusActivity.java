/*
 * Lets the user edit a signature, prefilled from the "status" extra, and save it to the account
 * through the M800 profile service. A title bar inflated from a separate layout supplies the back
 * and confirm buttons. A clear icon empties the field, and tapping the surrounding area reopens
 * the keyboard. LengthLimitWatcher caps the input at 40 GBK bytes. Confirm requires a network
 * connection and non-empty text; the screen closes only after the service reports success.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.common.M800PacketError;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class StatusActivity extends BaseActivity {
	private RelativeLayout statusLayout;
	private EditText statusInput;
	private ImageView clearButton;
	private TextView titleView, confirmView, backView;
	private UserProfileService accountManager = null;
	/**
	 * Static so the success callback can read back the text that was sent; being static, it keeps
	 * the last saved value after the screen closes.
	 */
	public static String signature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);

		View parent = getLayoutInflater().inflate(R.layout.telt_my_info, null);
		setTopTitle(parent);

		Intent intent = getIntent();
		String title_name = intent.getStringExtra("infoname");
		titleView = (TextView) parent.findViewById(R.id.tv_top_center);
		confirmView = (TextView) parent.findViewById(R.id.tv_confirm);
		backView = (TextView) parent.findViewById(R.id.tv_top_back);
		String text_status = intent.getStringExtra("status");

		statusInput = (EditText) findViewById(R.id.tv_status);
		clearButton = (ImageView) findViewById(R.id.queding);
		statusLayout = (RelativeLayout) findViewById(R.id.rl_status);

		accountManager = M800SDK.getInstance().getAccountManager();
		statusInput.setText(text_status);
		clearButton.setOnClickListener(this);
		LogUtils.debug("有没有" + accountManager.getDisplayName());
		// 属性EditText控件,最多输入字串长度,超过最大长度时的提示信息
		LengthLimitWatcher lengthWatcher = new LengthLimitWatcher(
				StatusActivity.this, statusInput, 40, "字数超出限制了！");
		statusInput.addTextChangedListener(lengthWatcher);

		// Shows the keyboard once, 300 ms after creation, on the timer's own thread. The task
		// cancels the timer so its thread ends after that single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(statusInput, 0x0002);
				inputManager.toggleSoftInput(0x0002, InputMethodManager.HIDE_IMPLICIT_ONLY);
				timer.cancel();
			}
		}, 300);

		moveCursorToEnd(statusInput);

		statusLayout.setOnClickListener(this);

		titleView.setText("签名");
		backView.setOnClickListener(this);
		confirmView.setOnClickListener(this);

	}

	/**
	 * 将输入游标移动至文本框末尾
	 */
	public void moveCursorToEnd(EditText editText) {
		CharSequence text = editText.getText();
		if (text instanceof Spannable) {
			Spannable spText = (Spannable) text;
			Selection.setSelection(spText, text.length());
		}
	}

	/**
	 * 控制输入字数自动截取
	 */
	public class LengthLimitWatcher implements TextWatcher {
		private Context context;
		private String overLimitMessage;
		/**
		 * Limit counted in GBK-encoded bytes, not characters. A Chinese character takes two bytes
		 * and an ASCII one, so 40 allows 20 Chinese characters or 40 Latin letters.
		 */
		private final int maxBytes;

		private EditText editText;
		/**
		 * Byte length of the whole text. It is refreshed in onTextChanged and read in
		 * afterTextChanged, which runs after it for the same edit.
		 */
		private int byteCount;

		private Toast toast;

		public LengthLimitWatcher(Context context, EditText editText,
				int maxLength, String overLimitMessage) {
			this.context = context;
			this.maxBytes = maxLength;
			this.overLimitMessage = overLimitMessage;
			this.editText = editText;
		}

		/**
		 * Reuses one Toast so repeated overflows update the message instead of stacking new
		 * toasts.
		 */
		private void showToast(String message) {
			if (toast == null) {
				toast = Toast.makeText(this.context, message,
						Toast.LENGTH_SHORT);
			} else {
				toast.setText(message);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (byteCount > this.maxBytes) {

				CharSequence newCS = null, newText = s;
				// Finds the longest prefix that fits. For 21 Chinese characters (42 bytes) the
				// loop reaches i=20, where 21 characters exceed 40 bytes, and sets the first 20.
				// setText fires this watcher again, but the shorter text is within the limit, so
				// it stops there.
				for (int i = 0; i < newText.length(); i++) {
					newCS = newText.subSequence(0, i);
					try {
						if (newText.subSequence(0, i + 1).toString().getBytes("GBK").length > this.maxBytes) {
							this.editText.setText(newCS.toString());
							break;
						}
					} catch (UnsupportedEncodingException e) {
						LogUtils.logException(e);
					}
				}

				if (!TextUtils.isEmpty(overLimitMessage)) {
					this.showToast(overLimitMessage);
				}

				// On releases whose version string starts with '4' or a higher character, the
				// prefix is set a second time; only the first character of the release name is
				// compared.
				String version = Build.VERSION.RELEASE;

				if (version.charAt(0) >= '4') {
					this.editText.setText(newCS.toString());
				}

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			/* do nothing. */
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// before + count is only a first figure. When it already exceeds the limit the cursor
			// is moved to the end, and the exact GBK byte length then replaces it.
			byteCount = before + count;
			if (byteCount > this.maxBytes)
				this.editText.setSelection(this.editText.length());

			try {
				byteCount = this.editText.getText().toString().getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				LogUtils.logException(e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.queding:
			statusInput.setText("");
			break;
		case R.id.rl_status:

			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(statusInput, 0x0002);
					inputManager.toggleSoftInput(0x0002, InputMethodManager.HIDE_IMPLICIT_ONLY);
					timer.cancel();
				}
			}, 300);

			moveCursorToEnd(statusInput);

			break;
		case R.id.tv_confirm:

			if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG)
						.show();
			} else {
				if (statusInput.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "签名不能为空",
							Toast.LENGTH_LONG).show();
				} else {
					// The keyboard is hidden right after the request is sent, without waiting for
					// its result.
					updateSignature();
					View view = getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}

				}
			}

			break;
		case R.id.tv_top_back:
			View decorView1 = getWindow().peekDecorView();
			if (decorView1 != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(decorView1.getWindowToken(), 0);
			}
			finish();
			break;
		default:
			break;
		}

	}

	// 更改签名
	private void updateSignature() {
		// Nothing is sent if the service was not obtained. The text goes to updateEmail. On
		// success the field is reset to the saved text, hideLoading is called and the screen
		// closes; on error the failure is only logged and the screen stays open.
		if (accountManager != null) {
			signature = statusInput.getText().toString();
			accountManager.updateEmail(signature,
					new UserProfileService.ProfileUpdateListener() {

						@Override
						public void onSuccess() {
							LogUtils.debug("成功");
							statusInput.setText(StatusActivity.signature);
							hideLoading();
							finish();
						}

						@Override
						public void onError(M800PacketError m800PacketError,
								String errorMessage) {
							LogUtils.debug("失败" + m800PacketError);
						}
					});
		}

	}
}
