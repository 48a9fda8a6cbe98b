/*
 * Runs the phone-and-password login screen: the login button is enabled only while both fields
 * hold text, and a click checks the phone number and a 6-20 character password before startLogin
 * runs on a background thread. startLogin asks the server whether the number is registered, logs
 * in with the phoneNumber and password fields, records the result through LoginUtil, and on
 * success signs the number up with the M800 SDK using the country chosen in onResume. Results
 * reach the user through the loading indicator, tips, toasts, a register dialog or DeviceDialog. A
 * successful signup binds AppM800Service and finishes the activity, and onDestroy unbinds only
 * when serviceBound was set.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.util.LoginSuccessTask;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.PhoneValidator;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * showLoading, hideLoading, setTitle2 and the one-argument hideKeyboard are not declared here, so
 * they come from BaseActivity, whose onClick is also called first in this class's onClick.
 */
public class MLoginActivity extends BaseActivity {

    //用户信息输入框
    private EditText phoneInput;
    private EditText passwordInput;
    //登陆按钮
    private Button loginButton;
    //注册按钮
    private TextView registerButton;

    //忘记密码
    private TextView forgetPasswordView;

    //国家代码
    private String countryCode;
    /**
     * Copied from the inputs on a valid login click and read later by startLogin's thread for
     * loginUser, recordLoginSuccess and recordLoginFailure; the registration check and signup read
     * phoneInput again instead.
     */
    String phoneNumber, password;

    private LinearLayout loginOutLayout;
    private MessageHelper messageTipManager;
    private WeakReference<Activity> activityRef;

   /**
    * Wraps the given activity in a WeakReference; onCreate passes this activity.
    */
   public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }
    private AppM800Service m800Service;
    /**
     * Set to true only after bindService on a successful signup, so onDestroy unbinds only a
     * connection that was bound; unbinding a connection that was never bound makes Android throw
     * IllegalArgumentException.
     */
    private boolean serviceBound;
    /**
     * The binder is cast to AppM800Service.LocalBinder, so it only works for that in-process
     * service; on connect the service is kept and its chat room list reloaded, and on disconnect
     * the reference is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 当绑定service成功以后执行
            AppM800Service.LocalBinder localBinder = (AppM800Service.LocalBinder) service;
            m800Service = localBinder.getService();
            m800Service.reloadChatRoomList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 当service断开连接以后执行
            m800Service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivity(this);
        boolean isLogin = LoginUtil.checkLogin(this);
        LogUtils.info("[MLoginActivity] isLogin=" + isLogin);
        // Starting the home activity does not return from onCreate, so the rest of this screen is
        // still set up.
        if (isLogin) {
            Intent intent = new Intent(MLoginActivity.this, LoginUtil.homeActivityClass);
            startActivity(intent);
        }
        messageTipManager = MessageHelper.getInstance();
        setContentView(R.layout.mlogin);
        setTitle2("登录");
        loginOutLayout = (LinearLayout) findViewById(R.id.login_out);
        loginOutLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(passwordInput);
                // Returning false leaves the touch unconsumed, so the layout's other touch
                // handling still runs after the keyboard is hidden.
                return false;
            }
        });
        forgetPasswordView = (TextView) findViewById(R.id.login_forget_password);
        phoneInput = (EditText) findViewById(R.id.login_phone);
        passwordInput = (EditText) findViewById(R.id.login_password);
        loginButton = (Button) findViewById(R.id.login_loginbutton);
        // Stays disabled until both text watchers see non-empty phone and password text.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(this);

        registerButton = (TextView) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);

        forgetPasswordView.setOnClickListener(this);
        //用户名
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the new phone text and the password is read from its field, so for example
                // phone "138" with an empty password leaves the button disabled. The password
                // watcher below mirrors this with the roles swapped.
                if (passwordInput.getText().toString().length() != 0 && s.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //密码
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phoneInput.getText().toString().length() != 0 && s.length() != 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a stored name under "m800_login", countryCode comes from that store's "countyCode"
        // key; otherwise it falls back to "CN". Running this in onResume refreshes the value each
        // time the screen returns.
        if (PrefsObjectHelper.getString(getApplicationContext(), "m800_login", "name")!=null) {
            PrefsObjectHelper.getString(getApplicationContext(), "m800_login", "callCode");
            countryCode = PrefsObjectHelper.getString(getApplicationContext(), "m800_login", "countyCode");
        }else {
            countryCode="CN";
        }

    }

    /**
     * Shows a long toast and returns false on the first failed check: the phone goes through
     * PhoneValidator, then the password length must be 6 to 20 inclusive, so 5 characters fail, 20
     * pass and 21 fail.
     */
    private boolean validateInput(String phoneNumber, String password) {
        if (!PhoneValidator.isValidPhone(phoneNumber)) {
            Toast.makeText(this, "手机号不正确", Toast.LENGTH_LONG).show();
            return false;
        } else if (password.length() < 6 || password.length() > 20) {
            Toast.makeText(this, "请输入6-20位密码", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_loginbutton:
                // The phone is checked here and the password length just below, both before
                // validateInput, so a failure shows one of these messages and validateInput's own
                // toasts appear only if its checks disagree.
                if (PhoneValidator.isValidPhone(phoneInput.getText().toString())) {
                    // countryCode is saved under "countycode" in "sp" before the login fields are
                    // read.
                    SpHelper.putString(getApplicationContext(), "sp", "countycode", countryCode);
                    hideKeyboard(passwordInput, this);
                    // The inputs are copied into fields here because startLogin's thread reads
                    // phoneNumber and password later.
                    phoneNumber = phoneInput.getText().toString();
                    password = passwordInput.getText().toString();
                    if (password.length() < 6 || password.length() > 20) {
                        Toast.makeText(this, "密码长度为6-20个字符", Toast.LENGTH_LONG).show();
                    } else if (validateInput(phoneNumber, password)) {
                        // Loading is shown first. Each result path of startLogin hides it
                        // again.
                        showLoading();
                        startLogin();
                    }
                }
                else {
                    Toast.makeText(this, "您输入的手机号有误", Toast.LENGTH_LONG).show();

                }
                break;
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.login_forget_password:
                // This activity is registered with BaseApplication's wait-finish list before the
                // forgot-password screen opens; the register case does the same.
                BaseApplication.getInstance().addWaitFinishActivity(this);
                Intent forgetIntent = new Intent(MLoginActivity.this, ForgetPwdActivity.class);
                startActivity(forgetIntent);
                break;
            case R.id.btn_register:
                BaseApplication.getInstance().addWaitFinishActivity(this);
                Intent registerIntent = new Intent(MLoginActivity.this, RegisterActivity.class);
                startActivity(registerIntent);
                break;
            // Any other click routed here only hides the keyboard.
            default:
                hideKeyboard(passwordInput, this);
                break;
        }
    }

    /**
     * The network calls run on a new thread, and each UI change goes through runOnUiThread. The
     * outcomes are an offline toast, the register dialog for a number whose status is not "1", a
     * "密码错误" tip for a login status other than "0", or an M800 signup whose callback either binds
     * the service or shows DeviceDialog or a toast.
     */
    public void startLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvailable(MLoginActivity.this)) {
                    // Start time for the elapsed-time debug log after the server login.
                    long time = System.currentTimeMillis();
                    Map<String, String> map_isRegistered = UserRequest.isRegistered(
                            MLoginActivity.this, phoneInput.getText().toString());
                    // "1".equals also handles a missing status: null or any other value goes to
                    // the register dialog branch.
                    if ("1".equals(map_isRegistered.get("status"))) {
                        Map<String, String> map_loginUser = UserRequest.loginUser(MLoginActivity.this,
                                phoneNumber, password);
                        String mark = map_loginUser.get("mark");
                        String status_login = map_loginUser.get("status");
                        String message_login = map_loginUser.get("message");
                        // Only status "0" counts as a server login; its "mark" value is recorded
                        // with the phone number through LoginUtil.recordLoginSuccess.
                        if ("0".equals(status_login)) {
                            LogUtils.debug("MLoginTime"+(System.currentTimeMillis()-time));
                            LogUtils.info("登录成功");
                            LoginUtil.recordLoginSuccess(MLoginActivity.this, phoneNumber, mark);
                            // The country is looked up from countryCode as set in onResume. Its
                            // getCountyCode() value is passed to signup.
                            M800CountryCode country = M800VerificationManager.getInstance().getCountryCode(countryCode, getBaseContext());
                            //注册手机号
                            final long startTime = System.currentTimeMillis();

                            // The signup result arrives in complete(); m800Error is read only when
                            // isSuccess is false.
                            M800SDK.getInstance().getManagement().signup(
                                    null,
                                    phoneInput.getText().toString(),
                                    country.getCountyCode(),
                                    IM800Management.M800Language.M800LanguageEnglish,
                                    new IM800Management.M800ManagementCallback() {
                                        @Override
                                        public void complete(boolean isSuccess, M800Error m800Error, Bundle bundle) {
                                            if (isSuccess) {
                                                hideLoading();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LogUtils.debug("MLoginTime"+(System.currentTimeMillis()-startTime));
                                                        messageTipManager.showTip(getApplicationContext(),
                                                                (ViewGroup) findViewById(R.id.message_layout),
                                                                "登录成功!");
                                                    }
                                                });
                                                // The service is bound before finish(), and
                                                // serviceBound is set so onDestroy can unbind it
                                                // when the activity is torn down.
                                                Intent button = new Intent(MLoginActivity.this, AppM800Service.class);
                                                bindService(button, serviceConnection, Context.BIND_AUTO_CREATE);
                                                serviceBound = true;
                                                finish();
                                                LoginSuccessTask.onLoginSuccess();
                                            } else {
                                                // Error code 49 hides loading and shows DeviceDialog
                                                // after adding this activity to the wait-finish
                                                // list; every other error code shows the "网络无连接"
                                                // toast.
                                                if (m800Error.getCode() == 49) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoading();
                                                        }
                                                    });
                                                    BaseApplication.getInstance().addWaitFinishActivity(MLoginActivity.this);
                                                    DeviceDialog dialog = new DeviceDialog();
                                                    dialog.showDeviceDialog(MLoginActivity.this);
                                                } else {
                                                    // 网络连接失败
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoading();
                                                            Toast.makeText(MLoginActivity.this, "网络无连接",
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                        } else {
                            // 登陆失败.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginUtil.recordLoginFailure(MLoginActivity.this, phoneNumber);

                                    messageTipManager.showTip(getApplicationContext(),
                                            (ViewGroup) findViewById(R.id.message_layout),
                                            "密码错误!");

                                    hideLoading();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The register dialog and hideLoading run only while the activity
                                // is not finishing.
                                if (!MLoginActivity.this.isFinishing()) {
                                    RegisterDialogs.showRegisterDialog(MLoginActivity.this,
                                            phoneInput.getText().toString());
                                    hideLoading();
                                }
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            Toast.makeText(MLoginActivity.this, "网络无连接", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The keyboard is hidden using editText's window token, so editText must be attached to a
     * window for the call to take effect.
     */
    public static void hideKeyboard(EditText editText, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * An inner, non-static class, so its click handlers can read phoneInput and start activities
     * through MLoginActivity.this.
     */
    public class DeviceDialog {

        public void showDeviceDialog(Context context) {
            final Dialog dialog = new Dialog(context, R.style.dialog);
            // Back cancels the dialog, but touches outside it do not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();// 显示Dialog
            Window window = dialog.getWindow();
            // The device_dialog layout is set on the window after show(), and the two buttons are
            // then looked up from that window.
            window.setContentView(R.layout.device_dialog);
            TextView tvCancel = (TextView) window.findViewById(R.id.negativeButton);
            TextView tvCommit = (TextView) window.findViewById(R.id.positiveButton);
            // The negative button opens VerificationActivity with the current phone text as the
            // "phone" extra before dismissing; the positive button only dismisses.
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MLoginActivity.this, VerificationActivity.class);
                    i.putExtra("phone", phoneInput.getText().toString());
                    startActivity(i);
                    dialog.dismiss();
                }
            });
            tvCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Unbinds only when signup bound the service, then hides any loading indicator still shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            this.unbindService(serviceConnection);
        }
        hideLoading();
    }
}
