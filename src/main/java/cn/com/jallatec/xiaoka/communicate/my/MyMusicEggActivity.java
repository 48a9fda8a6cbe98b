/*
 * Shows the user's music eggs on two pages, met and placed, in a ViewPager driven by a TabLayout.
 * initViews must run before initPager, which builds the two fragments and their titles, attaches
 * the adapter and links tabs and pages both ways. Paging to the first page enables the right-swipe
 * exit gesture, and paging elsewhere disables it.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.my.myfragment.BuryMusicEggFragment;
import cn.com.jallatec.xiaoka.communicate.my.myfragment.MeetMusicEggFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 我的音乐彩蛋
 */

public class MyMusicEggActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private List<String> titles;
    TabLayout tabLayout;
    private LinkedList<String> pendingTitles = new LinkedList<>();
    private int currentIndex = 0;

    /**
     * The page count comes from titles and each page from fragments at the same index, so both
     * lists must have the same length and be filled before the adapter is attached.
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle2("我的音乐彩蛋");
        initViews();
        initPager();
    }

    /**
     * Sets the layout and finds tabLayout and viewPager. It must run before initPager, which
     * uses both.
     */
    private void initViews() {
        setContentView(R.layout.activity_my_music_egg);
        tabLayout = (TabLayout) findViewById(R.id.tl);
        viewPager = (ViewPager) findViewById(R.id.message_viewpager);
    }

    /**
     * Fragments and titles are added in the same order, so position 0 is the met page and position
     * 1 the placed page.
     */
    private void initPager() {
        MeetMusicEggFragment meetMusicEggFragment = new MeetMusicEggFragment();
        BuryMusicEggFragment buryMusicEggFragment = new BuryMusicEggFragment();
        fragments = new ArrayList<>();
        fragments.add(meetMusicEggFragment);
        fragments.add(buryMusicEggFragment);
        titles = new ArrayList<>();
        titles.add("碰到的彩蛋");
        titles.add("投放的彩蛋");
        viewPager.setAdapter(pagerAdapter);
        // Creates one tab per adapter page, labelled with getPageTitle.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        TabLayout.TabLayoutOnPageChangeListener tabListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        // Pager swipes move the selected tab; onTabSelected covers the other direction.
        viewPager.addOnPageChangeListener(tabListener);
        // In the support ViewPager this single listener is held apart from the list that
        // addOnPageChangeListener fills, so the tab listener added above still receives page
        // changes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    //在第一个页面的时候才允许右滑退出手势
                    enableSlideRight();
                } else {
                    //在其他界面都禁止右滑退出
                    disableSlideRight();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tab taps come back to onTabSelected, which moves the pager to the tapped tab's position.
        tabLayout.setOnTabSelectedListener(MyMusicEggActivity.this);
        // Starts on the met page.
        viewPager.setCurrentItem(0);
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        //选中tab
        this.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //取消选中TAB
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
