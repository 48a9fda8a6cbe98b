/*
 * Hosts the play-history list fragment in the fl_play container under a custom title bar. The
 * title's delete label clears history in three places: the server copy on a background thread when
 * the user is logged in, the local play_history table, and the fragment's in-memory list. After
 * that, the fragment's empty view is shown in place of its list.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.Fragment_Play_History;
import cn.com.jallatec.xiaoka.util.LoginUtil;

public class PlayHistoryActivity extends BaseActivity {
	private FrameLayout fragmentContainer;
	TextView titleText;
	TextView deleteText;
	ImageButton backButton;
	Fragment_Play_History historyFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_history);
		View view = View.inflate(this, R.layout.title_music_history, null);
		backButton = (ImageButton) view.findViewById(R.id.img_back);
		titleText = (TextView) view.findViewById(R.id.title);
		deleteText = (TextView) view.findViewById(R.id.delete);
		setTopTitle(view);
		initLayout();
	}


	private void initLayout() {
		fragmentContainer = (FrameLayout) findViewById(R.id.fl_play);
		initHistory();
	}

	private void initHistory() {
		historyFragment = new Fragment_Play_History();
		showFragment(historyFragment);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayHistoryActivity.this.finish();
			}
		});
		deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server request runs on its own thread and is not waited for. The local clear
				// below happens immediately, whether or not the server call succeeds.
				new Thread(){
					@Override
					public void run() {
						super.run();
						if (LoginUtil.isLoggedIn()){
							ServerReqMusic.clearPlayHistory();
						}
					}
				}.start();
				PlayRecordDbUtil.clearTable("play_history");
				if (historyFragment != null){
					// Works directly on the fragment's public fields. historyFragment is assigned
					// before this listener is set, so the null check passes once the listener
					// exists.
					historyFragment.historyList.clear();
					if (historyFragment.historyList == null || historyFragment.historyList.size() == 0){
						historyFragment.noDataView.setVisibility(View.VISIBLE);
						historyFragment.listView.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	public void showFragment(Fragment fragment){
		// replace removes whatever fragment fl_play already holds before adding this one.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_play, fragment).commit();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.play_finish:
			finish();
			break;
		default:
			break;
		}
	}

}
