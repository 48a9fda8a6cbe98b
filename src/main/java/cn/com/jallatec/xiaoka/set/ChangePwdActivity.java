/*
 * Lets the signed-in user change their password after proving the phone number with an SMS or
 * voice-call code. The number comes from the SDK username. The SEND_SMS permission path or the
 * call text starts verification, and verificationCallback stores the returned code in smsCode,
 * fills the code field and, on success, swaps the form to the password fields. Two countdown
 * variants share one Timer and report ticks to countDownHandler, which updates the buttons.
 * Submitting checks the length and that both entries match, then posts the change from a
 * background thread. messageHandler shows the outcome.
 */
package cn.com.jallatec.xiaoka.set;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ErrorCallback;
import cn.com.jallatec.xiaoka.communicate.view.MessageHelper;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PhoneValidator;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.sdk.M800SDK;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 根据手机号和用户密码修改用户密码
 */
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared MessageHelper instance that shows result banners inside the message_layout view.
     */
    private MessageHelper messageView;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;
    private EditText codeEdit;
    private Button getCodeButton;
    private Button loginButton;
    private Button submitButton;
    private TextView callText;

    private ImageView spotImage;
    private TextView reCallText;
    private RelativeLayout newPwdLayout;
    private LinearLayout outLayout;
    private LinearLayout callLayout;
    private TextView phoneText;

    private RelativeLayout pwdLayout;
    private M800VerificationManager verificationManager;
    /**
     * Resolved once in initViews for "CN"; its country code and call code are passed to both SMS
     * and voice verification.
     */
    private M800CountryCode countryCode;
    private String phoneNumber;

    /**
     * Empty until onProgress stores the code reported by the SDK. The verify button refuses to
     * verify while it is still empty.
     */
    private String smsCode;
    /**
     * One Timer is shared by the SMS and voice countdowns, so starting either cancels the other's
     * ticks.
     */
    private Timer countDownTimer;
    private TimerTask countDownTask;
    /**
     * Created during field initialisation on the main thread, so it runs on the main looper and
     * may touch views. what 0 means the password change succeeded and 1 means it failed; both hide
     * the loading indicator.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    messageView.showMessage(ChangePwdActivity.this, (ViewGroup) findViewById(R.id.message_layout), "修改成功!");
                    hideLoading();
                    break;
                case 1:
                    messageView.showMessage(ChangePwdActivity.this, (ViewGroup) findViewById(R.id.message_layout), "修改失败!");
                    hideLoading();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepwd);
        messageView = MessageHelper.getInstance();
        verificationManager = M800VerificationManager.getInstance();
        setTitle2("密码修改");

        // initViews finds the views and initListeners attaches their listeners, so this order
        // must stay. Swapped, the listeners would be set on null views.
        initViews();
        initListeners();

        // getUsername is used as the phone number after its first three characters are dropped. A
        // username shorter than three characters would throw StringIndexOutOfBoundsException here,
        // and a null one a NullPointerException.
        phoneNumber = M800SDK.getInstance().getUsername();
        phoneNumber = phoneNumber.substring(3);
        phoneText.setText(phoneNumber);

    }

    private void initListeners() {
        getCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        callText.setOnClickListener(this);
    }

    private void initViews() {
        outLayout = (LinearLayout) findViewById(R.id.change_out);
        // Touching anywhere in the outer layout hides the keyboard. Returning false leaves the
        // touch unconsumed, so child views still get it.
        outLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(codeEdit);
                return false;
            }
        });

        countryCode = verificationManager.getCountryCode("CN", getBaseContext());

        callText = (TextView) findViewById(R.id.tv_call);
        callLayout = (LinearLayout) findViewById(R.id.ll_chang_call);
        callLayout.setVisibility(View.GONE);
        confirmPwdEdit = (EditText) findViewById(R.id.login_npassword1);
        newPwdLayout = (RelativeLayout) findViewById(R.id.rl_npw);
        pwdLayout = (RelativeLayout) findViewById(R.id.rl_pwd);
        spotImage = (ImageView) findViewById(R.id.iv_spot);
        submitButton = (Button) findViewById(R.id.login_submit);
        phoneText = (TextView) findViewById(R.id.change_phone);
        getCodeButton = (Button) findViewById(R.id.btn);
        loginButton = (Button) findViewById(R.id.login_loginbutton);
        codeEdit = (EditText) findViewById(R.id.login_code);
        newPwdEdit = (EditText) findViewById(R.id.login_npassword);
        reCallText = (TextView) findViewById(R.id.tv_chong);
        // Reset so the verify button reports an error until a code has been sent.
        smsCode = "";
    }


    /**
     * 校验新密码长度，不合法时提示并返回true
     */
    private boolean isNewPasswordLengthInvalid() {
        boolean checkError = false;
        // The length must be 6 to 20 characters inclusive. For example, 5 characters fail, 6 and
        // 20 pass, and 21 fail.
        if (newPwdEdit.getText().toString().length() < 6 || newPwdEdit.getText().toString().length() > 20) {
            Toast.makeText(this, "密码长度为6-20个字符", Toast.LENGTH_SHORT).show();
            checkError = true;
        }
        return checkError;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_submit: {
                // Submission order: length check first, then both fields must be equal, and only
                // then is the server called with the confirmed password.
                if (!isNewPasswordLengthInvalid()) {
                    if (confirmPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())) {
                        changePasswordOnServer(phoneNumber, confirmPwdEdit.getText().toString());
                    } else {
                        Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.btn: {
                //权限检查，发送验证码
                requestPermission(new PermissionCheck(Manifest.permission.SEND_SMS, new ErrorCallback() {
                    @Override
                    public void onResult(String permission) {
                        if (StringUtil.isEmpty(phoneNumber)) {
                            Toast.makeText(ChangePwdActivity.this, "姓名不能为空", Toast.LENGTH_LONG).show();
                        } else if (!PhoneValidator.isValidPhone(phoneNumber)) {
                            Toast.makeText(ChangePwdActivity.this, "手机号不正确", Toast.LENGTH_LONG).show();
                        } else {
                            // The button is disabled and shows "60s" before the request is made,
                            // which blocks repeat taps during the countdown.
                            startCountDown(60);
                            getCodeButton.setAlpha(1.0f);
                            //隐藏软键盘
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                            }
                            //发送验证码
                            verificationManager.abortVerification();
                            verificationManager.startSMSVerification(getApplication(), countryCode.getCountyCode(), String.valueOf(countryCode.getCallCode()), phoneNumber, verificationCallback);
                        }
                    }

                    @Override
                    public void onError(String permission) {
                        startCountDown(60);
                        getCodeButton.setEnabled(true);
                    }
                }));
                break;
            }
            case R.id.login_loginbutton: {
                hideKeyboard(codeEdit);
                // An empty smsCode means onProgress has not reported a sent code yet, so there is
                // nothing to verify against; error (1) is shown instead.
                if (!smsCode.equals("")) {
                    showLoading();
                    //验证码校验
                    verificationManager.verifyCode(smsCode, codeEdit.getText().toString());
                } else {
                    messageView.showMessage(ChangePwdActivity.this, (ViewGroup) findViewById(R.id.message_layout), "验证码错误！(1)");
                }
                break;
            }
            case R.id.tv_call: {
                //VOICE验证
                startCallCountDown(60);
                callText.setEnabled(false);
                callText.setTextColor(Color.parseColor("#818588"));
                verificationManager.abortVerification();
                verificationManager.startIVRVerification(getApplication(), countryCode.getCountyCode(), String.valueOf(countryCode.getCallCode()), phoneNumber, verificationCallback);
                break;
            }
        }
    }

    /**
     * 修改用户的密码
     */
    private void changePasswordOnServer(final String phone, final String password) {
        // The network call runs off the main thread. Results return through messageHandler, or
        // runOnUiThread for the toast. Status "0" counts as success and closes the activity; any
        // other status reports failure along with the server's message.
        new Thread() {
            public void run() {

                final Map<String, String> resultMessage = UserRequest.changePassword(ChangePwdActivity.this, phone, password);

                String status = resultMessage.get("status");
                String message = resultMessage.get("message");
                if ("0".equals(status)) {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    messageHandler.sendMessage(msg);
                    finish();
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    messageHandler.sendMessage(msg);
                    final String errorMessage = "Server端登录失败：" + message;
                    LogUtils.info(errorMessage);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(errorMessage);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer keeps its task from posting ticks to countDownHandler after the
        // activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTask = null;
            countDownTimer = null;
        }
    }

    //验证码倒计时展示
    private Handler countDownHandler = new Handler() {
        // Each tick carries the remaining seconds in arg1. For example, startCountDown(60) posts
        // 59 after one second and 0 after sixty. At 0 the timer is cancelled, the call prompt is
        // shown and the code button becomes "重新获取" again. Ticks with what 1, from the voice
        // countdown, also re-enable and recolour callText at 0.
        @Override
        public void handleMessage(Message msg) {
            int i = msg.arg1;
            if (msg.what == 1) {
                if (i == 0) {
                    callText.setEnabled(true);
                    callText.setTextColor(Color.parseColor("#bfc4c8"));
                    countDownTimer.cancel();
                } else {
                    getCodeButton.setText(i + "s");
                }
            }
            if (i == 0) {
                callLayout.setVisibility(View.VISIBLE);
                callText.setVisibility(View.VISIBLE);
                countDownTimer.cancel();
                getCodeButton.setEnabled(true);
                getCodeButton.setText("重新获取");
            } else {
                getCodeButton.setText(i + "s");
            }
        }

    };

    /**
     * 启动短信验证码倒计时
     */
    public void startCountDown(int startCount) {
        // The button shows the start value at once; the first tick arrives after 1000 ms, then one
        // follows every 1000 ms. obtainMessage leaves what at 0, which marks these ticks as SMS
        // ticks.
        LogUtils.debug("【countDown】startCount=" + startCount);
        final int seconds = startCount;
        getCodeButton.setEnabled(false);
        getCodeButton.setText(startCount + "s");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new Timer();
        countDownTask = new TimerTask() {
            // Each task keeps its own counter, so a replaced timer's task cannot affect the new
            // countdown. It stops posting once the counter reaches 0.
            int count = seconds;

            @Override
            public void run() {
                if (count > 0) {
                    count--;
                    Message message = countDownHandler.obtainMessage();
                    message.arg1 = count;
                    countDownHandler.sendMessage(message);
                }
            }
        };
        countDownTimer.schedule(countDownTask, 1000, 1000);
    }

    /**
     * 启动电话验证码倒计时
     */
    public void startCallCountDown(int startCount) {
        // Same as startCountDown, except every tick sets what to 1. The code button is disabled
        // and counts down here too.
        LogUtils.debug("【countDown】startCount=" + startCount);
        final int seconds = startCount;
        getCodeButton.setEnabled(false);
        getCodeButton.setText(startCount + "s");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new Timer();
        countDownTask = new TimerTask() {
            int count = seconds;

            @Override
            public void run() {
                if (count > 0) {
                    count--;
                    Message message = countDownHandler.obtainMessage();
                    message.arg1 = count;
                    message.what = 1;
                    countDownHandler.sendMessage(message);
                }
            }
        };
        countDownTimer.schedule(countDownTask, 1000, 1000);
    }


    /**
     * Receives the verification SDK's results. Most UI changes are posted with runOnUiThread;
     * onSmsReceived sets the code field directly.
     */
    public M800VerificationProgressCallback verificationCallback = new M800VerificationProgressCallback() {
        @Override
        public Context getContext() {
            return null;
        }

        @Override
        public void onVerificationFinished(M800VerificationRecord m800VerificationRecord) {
            // Only when the record's isSuccess() is true does the screen switch to the password form.
            if (m800VerificationRecord.isSuccess()) {
                // On success the code-entry parts are hidden and pwdLayout is shown, so the user
                // can then type and submit the new password.
                ChangePwdActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideLoading();
                        spotImage.setImageResource(R.mipmap.spot_reset);
                        pwdLayout.setVisibility(View.VISIBLE);
                        newPwdLayout.setVisibility(View.GONE);
                        loginButton.setVisibility(View.GONE);
                        callText.setVisibility(View.GONE);
                        reCallText.setTextColor(Color.parseColor("#bfc4c8"));
                        callText.setVisibility(View.GONE);
                        callLayout.setVisibility(View.GONE);
                    }
                });
            } else {
                ChangePwdActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        messageView.showMessage(ChangePwdActivity.this, (ViewGroup) findViewById(R.id.message_layout), "验证码错误！");
                        hideLoading();
                    }
                });
            }
        }

        @Override
        public void onError(String message, int multiVerificationEnabled) {
            ChangePwdActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    messageView.showMessage(ChangePwdActivity.this, (ViewGroup) findViewById(R.id.message_layout), "验证码错误！");
                    hideLoading();
                }
            });
        }

        /**
         * 回调 验证码
         */
        @Override
        public void onSmsReceived(String message) {
            // Fills the code field with the received text, so the user only needs to press the
            // verify button.
            codeEdit.setText(message);
        }

        /**
         * 验证码已发送，保存返回的标识
         */
        @Override
        public void onProgress(M800FlowMode mode, String verificationCode, int attemptCount) {
            // Stored before the toast is posted; this value is what verifyCode later compares the
            // typed code against.
            smsCode = verificationCode;
            ChangePwdActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ChangePwdActivity.this, "验证码已经发送，请注意查收", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
}
