/*
 * Shows another user's favourites by hosting FavoritesFragment in ta_collect_frame. The phone
 * number from the "friednphone" extra is passed in the fragment's arguments, together with a
 * "TaCollect" marker.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.os.Bundle;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.music.view.fragment.FavoritesFragment;

/**
 * ta的收藏界面
 */
public class TaCollectActivity extends BaseActivity {
	String friednphone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ta_collect);
		setTitle2("Ta的收藏");
		Intent intent=getIntent();
		friednphone=intent.getStringExtra("friednphone");
		showFavoritesFragment();

	}

	private void showFavoritesFragment() {

		FavoritesFragment favoritesFragment=new FavoritesFragment();
		Bundle bundle=new Bundle();
		bundle.putString("TaCollect", "TaCollect");
		bundle.putString("friednphone",friednphone);
		favoritesFragment.setArguments(bundle);

		// replace swaps out any fragment already in the frame, so only this one is shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.ta_collect_frame, favoritesFragment)
				.commit();
	}

}
