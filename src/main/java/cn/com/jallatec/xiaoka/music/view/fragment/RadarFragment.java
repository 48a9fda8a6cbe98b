/*
 * Shows the radar page in one of two states: an idle state with an animated background and a
 * start-search area, or a playing state with the current radar track's title and cover over a
 * static background. createContentView builds the views, and onResume calls updatePlayingView,
 * which picks the state from the shared AudioPlayService. The start-search area and the restart
 * text both run startRadarSearch. That method opens RadarSearchActivity only from the callback it
 * hands to the host BaseActivity's network check. Tapping the cover opens PlaySearchActivity.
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
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.RadarSearchActivity;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class RadarFragment extends BaseFragment{

    /**
     * Set in onCreateView before super is called, because createContentView inflates with this
     * field and receives no inflater of its own.
     */
    private LayoutInflater inflater;
    private LinearLayout playingLayout;
    private ImageView logoAlbum;
    private TextView songText;
    private TextView restartText;
    /**
     * 开始搜索
     */
    private RelativeLayout startSearchLayout;
    private ImageView radarBgGif;
    private ImageView radarBg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createContentView() {
        // Inflated with a null parent, so the root element's XML layout params are not resolved
        // against a container here.
        View view = inflater.inflate(R.layout.fragment_radar, null);
        radarBg = (ImageView) view.findViewById(R.id.radar_bg);
        radarBgGif = (ImageView) view.findViewById(R.id.radar_bg_gif);
        startSearchLayout = (RelativeLayout) view.findViewById(R.id.rl_start_search);
        playingLayout = (LinearLayout) view.findViewById(R.id.ll_playing);
        logoAlbum = (ImageView) view.findViewById(R.id.logo_album2);
        songText = (TextView) view.findViewById(R.id.song);
        restartText = (TextView) view.findViewById(R.id.restart);
        startSearchLayout.setOnClickListener(clickListener);
        logoAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BaseApplication.getAppContext(), PlaySearchActivity.class));
            }
        });
        // Starts in the idle state. The playing row and the static background stay hidden until
        // updatePlayingView finds radar playback.
        playingLayout.setVisibility(View.GONE);
        radarBg.setVisibility(View.GONE);
        restartText = (TextView) view.findViewById(R.id.restart);
        restartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRadarSearch();
            }
        });
        // Plays the radar_bg resource as an animated GIF in the idle background;
        // DiskCacheStrategy.SOURCE caches only the undecoded source data.
        Glide.with(BaseApplication.getAppContext()).load(R.mipmap.radar_bg).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(radarBgGif);
        return view;
    }

    @Override
    public void loadData() {

    }

    /**
     * Used by the start-search area; the restart text has its own listener that calls the same
     * method.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startRadarSearch();
        }
    };

    /**
     * 点击开始扫描时检测网络，有网络时开始扫描
     */
    public void startRadarSearch() {
        FragmentActivity activity = getActivity();
        // With no activity (detached) or a host that is not a BaseActivity, the tap does nothing.
        // The search page opens only from the Lifecycle.start callback given to
        // checkNetworkBeforePlay.
        if(activity != null && activity instanceof BaseActivity)  {
            ((BaseActivity)activity).checkNetworkBeforePlay(new Lifecycle() {
                @Override
                public void start() {
                    openRadarSearch();
                }
            });
        }
    }

    /**
     * 跳转到雷达搜索页面
     */
    private void openRadarSearch() {
        startActivity(new Intent(BaseApplication.getAppContext(), RadarSearchActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so radar playback started or stopped on another
        // page changes the layout here.
        updatePlayingView();
    }

    /**
     * Radar play type plus a current track gives the playing state; any other case gives the idle
     * state. When the service is null, nothing changes and the views keep their last state. Each
     * view is null-checked because this public method can run before createContentView has built
     * them.
     */
    public void updatePlayingView(){
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        if (audioPlayService != null) {
            // For example, RECOMMEND playback, or RADAR with no current track, takes the else
            // branch and shows the start-search area.
            if (audioPlayService.getPlayType() == PlayerConstant.PlayType.RADAR && audioPlayService.getCurrentAudio() != null) {
                LogUtils.debug("RadioFragment  RECOMMEND");

                AudioBean musicbean = audioPlayService.getCurrentAudio();
                // A track change can come before the page has its views.
                if (songText != null) {
                    // A null or empty title shows the fixed fallback text instead.
                    songText.setText(StringUtil.isNotEmpty(musicbean.title) ? musicbean.title : "未知");
                }
                // With a cover URL, Glide loads it and shows radio_default until it arrives;
                // without one, radio_default is set directly so an earlier cover does not linger.
                if(StringUtil.isNotEmpty(musicbean.cover) && logoAlbum != null){
                    Glide.with(BaseApplication.getAppContext()).load(musicbean.cover).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.mipmap.radio_default).into(logoAlbum);
                }else if (logoAlbum != null) {
                    logoAlbum.setImageResource(R.mipmap.radio_default);
                }
                if(playingLayout != null) {
                    playingLayout.setVisibility(View.VISIBLE);
                }
                if(radarBg != null) {
                    radarBg.setVisibility(View.VISIBLE);
                }
                if(startSearchLayout != null) {
                    startSearchLayout.setVisibility(View.GONE);
                }
            } else {
                // Restores the idle layout: the playing row and static background are hidden and
                // the start-search area is shown again.
                LogUtils.debug("RadioFragment  not RECOMMEND");
                if(playingLayout != null) {
                    playingLayout.setVisibility(View.GONE);
                }
                if(radarBg != null) {
                    radarBg.setVisibility(View.GONE);
                }
                if(startSearchLayout != null) {
                    startSearchLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
