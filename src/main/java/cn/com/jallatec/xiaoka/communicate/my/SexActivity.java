/*
 * Lets the user pick male or female and saves the choice to their profile through the SDK's
 * UserProfileService. onCreate reads the current value from the "sex" intent extra (0 male, 1
 * female, -1 none) into both originalSex and selectedSex. initViews then marks the current row and
 * wires the two row listeners. Each row tap, and the top-right button handled in onClick, leads
 * into saveGender, which only calls updateGender when selectedSex differs from originalSex and
 * finishes the activity once the update succeeds.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

import com.m800.sdk.M800SDK;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800UserProfile;

public class SexActivity extends BaseActivity {
    private UserProfileService accountManager;
    private IM800UserProfile.Gender gender;
    private RelativeLayout manRow;
    private RelativeLayout womanRow;

    /**
     * Indexed by selectedSex, so 0 maps to Male and 1 to Female; saveGender indexes it only after
     * ruling out -1.
     */
    private IM800UserProfile.Gender[] genders = {IM800UserProfile.Gender.Male, IM800UserProfile.Gender.Female};
    private ImageView manImage;
    private ImageView womanImage;
    /**
     * The value passed in by the caller, kept unchanged so saveGender can tell whether the
     * selection moved.
     */
    int originalSex = -1;
    private int selectedSex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choice_sex);
        accountManager = M800SDK.getInstance().getAccountManager();
        setTitle2("性别");
        this.originalSex = getIntent().getIntExtra("sex", -1);
        LogUtils.debug("sex=" + originalSex);
        // The selection starts at the passed value, so a tap only counts when it picks the option
        // not already chosen.
        selectedSex = originalSex;
        initViews();
    }

    private void initViews() {
        manRow = (RelativeLayout) findViewById(R.id.rl_man);
        womanRow = (RelativeLayout) findViewById(R.id.rl_woman);
        manImage = (ImageView) findViewById(R.id.iv_man);
        womanImage = (ImageView) findViewById(R.id.iv_woman);
        if (selectedSex == 0) {
            //男
            manImage.setImageResource(R.mipmap.yes);
        } else if (selectedSex == 1) {
            //女
            womanImage.setImageResource(R.mipmap.yes);
        }

        manRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the selection is not already male, so a second tap on the same
                // row sends no second update.
                if (selectedSex == 1 || selectedSex == -1) {
                    selectedSex = 0;
                    // The other row's check is hidden with GONE, while the image resource set on
                    // it in initViews stays in place.
                    womanImage.setVisibility(View.GONE);
                    manImage.setVisibility(View.VISIBLE);
                    manImage.setImageResource(R.mipmap.yes);
                    saveGender();
                }
            }
        });
        womanRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSex == 0 || selectedSex == -1) {
                    selectedSex = 1;
                    manImage.setVisibility(View.GONE);
                    womanImage.setVisibility(View.VISIBLE);
                    womanImage.setImageResource(R.mipmap.yes);
                    saveGender();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_top_right:
                if (NetworkUtil.isConnected(getApplicationContext())) {
                    // Network state is checked only on this path; the row taps call saveGender
                    // directly.
                    saveGender();
                } else {
                    Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void saveGender() {

        // With no choice made (-1) there is nothing to save, so the screen just closes.
        if (selectedSex == -1) {
            finish();
        } else {

            gender = genders[selectedSex];
            LogUtils.debug("newGender=" + selectedSex + ", oldGender=" + originalSex);
            // When the choice equals the original value no request is sent and the activity stays
            // open.
            if (originalSex != selectedSex) {
                showLoading();
                accountManager.updateGender(gender, new UserProfileService.ProfileUpdateListener() {
                    @Override
                    public void onSuccess() {
                        // hideLoading runs first in both callbacks, pairing with the showLoading
                        // above.
                        hideLoading();
                        LogUtils.debug("保存成功" + String.valueOf(gender));
                        finish();
                    }

                    @Override
                    public void onError(M800PacketError error, String message) {
                        hideLoading();
                        // On failure the activity stays open with the new selection kept, so the
                        // top-right button can resend it; tapping the same row again does nothing.
                        Toast.makeText(getApplicationContext(), "保存失败" + error, Toast.LENGTH_LONG).show();

                    }
                });
            }
        }
    }

}
