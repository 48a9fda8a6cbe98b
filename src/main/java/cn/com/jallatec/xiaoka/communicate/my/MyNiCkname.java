/*
 * Lets the user edit their nickname. The screen opens with the current name from the "infoname"
 * intent extra, brings up the keyboard after a short delay, and checks input against a 20-byte GBK
 * limit through TextLimitWatcher. On submit the code first checks the network and rejects an empty
 * name. updateNickname then saves the name through the M800 account service and, only when that
 * succeeds, sends it to the app server on a background thread before closing the screen. Taps on
 * the back label, clear icon, row and confirm label all go through one onClick switch, which then
 * passes the view to BaseActivity.onClick unless it returned early.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Context;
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
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.common.M800PacketError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MyNiCkname extends BaseActivity {
	private EditText tvNiname;
	private ImageView ivQueding;
	private RelativeLayout rlNiname;
	private TextView tvTopCenter;
	private TextView tvTopBack;
	private TextView tvConfirm;
	/**
	 * Fetched once in onCreate from the M800 SDK. When it is null, updateNickname does nothing, so
	 * submitting neither saves the name nor closes the screen.
	 */
	private UserProfileService accountManager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_nickname);
		View topBar = getLayoutInflater().inflate(R.layout.telt_my_info, null);
		setTopTitle(topBar);
		String nickName = getIntent().getStringExtra("infoname");
		tvTopCenter = (TextView) topBar.findViewById(R.id.tv_top_center);
		tvConfirm = (TextView) topBar.findViewById(R.id.tv_confirm);
		tvTopBack = (TextView) topBar.findViewById(R.id.tv_top_back);
		accountManager = M800SDK.getInstance().getAccountManager();

		tvNiname = (EditText) findViewById(R.id.tv_niname);
		ivQueding = (ImageView) findViewById(R.id.queding);
		rlNiname = (RelativeLayout) findViewById(R.id.rl_niname);

		tvNiname.setText(nickName);
		ivQueding.setOnClickListener(this);
		// The limit of 20 is counted in GBK bytes, not characters: an ASCII letter takes one byte
		// and a common Chinese character two, so 20 bytes is 20 letters or 10 Chinese characters.
		final TextLimitWatcher textLimitWatcher = new TextLimitWatcher(this,tvNiname,20,"字数超出限制了！");
		tvNiname.addTextChangedListener(textLimitWatcher);
		tvNiname.requestFocus();
		//弹出输入法

		final java.util.Timer createTimer = new java.util.Timer();
		// The keyboard is requested once, 300 ms later, from the Timer's own background thread.
		// Cancelling the timer inside its task lets that thread end after this single run.
		createTimer.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				createTimer.cancel();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(tvNiname,InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}, 300);

		rlNiname.setOnClickListener(this);

		// Runs after setText so the caret sits after the prefilled nickname instead of at position
		// 0.
		moveCursorToEnd(tvNiname);
		tvTopCenter.setText("昵称");
		tvTopBack.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
	}

	/**
     * 将光标移动到EditText的末尾
     */
    public void moveCursorToEnd(EditText editText) {
        CharSequence text = editText.getText();

        // Selection.setSelection with a single index collapses the selection to a caret at that
        // offset. Text that is not Spannable is left unchanged.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }



    @Override
	public void onClick(View view) {
		// The network and empty-name checks return early and skip the super.onClick call after the
		// switch. Every other path reaches it.
		switch (view.getId()) {
		case R.id.tv_top_back://返回
			// finish() only schedules the close, so the decor view is still there for hiding the
			// keyboard on the next lines.
			finish();
			View view2 = getWindow().peekDecorView();
			if (view2 != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view2.getWindowToken(), 0);
			}
			break;
		case R.id.queding:
			// Clearing the field also runs TextLimitWatcher, which measures the text as zero
			// bytes.
			tvNiname.setText("");
			break;
		case R.id.rl_niname:
			// The same delayed keyboard request as in onCreate, this time triggered by tapping the
			// row.
			final java.util.Timer rowTimer = new java.util.Timer();
			rowTimer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
					rowTimer.cancel();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(tvNiname, InputMethodManager.SHOW_FORCED);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}, 300);
			break;
		case R.id.tv_confirm://提交
			//点击提交
			if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "无网络连接",
                                Toast.LENGTH_LONG).show();
				return;
			}

			String strName = tvNiname.getText().toString();

			LogUtils.debug("当前昵称=" + strName);
			if (StringUtil.isEmpty(strName)) {
				Toast.makeText(getApplicationContext(),
                                 "昵称不能为空", Toast.LENGTH_LONG)
						.show();
				return;
			}
			// updateNickname only starts the asynchronous save. The keyboard is hidden right away,
			// while the screen stays open until the upload callback finishes it.
			updateNickname(strName);
			View view1 = getWindow().peekDecorView();
			if (view1 != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view1.getWindowToken(), 0);
			}
			break;
		}
		super.onClick(view);
	}

    /**
     * Saving has two stages. The M800 profile update runs first, and only its onSuccess starts the
     * app-server upload on a new thread. The UI work that follows is posted back with
     * runOnUiThread.
     */
    private void updateNickname(final String strName) {

        LogUtils.debug("Updatename");
        if (accountManager != null) {

            accountManager.updateName(strName, new UserProfileService.ProfileUpdateListener() {
                @Override
                public void onSuccess() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Map<String, String> stringStringMap = UserRequest.uploadUserName(getApplicationContext(), strName);
								// The server's status and message are only logged. As long as
								// uploadUserName throws nothing, the field is set and the screen
								// closes whatever status says.
								LogUtils.debug("[MyNiCkname用户名设置]=" + "status" + stringStringMap.get("status") + "message" + stringStringMap.get("message"));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tvNiname.setText(strName);
                                        hideLoading();
                                        finish();
                                    }
                                });
                            } catch (Exception e) {
                                // On an exception the screen stays open with the typed name still
                                // in the field, so the user can submit again.
                                LogUtils.logError("设置用户名异常", e);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), "保存昵称失败", Toast.LENGTH_SHORT).show();
									}
								});
                            }
                        }
                    }).start();
                    // This is logged as soon as the upload thread starts, before the server upload
                    // has finished or failed.
                    LogUtils.debug("保存昵称成功");
                }

                @Override
                public void onError(M800PacketError error, String failedContactIDPrefix) {
                    LogUtils.debug("保存昵称失败" + error);
                    // The error text is shown first, followed by the generic failure toast posted
                    // through runOnUiThread.
                    Toast.makeText(getApplicationContext(), error + "", Toast.LENGTH_LONG).show();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "保存昵称失败", Toast.LENGTH_SHORT).show();
						}
					});
                }
            });
        }
    }

	/**
	 * Checks the field's GBK-encoded length against maxBytes. onTextChanged stores the whole
	 * text's byte length in byteCount, and afterTextChanged reads it for the same edit; when it is
	 * over the limit, afterTextChanged rewrites the text and shows overLimitMessage.
	 */
	public class TextLimitWatcher implements TextWatcher {
		private Context context;
		private Toast toast;
		// 最大字节长度
		private final int maxBytes;
		private int byteCount;
		private String overLimitMessage;
		private EditText editText;

		public TextLimitWatcher(Context context,EditText editText,int maxBytes,String overLimitMessage) {
			this.context = context;

			this.maxBytes = maxBytes;
			this.overLimitMessage = overLimitMessage;
			this.editText = editText;
		}

		/**
		 * Reuses one Toast, so repeated over-limit edits replace the message instead of queueing
		 * new toasts.
		 */
		private void showToast(String message) {
			if (toast == null) {
				toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				toast.setText(message);
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.show();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// before + count is a character count for the edited range, e.g. typing one character
			// over nothing gives 0 + 1 = 1. It is used only to move the caret to the end, and the
			// byte length below replaces it.
			byteCount = before + count;
			if(byteCount>maxBytes){
				editText.setSelection(editText.length());
			}
			// Measures the whole field, not just the edit: "ab" followed by two Chinese characters
			// is 2 + 4 = 6 GBK bytes. If GBK encoding throws, byteCount keeps the before + count
			// value.
			try {
				//可以根据需求自定义长度
				byteCount = editText.getText().toString().getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				LogUtils.logException(e);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (byteCount > this.maxBytes) {
			    CharSequence newSequence  = null;
				// Walks prefixes from length 0 upward and stops at the first whose GBK length
				// equals byteCount, writing it back into the field. setText calls this watcher
				// again with the new text.
				for(int i=0;i<s.length();i++) {
					newSequence = s.subSequence(0, i);
					//可以根据需求自定义长度
					try {
						if (newSequence.toString().getBytes("GBK").length == byteCount) {
							editText.setText(newSequence.toString());
							break;
						}
					} catch (UnsupportedEncodingException e) {
						LogUtils.logException(e);
					}
				}

				if (!TextUtils.isEmpty(overLimitMessage)) {
					showToast(overLimitMessage);
				}
				// On API 14 and later, after the toast, the text is set once more to the last
				// prefix the loop examined.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					editText.setText(newSequence.toString());
				}
			}
		}
	}

}
