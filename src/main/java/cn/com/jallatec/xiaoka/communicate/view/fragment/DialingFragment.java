/*
 * Provides a keypad screen that builds a phone number in a text view and places it as a system
 * call, plus a voice path that dials a spoken number. On view creation, the code requests an M800
 * rate update and registers a rate listener, which onDestroy removes. On each resume, it reloads
 * the saved country code and land rate and installs a voice checker under key 1101, and onPause
 * clears it. Both the keypad and voice paths mark LocalCallStatusUtil as calling before firing
 * ACTION_CALL.
 */
package cn.com.jallatec.xiaoka.communicate.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;

import com.m800.sdk.M800SDK;
import com.m800.sdk.rate.IM800RateManager;

import java.util.HashMap;

public class DialingFragment extends Fragment implements View.OnClickListener {
    private TextView phoneNumberView;
    private String currentInput;
    private M800SDK sdk;
    private ImageView finishButton;
    private ImageView callButton;
    private ImageView deleteButton;

    /**
     * If the view shows the placeholder "拨号", the placeholder is cleared first so the digit
     * replaces it instead of following it. Nothing happens before the view exists.
     */
    private void appendDigit(String digit) {
        if (phoneNumberView != null) {
            currentInput = phoneNumberView.getText().toString().trim();
            if (currentInput.equals("拨号")) {
                phoneNumberView.setText("");
            }
            phoneNumberView.append(digit);
        }
    }

    /**
     * Land rate, filled from preferences in onResume. Balance, below, is read from the SDK's
     * credit manager in initViews.
     */
    float landRate;
    float balance;
    private String countryCode;

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.debug("onResume()");
        Context context = getContext();
        // The country code and land rate come from the "M800RATE" preferences, and the land rate
        // defaults to 0.0 when nothing is stored.
        countryCode = PrefsObjectHelper.getString(context, "M800RATE", "Code");
        landRate = (Float) PrefsObjectHelper.getValue(context, "M800RATE", "landRate", 0.0f);
        // sdk is assigned in onCreateView, which runs before onResume, so the lifecycle call can
        // use it here.
        sdk.getLifeCycleManager().applicationWillEnterForeground();
        if (countryCode != null) {
            String pkgName = this.getActivity().getPackageName();
            getResources().getIdentifier("flag_64_"
                    + countryCode.toLowerCase(), "drawable", pkgName);
        }

        // Voice command key 1101 is routed to NumberCallListener only while this fragment is
        // resumed, and onPause clears the handler's listener again.
        HashMap<Integer, TextChecker> checkers = new HashMap<>();
        checkers.put(1101, new NumberCallListener());
        IflytekOrderHandler.getInstance().setListener(checkers);
    }

    @Override
    public void onPause() {
        super.onPause();
        IflytekOrderHandler.getInstance().clearListener();
    }

    /**
     * Dials the recognised text only when it parses as a positive long. For example, "12345" is
     * dialled, while "0" or "-5" parses but is skipped. NumberFormatException is caught before
     * RuntimeException, which it extends, so text that is not a number gets the spoken
     * "请说出正确的电话号码" prompt instead of the flag reset. Any other runtime failure while starting the
     * call resets the calling flag. In every outcome the text is reported as handled by returning
     * true.
     */
    private class NumberCallListener implements TextChecker {
        @Override
        public boolean check(String text) {
            try {
                long num = Long.parseLong(text);
                if (num > 0) {
                    LocalCallStatusUtil.getInstance().setCalling(true);
                    Uri uri = Uri.parse("tel:" + text);
                    Intent it = new Intent(Intent.ACTION_CALL, uri);
                    getActivity().startActivity(it);
                }
            } catch (NumberFormatException e) {
                MessageStore.getInstance().addMessageAndSpeak(new MaskMessage("请说出正确的电话号码", MaskMessage.UserType.AI), true);
            } catch (RuntimeException e) {
                LocalCallStatusUtil.getInstance().setCalling(false);
                LogUtils.debug("NumberCallListener call failed: " + e);
            }
            return true;
        }
    }

    private IM800RateManager rateManager;

    /**
     * Registered in onCreateView and removed in onDestroy, and it only logs table updates.
     */
    private IM800RateManager.RateListener rateUpdateListener = new IM800RateManager.RateListener() {
        @Override
        public void onRateTableUpdated(IM800RateManager iM800RateManager) {
            LogUtils.debug("回掉onRateTableUpdated");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_dialing_fragment, container, false);


        sdk = M800SDK.getInstance();
        rateManager = M800SDK.getInstance().getRateManager();
        // The update is requested first, and the readiness that follows is only logged. Nothing
        // waits for the table.
        rateManager.updateRates(getActivity());
        boolean rateTableReady = rateManager.isRateTableReady();
        LogUtils.debug("DialingActivity.needUpdate" + rateTableReady);
        phoneNumberView = (TextView) view.findViewById(R.id.dialing_phone);
        // The watcher is attached before any digit can be entered, so every keypad append passes
        // through it.
        phoneNumberView.addTextChangedListener(phoneTextWatcher);
        IM800RateManager.ChargingRateType[] rateTypes = IM800RateManager.ChargingRateType.values();
        IM800RateManager.ChargingRateType rateType = rateTypes[0];
        boolean listenerAdded = rateManager.addListener(rateUpdateListener);
        LogUtils.debug("DialingActivity.boolean" + listenerAdded);
        String name = rateType.name();
        LogUtils.debug("DialingActivity.IM800RateManager" + rateTypes + "name" + name);
        LogUtils.debug("DialingActivity" + rateManager.getRates(IM800RateManager.ChargingRateType.OFFNET_CALL, "zh_cn"));
        // initViews calls updateRates, which reads rateManager, so initViews must come after
        // rateManager is assigned above.
        initViews(view);
        return view;
    }

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Groups the number 3-4-4 by adding a space when a single typed character brings the
            // length to 3 or 8: "123" becomes "123 ", and "123 4567" becomes "123 4567 ". The
            // nested setText reports its whole text as changed, so count is not 1 there and this
            // branch does not run again.
            if (count == 1) {
                int length = s.toString().length();
                if (length == 3 || length == 8) {
                    phoneNumberView.setText(s + " ");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void initViews(View view) {
        // The balance is read once, when the views are built, and is not refreshed on resume.
        balance = (float) M800SDK.getInstance().getCreditManager().getBalance();
        finishButton = (ImageView) view.findViewById(R.id.dialing_finish);
        finishButton.setOnClickListener(this);
        callButton = (ImageView) view.findViewById(R.id.iv_call);
        deleteButton = (ImageView) view.findViewById(R.id.call_number_delete);
        view.findViewById(R.id.btn_0).setOnClickListener(this);
        view.findViewById(R.id.btn_1).setOnClickListener(this);
        view.findViewById(R.id.btn_2).setOnClickListener(this);
        view.findViewById(R.id.btn_3).setOnClickListener(this);
        view.findViewById(R.id.btn_4).setOnClickListener(this);
        view.findViewById(R.id.btn_5).setOnClickListener(this);
        view.findViewById(R.id.btn_6).setOnClickListener(this);
        view.findViewById(R.id.btn_7).setOnClickListener(this);
        view.findViewById(R.id.btn_8).setOnClickListener(this);
        view.findViewById(R.id.btn_9).setOnClickListener(this);
        view.findViewById(R.id.dialx).setOnClickListener(this);
        view.findViewById(R.id.btn_10).setOnClickListener(this);

        deleteButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        updateRates();
    }

    /**
     * Does nothing once rateManager is null, which is the case after onDestroy.
     */
    private void updateRates() {
        if (rateManager != null) {
            rateManager.isRateTableExpired();
            rateManager.isRateTableReady();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialing_finish:
                getActivity().finish();
                break;
            case R.id.btn_1:
                appendDigit("1");
                break;
            case R.id.btn_2:
                appendDigit("2");
                break;
            case R.id.btn_3:
                appendDigit("3");
                break;
            case R.id.btn_4:
                appendDigit("4");
                break;
            case R.id.btn_5:
                appendDigit("5");
                break;
            case R.id.btn_6:
                appendDigit("6");
                break;
            case R.id.btn_7:
                appendDigit("7");
                break;
            case R.id.btn_8:
                appendDigit("8");
                break;
            case R.id.btn_9:
                appendDigit("9");
                break;
            case R.id.dialx:
                appendDigit("*");
                break;
            case R.id.btn_0:
                appendDigit("0");
                break;
            case R.id.btn_10:
                appendDigit("#");
                break;
            case R.id.iv_call:

                LocalCallStatusUtil.getInstance().setCalling(true);
                // The number is dialled exactly as shown, including the spaces added while typing.
                // "#" is encoded, or it would start the URI's fragment and be dropped.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(phoneNumberView.getText().toString(), " ")));
                startActivity(intent);
                break;
            case R.id.call_number_delete:
                // Removes the last character, which may be a grouping space, and leaves empty text
                // unchanged. setText reports the whole new text as changed, so the watcher's count
                // equals the new length and never meets its test of one character at length 3 or
                // 8.
                String number = phoneNumberView.getText().toString();
                if (number.length() != 0) {
                    number = number.substring(0, number.length() - 1);
                    phoneNumberView.setText(number);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before rateManager is set to null, because afterwards the
        // reference needed to unregister it would be gone.
        rateManager.removeListener(rateUpdateListener);
        rateManager = null;
    }
}
