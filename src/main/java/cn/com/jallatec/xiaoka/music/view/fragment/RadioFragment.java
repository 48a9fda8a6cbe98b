/*
 * Shows the radio page as either a start area or a playing row with the current recommended
 * track's title and cover. updatePlayingView makes that choice from the shared AudioPlayService on
 * every resume. Tapping the root layout runs startRadio, which passes a callback to the host
 * BaseActivity's network check; that callback shows the player dialog. The restart text stops
 * playback, switches to the start area and runs the same flow. The cover and title last seen in
 * updatePlayingView are kept in fields and written to shared preferences on each pause.
 */
package cn.com.jallatec.xiaoka.music.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseFragment;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlayBrocastActivity;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.view.PlayerDialogs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RadioFragment extends BaseFragment {
    /**
     * Stored in onCreateView before super is called, because createContentView inflates with this
     * field.
     */
    private LayoutInflater inflater;

    /**
     * Page-wide click target that starts the radio flow.
     */
    private RelativeLayout rootLayout2;
    private RelativeLayout startSearchLayout;
    private LinearLayout playingLayout;
    private ImageView logoAlbum;
    private TextView songText;
    private TextView restartText;
    private View rootView;
    /**
     * Cover and title of the last RECOMMEND track seen by updatePlayingView. Both are null until
     * one is seen, and the else branch does not clear them when playback changes type.
     */
    private String cachedCover = null;
    private String cachedTitle = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Written under the keys "cover" and "title" in the "sp" store on every pause, even when
        // the fields are still null.
        SpHelper.putString(getContext(), "sp", "cover", cachedCover);
        SpHelper.putString(getContext(), "sp", "title", cachedTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.debug("RadioFragment  onResume");
        // Recomputes which state to show each time the page comes back, since playback may have
        // changed elsewhere.
        updatePlayingView();

    }

    @Override
    public View createContentView() {
        // Inflated with a null parent; the root is kept in rootView for the lookups below.
        rootView = inflater.inflate(R.layout.fragment_radio, null);
        rootLayout2 = (RelativeLayout) rootView.findViewById(R.id.rl);
        playingLayout = (LinearLayout) rootView.findViewById(R.id.ll_playing);
        startSearchLayout = (RelativeLayout) rootView.findViewById(R.id.startsearch);
        logoAlbum = (ImageView) rootView.findViewById(R.id.logo_album2);
        songText = (TextView) rootView.findViewById(R.id.song);
        logoAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BaseApplication.getAppContext(), PlayBrocastActivity.class));
            }
        });
        // Hidden until updatePlayingView sees RECOMMEND playback.
        playingLayout.setVisibility(View.GONE);
        restartText = (TextView) rootView.findViewById(R.id.restart);
        restartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPlayback();
            }
        });
        // Any tap on the root layout that no child handles starts the network check and dialog, in
        // either state.
        rootLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRadio();
            }
        });
        return rootView;
    }

    /**
     * Sends a stop through PlayController and then switches the views to the search state
     * directly, since updatePlayingView only runs on resume. Finally it repeats the network check,
     * which leads to the player dialog.
     */
    public void resetPlayback() {
        Intent intent = new Intent();
        // The stop request is an Intent that carries only this action string and no extras.
        intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_STOP");
        PlayController.getInstance().play(intent);

        //重置为雷达搜索界面
        startSearchLayout.setVisibility(View.VISIBLE);
        playingLayout.setVisibility(View.GONE);
        startRadio();
    }

    @Override
    public void loadData() {

    }

    /**
     * Works like the radar page's method but checks for RECOMMEND: that type plus a current track
     * shows the playing row and hides the start area, and any other case does the reverse. When
     * the service is null, nothing changes.
     */
    public void updatePlayingView() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        if (audioPlayService != null) {
            if (audioPlayService.getPlayType() == PlayerConstant.PlayType.RECOMMEND && audioPlayService.getCurrentAudio() != null) {
                LogUtils.debug("RadioFragment  RECOMMEND");

                AudioBean musicbean = audioPlayService.getCurrentAudio();
                // Cached before the view null checks, so onPause saves the values even if the
                // views are not built yet.
                cachedCover = musicbean.cover;
                cachedTitle = musicbean.title;
                // A track change can come before the page has its views.
                if (songText != null) {
                    // A null or empty title shows the fixed fallback text.
                    songText.setText(StringUtil.isNotEmpty(musicbean.title) ? musicbean.title : "未知");
                }
                // With a cover URL, Glide loads it with radio_default as the placeholder;
                // otherwise radio_default is set directly.
                if(StringUtil.isNotEmpty(musicbean.cover) && logoAlbum != null){
                    Glide.with(BaseApplication.getAppContext()).load(musicbean.cover).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.radio_default).into(logoAlbum);
                }else if (logoAlbum != null) {
                    logoAlbum.setImageResource(R.mipmap.radio_default);
                }
                if(playingLayout != null) {
                    playingLayout.setVisibility(View.VISIBLE);
                }
                if(startSearchLayout != null) {
                    startSearchLayout.setVisibility(View.GONE);
                }
            } else {
                LogUtils.debug("RadioFragment  not RECOMMEND");
                if(playingLayout != null) {
                    playingLayout.setVisibility(View.GONE);
                }
                if(startSearchLayout != null) {
                    startSearchLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shared entry point for the root-layout tap and for resetPlayback.
     */
    public void startRadio() {
        showPlayerDialog();
    }

    private void showPlayerDialog() {
        FragmentActivity activity = getActivity();
        // Without a BaseActivity host, nothing happens. PlayerDialogs.show runs only from the
        // Lifecycle callback given to the network check.
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).checkNetworkBeforePlay(new Lifecycle() {
                @Override
                public void start() {
                    PlayerDialogs.show();
                }
            });
        }
    }

}
