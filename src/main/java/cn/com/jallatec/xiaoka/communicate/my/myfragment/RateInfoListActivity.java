/*
 * Shows the charging-rate screen. A user who has signed up with the M800 SDK sees a pager with one
 * page per charging-rate type. Anyone else sees the top bar and a login prompt whose button opens
 * MLoginActivity.
 */
package cn.com.jallatec.xiaoka.communicate.my.myfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;

import com.m800.sdk.M800SDK;
import com.m800.sdk.rate.IM800RateManager;

public class RateInfoListActivity extends BaseActivity{
    private LinearLayout topBarLayout2,loginLayout;
    private Button loginButton;
    private ImageButton backButton;
    private TextView titleText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_rate_info_list_activity);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        if(viewPager != null){
            // Uses the support fragment manager, because the pager adapter works with support
            // fragments.
            viewPager.setAdapter(new ChargingRatePagerAdapter(getSupportFragmentManager()));
        }
        topBarLayout2 = (LinearLayout) findViewById(R.id.ll_base_topbar);
        setTitleBackground(topBarLayout2, null);
        backButton = (ImageButton) findViewById(R.id.iv_top_back);
        titleText = (TextView) findViewById(R.id.tv_top_center);
        loginLayout = (LinearLayout) findViewById(R.id.autodeng);
        titleText.setText("话费标准");
        // Signed-up users see the rate pages without the top bar. Everyone else sees the top bar
        // and the login prompt, and the pager stays hidden.
        if(M800SDK.getInstance().hasUserSignedUp()){
            loginLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            topBarLayout2.setVisibility(View.GONE);
        }else {
            topBarLayout2.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
            loginButton = (Button) findViewById(R.id.btn_deng);
            // The login button is looked up and wired only in the signed-out branch, and onClick
            // routes it to the login screen.
            loginButton.setOnClickListener(this);
        }

    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.btn_deng:
                Intent intent=new Intent(this, MLoginActivity.class);
                startActivity(intent);
                break;
        }
    }

    private class ChargingRatePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Holds one page per ChargingRateType constant, in declaration order, so the page count
         * follows the enum and position 0 is the first constant.
         */
        private IM800RateManager.ChargingRateType[] chargingRateTypes = IM800RateManager.ChargingRateType.values();

        public ChargingRatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter may destroy off-screen fragments and request them again,
            // so a new fragment is built for the type on each call.
            return StateFragment.newInstance(chargingRateTypes[position]);
        }

        @Override
        public int getCount() {
            return chargingRateTypes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are the raw enum constant names.
            return chargingRateTypes[position].name();
        }
    }
}
