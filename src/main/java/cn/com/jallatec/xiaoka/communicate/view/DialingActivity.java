/*
 * Hosts the dialing screen. It loads the layout, disables right-slide, places a new
 * DialingFragment in the dialing frame and speaks a phrase picked by BroadcastPhrases.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.DialingFragment;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;

public class DialingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialing);
        disableSlideRight();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DialingFragment dialingFragment = new DialingFragment();
        // replace removes any fragment already in the frame, so the frame holds only this
        // DialingFragment.
        fragmentTransaction.replace(R.id.dialing_frame, dialingFragment).commit();
        BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4356));
    }
}
