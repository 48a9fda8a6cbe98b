/*
 * A two-page record screen with a custom title bar that holds a back icon, two tab labels and a
 * calendar icon. Tapping a tab label and swiping the pager both end in the same pair of background
 * changes, so the highlighted label always matches the visible page. The calendar icon opens
 * ChooseMonthActivity, and the back icon finishes this screen.
 */
package cn.com.jallatec.xiaoka.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.pay.adapter.FragmentTabAdapter;
import cn.com.jallatec.xiaoka.pay.fragment.FeesRecordFragment;

import java.util.ArrayList;
import java.util.List;

public class FeesAndRechargeRecordActivity extends BaseActivity {
	
	private ImageView backButton;
	private TextView feesButton;
	private TextView rechargeButton;
	private ImageView calendarButton;
	private ViewPager viewPager;
	private List<Fragment> fragments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化界面
		initView();
	}
	
	private void initView() {
		setContentView(R.layout.activity_fees_and_recharge_record);
		
		// Views inside the custom title bar are looked up on titleBarView itself, while the pager
		// comes from the activity's own content layout.
		View  titleBarView = View.inflate(this, R.layout.title_fees_and_recharge, null);
        setTopTitle(titleBarView);
		
		backButton = (ImageView) titleBarView.findViewById(R.id.iv_back);
		feesButton = (TextView) titleBarView.findViewById(R.id.tv_fees_btn);
		rechargeButton = (TextView) titleBarView.findViewById(R.id.tv_recharge_btn);
		calendarButton = (ImageView) titleBarView.findViewById(R.id.iv_calendar);
		viewPager = (ViewPager) findViewById(R.id.vp_fees_and_recharge);
		
		// The listeners are instance field initializers, so they already exist when the
		// constructor finishes, well before onCreate runs.
		backButton.setOnClickListener(backListener);
		feesButton.setOnClickListener(feesListener);
		rechargeButton.setOnClickListener(rechargeListener);
		calendarButton.setOnClickListener(calendarListener);
		
		// Both pages are FeesRecordFragment instances. List order fixes page 0 as the fees tab and
		// page 1 as the recharge tab, and the index checks below rely on that order.
		fragments = new ArrayList<Fragment>();
		FeesRecordFragment feesRecordFragment = new FeesRecordFragment();
		FeesRecordFragment rechargeRecordFragment = new FeesRecordFragment();
		fragments.add(feesRecordFragment);
		fragments.add(rechargeRecordFragment);
		FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(pageChangeListener);
	}
	
	/**
	 * Only onPageSelected does work: it keeps the tab backgrounds in step when the user swipes
	 * instead of tapping a label.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {
        	// Index 0 makes the left label blue and the right one transparent; index 1 does the
        	// reverse. Any other index leaves both labels as they are, but only two pages exist.
        	if (index == 0) {
        		feesButton.setBackgroundResource(R.drawable.bg_left_half_round_corner_bule_rect);
        		rechargeButton.setBackgroundResource(R.drawable.bg_right_half_round_corner_trans_rect);
			} else if (index == 1) {
				feesButton.setBackgroundResource(R.drawable.bg_left_half_round_corner_trans_rect);
				rechargeButton.setBackgroundResource(R.drawable.bg_right_half_round_corner_bule_rect);
			}
        }
	};
	
	View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FeesAndRechargeRecordActivity.this.finish();
		}
	};
	
	View.OnClickListener feesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The backgrounds are set here directly as well. When the page actually changes, the
            // pager also calls onPageSelected, which sets the same backgrounds again.
            viewPager.setCurrentItem(0);
            feesButton.setBackgroundResource(R.drawable.bg_left_half_round_corner_bule_rect);
            rechargeButton.setBackgroundResource(R.drawable.bg_right_half_round_corner_trans_rect);
        }
    };
    
    View.OnClickListener calendarListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    // No extras are sent, and the month chosen there is written to shared preferences
		    // rather than returned as an activity result.
		    Intent intent = new Intent(FeesAndRechargeRecordActivity.this, ChooseMonthActivity.class);
		    startActivity(intent);
		}
	};
    
    View.OnClickListener rechargeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(1);
            feesButton.setBackgroundResource(R.drawable.bg_left_half_round_corner_trans_rect);
            rechargeButton.setBackgroundResource(R.drawable.bg_right_half_round_corner_bule_rect);
        }
    };
}
