/*
 * Hosts a three-page music screen (radio, radar, favorites) with matching tabs, a small play-state
 * indicator and voice-order routing. onCreate finds the views, builds the fragment and title
 * lists, attaches the pager adapter and can jump to a page named in the START_TAB_NUB extra;
 * onNewIntent repeats only that jump. While the activity is resumed, it registers handlers keyed
 * by order codes with the IflytekOrderHandler singleton, and it listens to the audio service for
 * playlist page loads and item changes. onPause clears those handlers and removes the listeners.
 * The handlers reach the fragments through fields that instantiateItem keeps pointing at the live
 * instances.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import com.bumptech.glide.Glide;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrder;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.listener.PlayItemListener;
import cn.com.jallatec.xiaoka.music.listener.PlayListPageListener;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.fragment.FavoritesFragment;
import cn.com.jallatec.xiaoka.music.view.fragment.RadarFragment;
import cn.com.jallatec.xiaoka.music.view.fragment.RadioFragment;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.view.PlayerDialogs;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MusicRadioActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private ImageView phoneButton;
    ViewPager viewPager;
    ImageView backButton,mapPlayModeView,gifPlayModeView;
    FrameLayout playModeLayout;
    private LinkedList<String> searchHistory = new LinkedList();
    /**
     * Raw map from order code to TextHandler, filled in onResume and handed to addReplyCallbacks.
     * Each resume puts the same keys again, so later puts replace earlier handler objects instead
     * of adding entries.
     */
    Map messageHandlers = new HashMap();
    private int selectedTab = 0;
    TabLayout tabLayout;
    /**
     * Parallel to titles: index i is both the page position and its tab label. Both lists are
     * built in initFragments.
     */
    private ArrayList<Fragment> fragments;
    private List<String> titles;
    RadioFragment radioFragment;
    RadarFragment radarFragment;
    FavoritesFragment favoritesFragment;
    PlayListPageListener playListListener;
    PlayItemListener playStateListener;

    /**
     * The adapter reads fragments and titles each time it is called, so both lists must be
     * non-null before setAdapter.
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
        @Override
        public CharSequence getPageTitle(int position) {
            return MusicRadioActivity.this.titles.get(position);
        }

        @Override
        public int getCount() {
            return MusicRadioActivity.this.titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            return MusicRadioActivity.this.fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem can return a fragment the FragmentManager already holds, for
            // example one restored after the activity was recreated, rather than the one from
            // getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Writing the returned fragment back into the list and the typed fields keeps voice
            // handlers and listeners talking to the fragment actually on screen, not a detached
            // copy.
            MusicRadioActivity.this.fragments.set(position, fragment);
            if (fragment instanceof RadioFragment) {
                radioFragment = (RadioFragment) fragment;
            } else if (fragment instanceof RadarFragment) {
                radarFragment = (RadarFragment) fragment;
            } else if (fragment instanceof FavoritesFragment) {
                favoritesFragment = (FavoritesFragment) fragment;
            }
            return fragment;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_music_radio);
        this.initViews();
        this.initData();
        // -1 is the default when the intent has no START_TAB_NUB extra, so the pager keeps page 0.
        // This runs after initData, because the adapter must already be set for setCurrentItem
        // to take effect.
        int start = this.getIntent().getIntExtra("START_TAB_NUB", -1);
        if (start != -1) {
            viewPager.setCurrentItem(start);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int start = intent.getIntExtra("START_TAB_NUB", -1);
        if (start != -1) {
            viewPager.setCurrentItem(start);
        }

    }

    /**
     * Must run before initData, which uses the buttons, tabLayout and viewPager looked up here.
     */
    private void initViews() {
        this.showSpeechInput();
        View v = View.inflate(this, R.layout.title_music_brocast, null);
        this.setTopTitle(v);
        backButton = (ImageView) findViewById(R.id.img_back);
        phoneButton = (ImageView) findViewById(R.id.communication_phone);

        playModeLayout = (FrameLayout) findViewById(R.id.layout_play_mode);
        mapPlayModeView = (ImageView) findViewById(R.id.img_play_mode_map);
        gifPlayModeView = (ImageView) findViewById(R.id.img_play_mode_gif);
        // The animated image is loaded into gifPlayModeView only once; updatePlayStatus then just
        // swaps its visibility with mapPlayModeView. DiskCacheStrategy.SOURCE caches the source
        // data rather than transformed results.
        Glide.with(getApplicationContext()).load(Integer.valueOf(R.mipmap.yinyue)).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into
                (gifPlayModeView);

        this.findPagerViews();
    }

    public void findPagerViews() {
        this.tabLayout = (TabLayout) this.findViewById(R.id.tl);
        this.viewPager = (ViewPager) this.findViewById(R.id.message_viewpager);
    }

   /**
    * Wires the tabs and pager both ways: TabLayoutOnPageChangeListener moves the tab indicator
    * when the user swipes, and onTabSelected moves the pager when a tab is tapped.
    */
   private void setupPager() {
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setTabsFromPagerAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    enableSlideRight();
                } else {
                    disableSlideRight();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        this.tabLayout.setOnTabSelectedListener(this);

        // Starts on page 0; onCreate may then move to the START_TAB_NUB page.
        this.viewPager.setCurrentItem(0);
    }

    /**
     * List order fixes page indices: 0 radio, 1 radar, 2 favorites. The titles follow the same
     * order. playStateListener and FavoritesDeleteHandler compare against these indices, so
     * reordering here changes which fragment they act on.
     */
    public void initFragments(){
        LogUtils.debug("MusicRadioActivity  --- initData");
        radioFragment = new RadioFragment();
        radarFragment = new RadarFragment();
        favoritesFragment = new FavoritesFragment();
        this.fragments = new ArrayList();
        this.fragments.add(radioFragment);
        this.fragments.add(radarFragment);
        this.fragments.add(favoritesFragment);

        this.titles = new ArrayList();
        this.titles.add("电台");
        this.titles.add("雷达");
        this.titles.add("收藏");
    }

    /**
     * initFragments must run before setupPager, because the adapter reads fragments and titles
     * once it is attached.
     */
    private void initData() {
        LogUtils.debug("MusicRadioActivity  --- initData");
        initFragments();
        this.setupPager();
        phoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MusicRadioActivity.this.startActivity(new Intent(MusicRadioActivity.this, SearchActivity.class));
            }

        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MusicRadioActivity.this.finish();
            }

        });
        // Opens the player dialog through a static call; no state from this activity is passed.
        playModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerDialogs.show();
            }
        });

        // A playlist page load can change the playlist size, for example from zero to some items,
        // so the indicator is recomputed on every load.
        playListListener = new PlayListPageListener() {
            @Override
            public void onPlayListPageLoaded(int page, int totalPages, List<AudioBean> pageItems, int totalItemCount) {
                updatePlayStatus();
            }
        };

        // Refreshes the playing view only when page 0 or 1 is current. When the favorites page (2)
        // is current, nothing is updated.
        playStateListener = new PlayItemListener() {
            @Override
            public void onPlayItemChanged(AudioBean audio, int position) {
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        radioFragment.updatePlayingView();
                        break;
                    case 1:
                        radarFragment.updatePlayingView();
                        break;
                }
            }
        };

    }

    /**
     * Three outcomes: an empty playlist hides the whole indicator; a non-empty list shows the gif
     * while playing and the static image otherwise. With no service, the views keep their current
     * state.
     */
    private void updatePlayStatus() {
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        if (service != null) {
            LogUtils.debug("updateImgPlaying MusicRadioActivity service=" + service);
            if (service.getPlayListSize() > 0) {
                playModeLayout.setVisibility(View.VISIBLE);
                if (service.isPlaying()) {
                    LogUtils.debug("MusicRadioActivity--- gif");
                    mapPlayModeView.setVisibility(View.GONE);
                    gifPlayModeView.setVisibility(View.VISIBLE);
                } else {
                    LogUtils.debug("MusicRadioActivity--- map");
                    gifPlayModeView.setVisibility(View.GONE);
                    mapPlayModeView.setVisibility(View.VISIBLE);
                }
            } else {
                playModeLayout.setVisibility(View.GONE);
            }

        }

    }

    @Override
    protected void onResume() {
        // Read before the handlers are registered. If it is null, the play listeners are not added
        // on this resume and updatePlayStatus changes nothing.
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        LogUtils.debug("MusicRadioActivity onResume");
        super.onResume();
        //注册语音指令处理器,以指令码为键
        Map localHandlers = new HashMap();
        this.messageHandlers.put(IflytekOrder.GO_BACK_SEND, new OpenHomeHandler());
        localHandlers.put(IflytekOrder.BLURRED_SEARCH_KEYS, new FavoriteSearchHandler());
        this.messageHandlers.put(IflytekOrder.NEXT_PAGE_SEND, new FavoritesSecondHandler());
        this.messageHandlers.put(IflytekOrder.PAST_PAGE_SEND, new FavoritesFirstHandler());
        this.messageHandlers.put(IflytekOrder.BACK_SEND, new CloseHandler());
        this.messageHandlers.put(IflytekOrder.THE_ONE, new FavoritesSpeechHandler());
        this.messageHandlers.put(IflytekOrder.MUISC_RADOM_SCENES, new PlayNextHandler());
        this.messageHandlers.put(10010, new FavoritesRefreshHandler());
        LogUtils.debug("MusicRadioActivity.onResume");
        this.messageHandlers.put(IflytekOrder.BACK_SEND, new CloseHandler());
        // RADIO_START and PLAYINGT_RADIO both map to radio toggling, each through its own handler
        // instance.
        this.messageHandlers.put(IflytekOrder.RADIO_START, new RadioToggleHandler());
        this.messageHandlers.put(IflytekOrder.PLAYINGT_RADIO, new RadioToggleHandler());
        this.messageHandlers.put(IflytekOrder.RADAR_START, new RadarRefreshHandler());
        this.messageHandlers.put(IflytekOrder.EXIT_ACTIVITY, new CloseSafelyHandler());
        this.messageHandlers.put(10011, new FavoritesDeleteHandler());
        // Registration happens on every resume and is cleared in onPause, so voice orders reach
        // these handlers only while the activity is in the foreground.
        IflytekOrderHandler.getInstance().addReplyCallbacks(this.messageHandlers);
        IflytekOrderHandler.getInstance().setListener(localHandlers);

        // The play listeners are removed while paused, so the indicator is refreshed here to catch
        // changes made in the meantime.
        updatePlayStatus();
        if (service != null) {
            service.addPlayStateListener(playListListener);
            service.addAudioChangeListener(playStateListener);
        }

    }

    @Override
    protected void onPause() {
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        LogUtils.debug("MusicRadioActivity onPause");
        super.onPause();
        // Clears both registrations with the singleton; the messageHandlers field keeps its
        // entries for the next resume.
        IflytekOrderHandler.getInstance().clearListener();
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
        if (service != null) {
            // Removes the same listener instances that onResume added, since both are created once
            // in initData.
            service.removeAudioChangeListener(playStateListener);
            service.removePlayStateListener(playListListener);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab taps drive the pager; swipes drive the tabs through the listener added in
        // setupPager.
        this.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Registered for RADIO_START and PLAYINGT_RADIO.
     */
    class RadioToggleHandler implements TextHandler {
        @Override
        public void handle(String orderText) {
            AudioPlayService service = PlayServiceHelper.getAudioPlayService();
            // Branches on the current playback state: updatePlayingView while playing, startRadio
            // otherwise.
            if (service != null && service.isPlaying()) {
                radioFragment.updatePlayingView();
            } else {
                radioFragment.startRadio();
            }
        }
    }

    class RadarRefreshHandler implements TextHandler {
        @Override
        public void handle(String orderText) {
            // Uses the radar fragment field that instantiateItem keeps current, whatever page is
            // showing.
            radarFragment.startRadarSearch();
        }
    }

    class FavoritesDeleteHandler implements TextHandler {
        @Override
        public void handle(String orderText) {
            // Scrolls the favorites list to the bottom only when page 2 is current; on any other
            // page the order is ignored.
            switch (viewPager.getCurrentItem()) {
                case 2:
                    favoritesFragment.scrollToBottom();
                    break;
            }
        }
    }

    class FavoritesRefreshHandler implements TextHandler {
        @Override
        public void handle(String orderText) {
            // Scrolls the favorites list to the top whatever page is current.
            favoritesFragment.scrollToTop();
        }
    }

    private class PlayNextHandler implements TextHandler {
        @Override
        public void handle(String orderText) {
            playNext();
        }
    }

    /**
     * Picks a uniformly random playlist index rather than the following one. For example, with 5
     * items the index is 0 to 4 and may equal the current position.
     */
    private void playNext() {
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        // The empty-list check also keeps nextInt from receiving a bound of 0, which throws
        // IllegalArgumentException.
        if (service == null || service.getPlayListSize() == 0) {
            return;
        }
        int pos = 0;
        int listSize = service.getPlayListSize();
        pos = new Random().nextInt(listSize);
        LogUtils.debug("[PlayBrocastActivity.playNext] this.pos=" + service.getPlayPosition() + ", prepare.pos=" +
                pos);
        if (pos == -1) {
            LogUtils.debug("没有下一首了,显示加载进度条");
            return;
        }
        // Hands the chosen index to PlayController.
        PlayController.getInstance().playNext(pos);
    }

    /**
     * Registered for GO_BACK_SEND. It starts HomeActivity without finishing this activity.
     */
    class OpenHomeHandler implements TextHandler {
        OpenHomeHandler() {
        }

        @Override
        public void handle(String orderText) {
            MusicRadioActivity.this.startActivity(new Intent(MusicRadioActivity.this, HomeActivity.class));
        }
    }

    /**
     * Reports true if the text was handed to the favorites fragment without an exception. If the
     * call throws, the exception is logged and false is returned.
     */
    class FavoriteSearchHandler implements TextChecker {
        FavoriteSearchHandler() {
        }

        @Override
        public boolean check(String orderText) {
            boolean isPerformed = true;

            try {
                favoritesFragment.onBlurredSearchCallback(orderText);
            } catch (Exception e) {
                LogUtils.logException(e);
                isPerformed = false;
            }

            return isPerformed;
        }
    }

    class FavoritesSpeechHandler implements TextHandler {
        FavoritesSpeechHandler() {
        }

        @Override
        public void handle(String orderText) {
            // Passes the raw recognised text to the favorites fragment, which interprets it.
            favoritesFragment.handleVoiceOrder(orderText);
        }
    }

    class FavoritesSecondHandler implements TextHandler {
        FavoritesSecondHandler() {
        }

        @Override
        public void handle(String orderText) {
            // Registered for NEXT_PAGE_SEND and scrolls the favorites list with direction 1;
            // FavoritesFirstHandler uses 0.
            favoritesFragment.scrollByDirection(1);
        }
    }

    class FavoritesFirstHandler implements TextHandler {
        FavoritesFirstHandler() {
        }

        @Override
        public void handle(String orderText) {
            // Registered for PAST_PAGE_SEND.
            favoritesFragment.scrollByDirection(0);
        }
    }

    /**
     * Registered for BACK_SEND and simply finishes the activity.
     */
    class CloseHandler implements TextHandler {
        CloseHandler() {
        }

        @Override
        public void handle(String orderText) {
            MusicRadioActivity.this.finish();
        }
    }


    private class CloseSafelyHandler implements TextHandler {
        public CloseSafelyHandler() {
        }

        @Override
        public void handle(String orderText) {
            // Registered for EXIT_ACTIVITY. Any exception from finish is logged here instead of
            // being passed back to the caller.
            try {
                MusicRadioActivity.this.finish();
            } catch (Exception e) {
                LogUtils.logException(e);
            }

        }
    }

}
