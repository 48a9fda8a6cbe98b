/*
 * Runs a password-reset flow for a phone number. A SEND_SMS permission check and a server lookup
 * decide whether to show a register dialog or start M800 SMS verification; an IVR call can also be
 * requested from the call text. The code delivered through verificationCallback lands in
 * verifyCode and is checked when the login button is pressed. A successful check reveals the
 * new-password fields, and submitting them runs resetPassword on a worker thread: change password,
 * log in, record the login, sign up with the M800 SDK, then bind AppM800Service and finish. Both
 * countdowns share the timer field and report through countdownHandler on the main thread.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.ErrorCallback;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.util.LoginSuccessTask;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.PhoneValidator;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    private LinearLayout callLayout;
    private EditText codeInput;
    private EditText confirmPwdInput;
    private EditText newPwdInput;
    private TextView noticeText;
    private TextView tipText;
    private RelativeLayout pwdLayout;
    private RelativeLayout newPwdLayout;
    private Button submitButton;
    private ImageView spotImage;
    private LinearLayout outLayout;
    private Button countdownButton;
    private Button loginButton;
    private TextView callText;
    private TextView phoneText;
    
    /**
     * Shared by startCountdown and startCallCountdown; each start cancels the previous timer
     * first, so only one countdown ticks at a time. onDestroy cancels whatever is left.
     */
    private Timer timer;
    private TimerTask timerTask;
    
    /**
     * Singleton taken in initViews; used to start, abort and check verifications whose results
     * arrive through verificationCallback.
     */
    private M800VerificationManager verificationManager;
    /**
     * Set for "CN" on every SMS start and on a call request only while still null. resetPassword
     * reads it for signup, so one of those branches must have run before the password is
     * submitted.
     */
    private M800CountryCode countryCode;
    /**
     * Empty until onProgress stores the code delivered by the verification flow; the login button
     * refuses to verify while it is still empty.
     */
    private String verifyCode;
    private MessageHelper tipDialog;
    /**
     * Filled with this activity at the end of onCreate; the SMS branch reads it from a worker
     * thread through getActivity.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set in onServiceConnected after the signup-success bind and cleared in
     * onServiceDisconnected.
     */
    private AppM800Service service;
    /**
     * Set true right after bindService so onDestroy only unbinds a connection that was actually
     * requested.
     */
    private boolean bound;
    /**
     * Filled by the worker thread in onCreate from the "txt" key of the server reply.
     */
    private String hintText;
    
    /**
     * Support number from the "phone" key; stays null until the fetch in onCreate parses, and the
     * dial click ignores taps until then.
     */
    private String phone;
    
    /**
     * Wrapping in a WeakReference means this holder does not by itself keep the activity
     * reachable.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Relies on setActivity having run, otherwise activityRef is null; returns null once the
     * referent has been collected.
     */
    public Activity getActivity() {
        return this.activityRef.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lays out the screen and wires views before starting the fetch, so the worker's UI
        // callback always finds noticeText and phoneText assigned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        // title
        setTitle2("忘记密码");
        initViews();
        
        // The fetch runs off the main thread; views are only updated through runOnUiThread because
        // Android allows view changes on the main thread alone.
        new Thread(new Runnable() {  
            @Override  
            public void run() {  
                String phoneInfo = UserRequest.getPasswordContent();
                
                try {
                    // A reply that is not JSON, or lacks either key, throws JSONException: the UI
                    // callback is never posted and the labels keep their layout text, though
                    // hintText may already be assigned if only "phone" was missing.
                    JSONObject json = new JSONObject(phoneInfo);
                    hintText = json.getString("txt");
                    phone = json.getString("phone");

                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            if (hintText != null) {
                                noticeText.setText(hintText);
                            }
                            if (phoneText != null) {
                                phoneText.setText(phone);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }  
        }).start();
        
        // 实例化Activity
        setActivity(this);
 

    }

    /**
     * Looks up every view, hides the call option, resets verifyCode and attaches the click and
     * text listeners; onCreate calls it before anything else touches the views.
     */
    private void initViews() {
        
        outLayout = (LinearLayout)findViewById(R.id.forget_out);
        // Any touch on the outer layout hides the keyboard; returning false leaves the event
        // unconsumed so child views still handle it.
        outLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard(phoneInput);

                return false;
            }
        });

        phoneText = (TextView)findViewById(R.id.positionPhone);
        phoneText.setOnClickListener(this);
        noticeText = (TextView)findViewById(R.id.yu);
        
        tipDialog = MessageHelper.getInstance();
        
        verificationManager = M800VerificationManager.getInstance();

        // call text
        callLayout = (LinearLayout)findViewById(R.id.ll_call);
        callText = (TextView)findViewById(R.id.tv_call);
        // The call option stays hidden until a countdown reaches zero, when countdownHandler makes
        // both views visible.
        callText.setVisibility(View.GONE);
        callLayout.setVisibility(View.GONE);

        // 新密码
        newPwdLayout = (RelativeLayout)findViewById(R.id.rl_npw);
        pwdLayout = (RelativeLayout)findViewById(R.id.rl_pwd);
        // 重置密码的ICON
        spotImage = (ImageView)findViewById(R.id.iv_spot);
        countdownButton = (Button)findViewById(R.id.btn);
        
        tipText = (TextView) findViewById(R.id.tv_chong);

        // 再次输入的新密码
        confirmPwdInput = (EditText)findViewById(R.id.login_npassword1);
        // 重置密码的确定按钮
        submitButton = (Button)findViewById(R.id.login_submit);

        // 验证码登录按钮
        loginButton = (Button)findViewById(R.id.login_loginbutton);

        // 手机号码输入
        phoneInput = (EditText)findViewById(R.id.login_phone);
        // 验证码输入
        codeInput = (EditText)findViewById(R.id.login_code);
        // 密码输入
        newPwdInput = (EditText)findViewById(R.id.login_npassword);
        // Cleared so pressing the login button before a code was issued shows the wrong-code
        // message rather than verifying.
        verifyCode = "";
        // 设置监听事件
        callText.setOnClickListener(this);
        countdownButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Keeps the login button enabled only while the code field has text; s is that field's
        // content, so both checks test the same thing. setText from onSmsReceived also passes
        // through here.
        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeInput.getText().toString().length() != 0) {
                    if (s.length() != 0) {
                        loginButton.setEnabled(true);
                    } else {
                        loginButton.setEnabled(false);
                    }
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Returns true, after a toast, when the new password is shorter than 6 or longer than 20
     * characters; the range is inclusive, so 5 characters gives true while 6 or 20 give false. The
     * confirmation field is not checked here.
     */
    private boolean isPasswordLengthInvalid() {
        
        boolean invalid = false;
        if(newPwdInput.getText().toString().length()<6||newPwdInput.getText().toString().length()>20){
            Toast.makeText(this, "密码长度为6-20个字符", Toast.LENGTH_SHORT).show();
            invalid=true;
            return invalid;
        }

        return invalid;
    }

    /**
     * Chains the server calls on one worker thread; onClick has already shown the loading
     * indicator. A non-"0" change status shows the failure message, a non-"0" login status shows
     * ChangeErrorDialog, and only a full success reaches the M800 signup.
     */
    public void resetPassword() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // to access server logic to update password
                Map<String, String> getPwd =
                    UserRequest.changePassword(ForgetPwdActivity.this, phoneInput.getText().toString(),
                        newPwdInput.getText().toString());
                // Only the exact string "0" counts as success; any other value, or a missing key
                // giving null, falls to the failure branch.
                String status = getPwd.get("status");
                if ("0".equals(status)) {
                    // update password successful，will send new loginStatus
                    Map<String, String> loginStatus =
                        UserRequest.loginUser(ForgetPwdActivity.this, phoneInput.getText().toString(), newPwdInput
                            .getText().toString());
                    String stat = loginStatus.get("status");
                    String mark = loginStatus.get("mark");
                    if ("0".equals(stat)) {
                        // The mark returned by loginUser is stored with the phone number before
                        // signup begins, so it is recorded even if signup later fails.
                        LoginUtil.recordLoginSuccess(ForgetPwdActivity.this, phoneInput.getText().toString(),
                            mark);
                        // save user message and start service to get server message

                        M800SDK.getInstance().getManagement().signup(null, phoneInput.getText().toString(),
                            countryCode.getCountyCode(), IM800Management.M800Language.M800LanguageEnglish,
                            new IM800Management.M800ManagementCallback() {
                                @Override
                                public void complete(boolean success, M800Error error, Bundle userInfo) {
                                    if (success) {
                                        // signup succeeded
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tipDialog.showMessage(getApplicationContext(),
                                                    (ViewGroup)findViewById(R.id.message_layout),
                                                    "修改成功!");
                                                hideLoading();
                                            }

                                        });

                                        // bind service
                                        bindService(new Intent(ForgetPwdActivity.this, AppM800Service.class),
                                            serviceConnection, Context.BIND_AUTO_CREATE);
                                        bound = true;
                                        // login success do something
                                        LoginSuccessTask.onLoginSuccess();
                                        // close other activity
                                        BaseApplication.getInstance().finishWaitActivities();
                                        finish();
                                    } else {
                                        // An error code of 49 gets its own path: the activity is
                                        // passed to addWaitFinishActivity and DeviceDialog is
                                        // shown; any other code shows the failure message.
                                        if (error.getCode() == 49) {
                                            // show device dialog
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideLoading();
                                                    // close other activity
                                                    BaseApplication.getInstance().addWaitFinishActivity(
                                                        ForgetPwdActivity.this);

                                                    // show device dialog
                                                    ForgetPwdActivity.DeviceDialog mDeviceDialog =
                                                        new ForgetPwdActivity.DeviceDialog();
                                                    mDeviceDialog.show(ForgetPwdActivity.this);
                                                }

                                            });

                                        } else {
                                            hideLoading();
                                            tipDialog.showMessage(getApplicationContext(),
                                                (ViewGroup)findViewById(R.id.message_layout),
                                                "修改失败!");
                                        }
                                    }
                                }
                            });

                    } else {
                        // faild about login and get new password ,show error dialog

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ChangeErrorDialog mErrorDialog = new ChangeErrorDialog();
                                mErrorDialog.show(ForgetPwdActivity.this);
                            }
                        });

                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            tipDialog.showMessage(getApplicationContext(),
                                (ViewGroup)findViewById(R.id.message_layout),
                                "修改失败!");
                        }
                    });

                }

            }
        }).start();
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            AppM800Service.LocalBinder binder = (AppM800Service.LocalBinder)service;
            ForgetPwdActivity.this.service = binder.getService();
            // refresh data
            ForgetPwdActivity.this.service.reloadChatRoomList();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch then dispatches on the clicked view's
        // id.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.login_submit:
                // Length is checked before equality, so a too-short password shows only the length
                // toast; the comparison is exact and case-sensitive.
                if (!isPasswordLengthInvalid()) {
                    if (confirmPwdInput.getText().toString().equals(newPwdInput.getText().toString())) {
                        showLoading();
                        // to access
                        resetPassword();
                    } else {
                        Toast.makeText(getApplicationContext(), "两次输入的密码不一致",
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.btn:
                // Runs behind a SEND_SMS permission request. onError starts a 60 second countdown
                // and then re-enables the button at once; onResult performs the phone check and
                // registration lookup.
                requestPermission(new PermissionCheck(Manifest.permission.SEND_SMS, new ErrorCallback() {
                        @Override
                        public void onError(String errorCode) {
                            startCountdown(60);
                            countdownButton.setEnabled(true);
                        }
            
                        @Override
                        public void onResult(String requestCode) {
                            // An invalid phone number only shows a toast and no network call is
                            // made.
                            if (PhoneValidator.isValidPhone(phoneInput.getText().toString())) {
                                hideKeyboard(phoneInput);
                                
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // 判断网络是否连接
                                        Activity mActivity = ForgetPwdActivity.this.getActivity();
                                        // The network check and isRegistered call run off the main
                                        // thread; the result goes to smsHandler as what 1 for
                                        // status "0" and what 0 otherwise, including a missing
                                        // status.
                                        if (NetworkUtil.isNetworkAvailable(mActivity)) {
                                            Map<String, String> getCode = UserRequest.isRegistered(ForgetPwdActivity.this, phoneInput.getText().toString());
                                            String status = getCode.get("status");
                                            Message message = Message.obtain();
            
                                            if ("0".equals(status)) {
                                                message.what = 1;
                                                smsHandler.sendMessage(message);

                                            } else {
                                                message.what = 0;  
                                                smsHandler.sendMessage(message); 
                                            } 
                                        } else {
                                            // The toast is posted back to the main thread because
                                            // this block runs on the worker thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                          
                                               Toast.makeText(ForgetPwdActivity.this.getActivity(), "网络无连接", Toast.LENGTH_SHORT).show(); 
                                        }
                                    });
                                   }
                               }
                                    
                                }).start();
            
                            } else {
                                Toast.makeText(ForgetPwdActivity.this, "您输入的手机号有误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
                
                break;

            // 验证码
            case R.id.login_loginbutton:
                // Verifying needs a valid, non-empty phone and a code already delivered by the
                // flow; the outcome arrives later through verificationCallback, which hides the
                // loading indicator.
                if (PhoneValidator.isValidPhone(phoneInput.getText().toString())
                    && !StringUtil.isEmpty(phoneInput.getText().toString())) {
                    if (!verifyCode.equals("")) {
                        showLoading();
                        // 验证验证码
                        verificationManager.verifyCode(verifyCode, codeInput.getText().toString());
                    } else {
                        tipDialog.showMessage(getApplicationContext(),
                            (ViewGroup)findViewById(R.id.message_layout),
                            "验证码错误！");
                    }
                } else {
                    Toast.makeText(ForgetPwdActivity.this, "手机号不正确", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_call:
                
                // Starts the call countdown, greys out and disables the call text, aborts any
                // running verification, then starts IVR verification for the same phone number.
                startCallCountdown(60);
                callText.setEnabled(false);
                callText.setTextColor(Color.parseColor("#818588"));
                verificationManager.abortVerification();
                // Resolved only once here, unlike the SMS path, which looks it up again each time.
                if (countryCode == null) {
                    countryCode = verificationManager.getCountryCode("CN", getBaseContext());
                }
                verificationManager.startIVRVerification(this.getApplication(), countryCode.getCountyCode(),
                    String.valueOf(countryCode.getCallCode()), phoneInput.getText().toString(), verificationCallback);
                break;
       
            case R.id.positionPhone:
                //guard
                if (phone == null) {
                    break;
                }
                // Marks a local call as in progress before opening the dialer; ACTION_DIAL only
                // prefills the number, so no call permission is needed.
                LocalCallStatusUtil.getInstance().setCalling(true);
                
                Uri uri = Uri.parse("tel:" + phone);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            
                startActivity(intent);
                break;
                
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when bind was requested, and cancels the shared countdown timer so no tick
        // runs after the activity is gone.
        super.onDestroy();
        if (bound) {
            unbindService(serviceConnection);
        }
        if (timer != null) {
            timer.cancel();
            timerTask = null;
            timer = null;
        }
    }

    /**
     * Non-static inner class so its button can start MLoginActivity from the enclosing activity;
     * resetPassword shows it when login with the new password fails.
     */
    public class ChangeErrorDialog {

        public void show(Context context) {
            final Dialog dialog = new Dialog(context, R.style.dialog);
            dialog.setCancelable(true);
            // Back dismisses the dialog, but touches outside it do not.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // 使用window.setContentView，替换自定义的布局
            Window window = dialog.getWindow();
            // The layout is applied to the window after show(), so the button is looked up on the
            // window rather than the dialog.
            window.setContentView(R.layout.change_error_dialog);

            TextView tv_cancel = (TextView)window.findViewById(R.id.negativeButton);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ForgetPwdActivity.this, MLoginActivity.class);
                    startActivity(intent);
                    dialog.dismiss();

                }
            });
        }
    }

    // if user login from other mobile phone and you still login
    // it will show this dialog
    public class DeviceDialog {
        public void show(Context context) {
            final Dialog dialog = new Dialog(context, R.style.dialog);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // 使用window.setContentView，替换自定义的布局
            Window window = dialog.getWindow();
            window.setContentView(R.layout.device_dialog);

            final TextView tv_cancel = (TextView)window.findViewById(R.id.negativeButton);
            final TextView tv_dengru = (TextView)window.findViewById(R.id.positiveButton);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ForgetPwdActivity.this, VerificationActivity.class);
                    intent.putExtra("phone", phoneInput.getText().toString());
                    startActivity(intent);
                    dialog.dismiss();

                }
            });
            tv_dengru.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }

            });
        }
    }

    // 网络请求revalidate修改的密码过程
    private M800VerificationProgressCallback verificationCallback =
        new M800VerificationProgressCallback() {

            // Stores the code handed out by the flow so the login button can later verify against
            // it; the toast goes through runOnUiThread so it works whichever thread the SDK calls
            // from.
            @Override
            public void onProgress(M800FlowMode mode, String verificationCode, int progress) {
                // 获取到验证码
                verifyCode = verificationCode;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ForgetPwdActivity.this, "验证码已经发送，请注意查收", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            // Filling the field fires the TextWatcher, which enables the login button.
            @Override
            public void onSmsReceived(String verifyCode) {
                // 填写验证码
                codeInput.setText(verifyCode);
            }

            @Override
            public Context getContext() {
                return null;
            }

            // Shows the wrong-code message and clears the loading indicator;
            // onVerificationFinished also calls this with null and 0 when a check fails.
            @Override
            public void onError(String message, int status) {
                // 验证码验证失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tipDialog.showMessage(getApplicationContext(),
                            (ViewGroup)findViewById(R.id.message_layout),
                            "验证码错误！");
                        hideLoading();
                    }
                });

            }

            // On success switches to the new-password step: the pwdLayout group is shown and the
            // newPwdLayout group, login button and call option are hidden.
            @Override
            public void onVerificationFinished(M800VerificationRecord verificationRecord) {

                // 验证成功，输入新密码
                if (verificationRecord.isSuccess()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideLoading();

                            spotImage.setImageResource(R.mipmap.spot_reset);

                            pwdLayout.setVisibility(View.VISIBLE);
                            newPwdLayout.setVisibility(View.GONE);
                            loginButton.setVisibility(View.GONE);
                            tipText.setTextColor(Color.parseColor("#bfc4c8"));
                            hideKeyboard(phoneInput);
                            callText.setVisibility(View.GONE);
                            callLayout.setVisibility(View.GONE);
                        }
                    });

                } else {
                    onError(null, 0);
                }
            }

        };

    
    /** 倒计时 */
    public void startCountdown(int startCount) {
        // Cancels any running countdown before replacing the shared timer. Example with 60: the
        // button shows "60s" and is disabled; after 1 s the handler shows "59s", and after 60
        // ticks count 0 re-enables it as "重新获取" and reveals the call option.
        if (timer != null) {
            timer.cancel();
        }
        
        LogUtils.debug("【countDown】" + "startCount="+startCount);
        countdownButton.setEnabled(false);
        countdownButton.setText(startCount + "s");
        timer = new Timer();
        // Ticks every 1000 ms after a 1000 ms delay; messages keep the default what of 0, and once
        // count reaches 0 later ticks send nothing.
        timerTask = new TimerTask() {
            int count = startCount;

            @Override
            public void run() {
                if (count > 0) {
                    count--;
                    Message msg = countdownHandler.obtainMessage();
                    msg.arg1 = count;
                    countdownHandler.sendMessage(msg);
                }
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }
    
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so messages
     * are handled on the main thread where the views live.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int count = msg.arg1;
            
            // what 1 comes only from startCallCountdown; at zero the call text is re-enabled and
            // recoloured.
            if (msg.what == 1) {
                if (count == 0) {
                    callText.setEnabled(true);
                    callText.setTextColor(Color.parseColor("#bfc4c8"));
                    timer.cancel();
                }
            } 
            
            // At zero from either countdown, the call option is shown, the timer stopped and the
            // countdown button re-enabled; otherwise the remaining seconds are shown.
            if (count == 0) {
                callText.setVisibility(View.VISIBLE);
                callLayout.setVisibility(View.VISIBLE);
                if (timer != null) {
                    timer.cancel();
                }
                countdownButton.setEnabled(true);
                countdownButton.setText("重新获取");
            } else {
                countdownButton.setText(count + "s");
            }
            

         
        }
    };
    
    /** 打电话，倒计时 */
    public void startCallCountdown(int startCount) {
        // Works like startCountdown and also drives countdownButton, but tags each message what 1
        // so the handler also restores the call text at zero.
        if (timer != null) {
            timer.cancel();
        }
        
        LogUtils.debug("【countDown】" + "startCount="+startCount);
        countdownButton.setEnabled(false);
        countdownButton.setText(startCount + "s");
        timer = new Timer();
        timerTask = new TimerTask() {
            int count = startCount;

            @Override
            public void run() {
                if (count > 0) {
                    count--;
                    Message msg = countdownHandler.obtainMessage();
                    msg.arg1 = count;
                    msg.what = 1;
                    countdownHandler.sendMessage(msg);
                }
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }
    
    
    /**
     * Receives the result of the registration lookup on the main thread: what 0 starts a 60 second
     * countdown and a fresh SMS verification after aborting any running one; what 1 shows the
     * register dialog for the entered phone.
     */
    private Handler smsHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            int messageWhat = msg.what;
            if (messageWhat == 0) {
                startCountdown(60);
                countryCode = verificationManager.getCountryCode("CN", getBaseContext());
                verificationManager.abortVerification();
                verificationManager.startSMSVerification(ForgetPwdActivity.this.getApplication(), countryCode.getCountyCode(),
                    String.valueOf(countryCode.getCallCode()), phoneInput.getText().toString(), verificationCallback);
            } else if (messageWhat == 1) {
                RegisterDialogs.showRegisterDialog(ForgetPwdActivity.this, phoneInput.getText().toString());
            }
        }  
    }; 
    
}
