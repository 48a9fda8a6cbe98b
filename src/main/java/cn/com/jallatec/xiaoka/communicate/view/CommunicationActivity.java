/*
 * Hosts three tabs — call log, messages and contacts — in a ViewPager kept in sync with a
 * TabLayout. It sends voice command results to whichever page is current. onResume registers reply
 * handlers and a search checker with IflytekOrderHandler under numeric codes, and onPause calls
 * clearListener. The page handlers and the search checker re-read the current page and do nothing
 * while logged out; the two close handlers skip that check. A "START_TAB_NUB" extra picks the tab
 * in both onCreate and onNewIntent, and the phone button opens DialingActivity.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.ContactsFragment;
import cn.com.jallatec.xiaoka.communicate.view.fragment.DianFragment;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CommunicationActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private DianFragment dianFragment;
    private SmsFragment smsFragment;
    private ContactsFragment contactsFragment;
    private ViewPager viewPager;
    private ImageView phoneButton;
    private TabLayout tabLayout;
    /**
     * getCount returns this size, so it must hold exactly one title per fragment, in page order.
     */
    private LinkedList<String> titles = new LinkedList<>();
    /**
     * Index equals page position. instantiateItem overwrites entries with the instances actually
     * attached.
     */
    private List<Fragment> fragments;
    private int currentTab;
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        // Left empty, so the adapter never detaches a page. Fragments stay attached and the cached
        // fragment fields stay valid.
        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem may return a fragment the FragmentManager already holds, for
            // example after recreation, instead of the one from getItem. Storing it back keeps the
            // fields pointing at the shown instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            switch (position) {
                case 0:
                    dianFragment = (DianFragment) fragment;
                    break;
                case 1:
                    smsFragment = (SmsFragment) fragment;
                    break;
                case 2:
                    contactsFragment = (ContactsFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The map is rebuilt on every resume. The codes are the keys IflytekOrderHandler uses to
        // pick a handler, and each handler targets whichever page is current when it runs.
        HashMap<Integer, TextHandler> replyCallbacks = new HashMap<Integer, TextHandler>();
        replyCallbacks.put(6101, new PickItemHandler());
        replyCallbacks.put(2101, new ForceCloseHandler());
        replyCallbacks.put(4101, new NextPageHandler());
        replyCallbacks.put(4102, new PreviousPageHandler());
        replyCallbacks.put(9101, new SafeCloseHandler());
        replyCallbacks.put(10010, new ScrollToTopHandler());
        replyCallbacks.put(10011, new ScrollToBottomHandler());
        HashMap<Integer, TextChecker> queryCallbacks = new HashMap<Integer, TextChecker>();
        queryCallbacks.put(1101, new SearchHandler());
        IflytekOrderHandler.getInstance().addReplyCallbacks(replyCallbacks);
        // The search checker is registered separately from the reply handlers, through
        // setListener.
        IflytekOrderHandler.getInstance().setListener(queryCallbacks);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls clearListener while the activity is paused, undoing setListener from onResume.
        IflytekOrderHandler.getInstance().clearListener();
    }

    private class PickItemHandler implements TextHandler {
        @Override
        public void handle(String order) {
            if (!LoginUtil.isLoggedIn()) return;
            // currentTab is re-read from the pager on each command, so the order goes to the page
            // being shown: 0 selects in the call log, 1 opens a chat and 2 places a call.
            currentTab = viewPager.getCurrentItem();
            switch (currentTab) {
                case 0:
                    dianFragment.selectByVoice(order);
                    break;
                case 1:
                    smsFragment.openChatByOrder(order);
                    break;
                case 2:
                    contactsFragment.callByVoice(order);
                    break;
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    private class ForceCloseHandler implements TextHandler {
        @Override
        public void handle(String text) {
            // There is no login check here, unlike the page handlers, so this closes the screen in
            // any state.
            CommunicationActivity.this.finish();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private class NextPageHandler implements TextHandler {

        @Override
        public void handle(String text) {
            if (!LoginUtil.isLoggedIn()) return;
            currentTab = viewPager.getCurrentItem();
            switch (currentTab) {
                case 0:
                    dianFragment.nextPage();
                    break;
                case 1:
                    smsFragment.nextPage();
                    break;
                case 2:
                    contactsFragment.pageDown();
                    break;
            }
        }
    }

    private class PreviousPageHandler implements TextHandler {

        @Override
        public void handle(String text) {
            if (!LoginUtil.isLoggedIn()) return;
            currentTab = viewPager.getCurrentItem();
            switch (currentTab) {
                case 0:
                    dianFragment.previousPage();
                    break;
                case 1:
                    smsFragment.previousPage();
                    break;
                case 2:
                    contactsFragment.pageUp();
                    break;
            }
        }
    }

    private class SafeCloseHandler implements TextHandler {
        @Override
        public void handle(String text) {
            // Same as ForceCloseHandler, except that an exception from finish() is logged instead
            // of thrown.
            try {
                CommunicationActivity.this.finish();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    }

    private class ScrollToTopHandler implements TextHandler {
        @Override
        public void handle(String text) {
            if (!LoginUtil.isLoggedIn()) return;
            currentTab = viewPager.getCurrentItem();
            switch (currentTab) {
                case 0:
                    dianFragment.scrollToTop();
                    break;
                case 1:
                    smsFragment.scrollToTop();
                    break;
                case 2:
                    contactsFragment.scrollToTop();
                    break;
            }
        }
    }

    private class ScrollToBottomHandler implements TextHandler {

        @Override
        public void handle(String text) {
            if (!LoginUtil.isLoggedIn()) return;
            currentTab = viewPager.getCurrentItem();
            switch (currentTab) {
                case 0:
                    dianFragment.scrollToBottom();
                    break;
                case 1:
                    smsFragment.scrollToBottom();
                    break;
                case 2:
                    contactsFragment.scrollToBottom();
                    break;
            }
        }
    }

    private class SearchHandler implements TextChecker {
        @Override
        public boolean check(String message) {
            // Both return paths give false, whether or not a search ran. Any exception from a
            // fragment search is logged.
            try {
                if (LoginUtil.isLoggedIn()) {
                    currentTab = viewPager.getCurrentItem();
                    switch (currentTab) {
                        case 0:
                            dianFragment.searchCallLogs(message);
                            break;
                        case 1:
                            smsFragment.searchContacts(message);
                            LogUtils.info("Comminication+messageFind");
                            break;
                        case 2:
                            contactsFragment.searchContactsByVoice(message);
                            break;
                    }
                    LogUtils.info("Comminication+return");
                }
                LogUtils.info("Comminication+return1");
                return false;
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication);
        setTitle2("通讯");
        // Order matters: initViews sets viewPager, adds the fragments, fills titles and
        // attaches the adapter before the start tab below is applied.
        initViews();
        showSpeechInput();
        Intent intent = getIntent();
        // -1 is the fallback when the extra is absent.
        int startTab = intent.getIntExtra("START_TAB_NUB", -1);
        // Without "START_TAB_NUB", -1 keeps the tab 0 already chosen in initViewPager.
        if (startTab != -1) {
            viewPager.setCurrentItem(startTab);
        }
    }

    private void initTitles() {
        // Must run exactly once and in the same order as the fragments in initFragments; a second
        // call would push the count past the three fragments.
        titles.add("通话");
        titles.add("消息");
        titles.add("通讯录");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Applies the same "START_TAB_NUB" handling when an already running instance receives a
        // new intent.
        int startTab = intent.getIntExtra("START_TAB_NUB", -1);
        if (startTab != -1) {
            viewPager.setCurrentItem(startTab);
        }
    }

    private void initViewPager() {
        // The adapter is attached before setTabsFromPagerAdapter, so the tabs are built from the
        // three titles.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        TabLayout.TabLayoutOnPageChangeListener tabLayoutOnPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(tabLayoutOnPageChangeListener);
        // This single listener is kept apart from the list used by addOnPageChangeListener, so
        // both it and the tab-sync listener receive page events.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Page 0 calls onRefresh, and any other page calls showTopBar.
                if (position == 0) {
                    onRefresh();
                } else {
                    showTopBar();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tab taps move the pager, and pager moves update the tabs through the listener added
        // above, so each side follows the other.
        tabLayout.setOnTabSelectedListener(this);
        viewPager.setCurrentItem(0);
    }

    private void initViews() {
        phoneButton = (ImageView) findViewById(R.id.communication_phone);
        phoneButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.communication_viewpager);
        // A limit of 3 is more than the two other pages, so all three fragments stay created.
        viewPager.setOffscreenPageLimit(3);
        fragments = new ArrayList<>();
        tabLayout = (TabLayout) findViewById(R.id.communication_tab);
        initFragments();
    }

    /**
     * The fragments are added in the order 0 call log, 1 messages, 2 contacts. That order matches
     * the switch cases in instantiateItem and the voice handlers, and the titles are added only
     * after the fragments.
     */
    private void initFragments() {
        dianFragment = new DianFragment();
        smsFragment = new SmsFragment();
        contactsFragment = new ContactsFragment();
        fragments.add(dianFragment);
        fragments.add(smsFragment);
        fragments.add(contactsFragment);
        initTitles();
        initViewPager();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.communication_phone:
                // Opens the dialer on top of this screen without finishing it.
                Intent intent_phone = new Intent(this, DialingActivity.class);
                startActivity(intent_phone);
                break;
        }
    }
}
