/*
 * Works in two steps: the get-code button starts an SMS verification for the number with the China
 * country code, and the SDK's progress callback stores the verification id; submit then checks the
 * typed code against that id. A successful check calls signupAgain, which signs the number up with
 * the same id and closes the screen on success. countryCode and verificationId are set in the
 * first step and needed by the later ones.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

/**
 * Verifies this device again for an account that signed in elsewhere (extra "phone"): an SMS
 * code is requested and checked, then the number is signed up again with the verification, so the
 * next login works on this device.
 */
public class VerificationActivity extends BaseActivity {

    private String phone;
    private EditText codeInput;
    private M800VerificationManager verificationManager;
    /**
     * Set only by the get-code button; signupAgain reads it, and it is set by then because a
     * verification id only comes from a verification that button started.
     */
    private M800CountryCode countryCode;
    /**
     * Filled by onProgress; while it is null, submit refuses to check.
     */
    private String verificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        setTitle2("验证手机");
        phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.verification_phone)).setText(phone);
        codeInput = (EditText) findViewById(R.id.verification_code);
        findViewById(R.id.verification_getcode).setOnClickListener(this);
        findViewById(R.id.verification_submit).setOnClickListener(this);
        verificationManager = M800VerificationManager.getInstance();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.verification_getcode:
                countryCode = verificationManager.getCountryCode("CN", getBaseContext());
                // Aborts any verification still running, so a repeated tap restarts the flow.
                verificationManager.abortVerification();
                verificationManager.startSMSVerification(getApplication(), countryCode.getCountyCode(),
                        String.valueOf(countryCode.getCallCode()), phone, verificationCallback);
                break;
            case R.id.verification_submit:
                // Submitting before any id has arrived only shows a toast.
                if (verificationId == null) {
                    showToast("请先获取验证码");
                } else {
                    verificationManager.verifyCode(verificationId, codeInput.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    private void signupAgain() {
        // The display name hides digits 4 to 7: "12345678901" becomes "123****8901"; numbers
        // shorter than 7 characters are used as they are.
        String masked = phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
        M800SDK.getInstance().getManagement().signup(masked, phone, countryCode.getCountyCode(), verificationId,
                IM800Management.M800Language.M800LanguageEnglish, new IM800Management.M800ManagementCallback() {
                    @Override
                    public void complete(final boolean success, M800Error error, Bundle bundle) {
                        // The result is posted to the UI thread before views are touched; a
                        // failure keeps the screen open.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(success ? "验证成功，请重新登录" : "验证失败");
                                if (success) {
                                    finish();
                                }
                            }
                        });
                    }
                });
    }

    private final M800VerificationProgressCallback verificationCallback = new M800VerificationProgressCallback() {
        @Override
        public Context getContext() {
            return VerificationActivity.this;
        }

        @Override
        public void onProgress(M800FlowMode flowMode, String id, int attemptCount) {
            // Each progress report overwrites the id, so the latest one is used.
            verificationId = id;
        }

        @Override
        public void onVerificationFinished(M800VerificationRecord result) {
            // Reached after verifyCode; only a successful record goes on to the sign-up.
            if (result.isSuccess()) {
                signupAgain();
            } else {
                showCodeError();
            }
        }

        @Override
        public void onSmsReceived(String code) {
            // Fills the input with the code from the received SMS; it is not submitted
            // automatically.
            codeInput.setText(code);
        }

        @Override
        public void onError(String message, int codeLength) {
            showCodeError();
        }
    };

    private void showCodeError() {
        // Posted to the UI thread because it is called from the SDK callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast("验证码错误！");
            }
        });
    }
}
