/*
 * Lets the user send free-text feedback. Each edit updates a character counter against 300 and
 * warns at or above that length. Submit checks for non-empty text, then uploads on a background
 * thread. The upload sends the returned status, or null on an exception, to resultHandler, which
 * shows a success banner for "0" and a failure toast for anything else.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.MessageHelper;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import java.util.Map;

public class ComplaintsActivity extends BaseActivity {
    private EditText contentEdit;
    private TextView countText;
    private Button submitButton;
    private MessageHelper messageView;
    /**
     * Updated on every edit by textWatcher; the counter and limit warning are based on it.
     */
    private String contentText = "";
    /**
     * Only messages with what 1 are handled. obj is the status string, where "0" means success;
     * any other value, null included, shows the retry toast.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String responseStr = (String) msg.obj;
                String status = responseStr;
                if ("0".equals(status)) {
                    messageView.showMessageInContext(ComplaintsActivity.this.getApplicationContext(), ComplaintsActivity.this, (ViewGroup) findViewById(R.id.message_layout), "提交成功!");
                } else {
                    Toast.makeText(getApplicationContext(), "吐槽失败，请稍后重试", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints);
        setTitle2("我要吐槽");
        // initViews must come first because initBaseData attaches the watcher and click listener
        // to the views it finds.
        initViews();
        initBaseData();
    }

    private void initViews() {
        contentEdit = (EditText) findViewById(R.id.et_complaints);
        countText = (TextView) findViewById(R.id.tv_zi);
        submitButton = (Button) findViewById(R.id.btn_tj);
    }

    private void initBaseData() {
        messageView = MessageHelper.getInstance();
        contentEdit.addTextChangedListener(textWatcher);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.btn_tj: {
                // Empty text never reaches the server; the user is asked to enter content instead.
                if (StringUtil.isNotEmpty(contentEdit.getText().toString())) {

                    // The upload runs on a new thread, and its result goes back to the main thread
                    // through resultHandler.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                final Map resultMap = UserRequest.uploadUserComplaint(getApplicationContext(), contentEdit.getText().toString());
                                LogUtils.debug("ComplaintsActivity=" + "status" + (String) resultMap.get("status") + "message" + (String) resultMap.get("message"));
                                // Only the status is forwarded; the message value is logged but
                                // not shown to the user.
                                String responseStr = (String) resultMap.get("status");
                                Message mMessage = new Message();
                                mMessage.obj = responseStr;
                                mMessage.what = 1;
                                resultHandler.sendMessage(mMessage);
                            } catch (Exception e) {
                                // On an exception a message with a null status is sent, so the
                                // failure toast is shown.
                                LogUtils.logError("上传我吐槽异常", e);
                                Message errorMessage = new Message();
                                errorMessage.obj = null;
                                errorMessage.what = 1;
                                resultHandler.sendMessage(errorMessage);
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * 监听输入框输入内容的监听器
     */
    private TextWatcher textWatcher = new TextWatcher() {
        Toast toast;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            contentText = contentEdit.getText().toString();
            // The counter shows the current length against 300. For example, 12 characters show
            // "12/300", and at 300 or more the limit toast is shown on each further edit.
            countText.setText("" + contentText.length() + "/300");
            if (contentText.length() >= 300) {
                if (toast == null) {
                    Toast.makeText(ComplaintsActivity.this.getApplicationContext(), "字数超出限制了！", Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    };
}
