/*
 * Starts playback as soon as the screen is created; without a "url" extra the player stays empty
 * with its controls attached.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

/**
 * Plays a chat video (extra "url", a file path or an address) with the standard controls.
 */
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        String url = getIntent().getStringExtra("url");
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // MediaController supplies play, pause and seek controls for the VideoView.
        videoView.setMediaController(new MediaController(this));
        if (url != null) {
            // Uri.parse takes the string as given; start asks the VideoView to play once the
            // source is prepared.
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }
}
