package cn.com.jallatec.xiaoka.communicate.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.FriendFragment;

public class ForwardActivity extends BaseActivity {
    FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        setTitle2("发送到");
        frameLayout = (FrameLayout) findViewById(R.id.forward_frame_layout);
        // The friend list is the page's only content. replaceFragment places it in the autofl
        // container.
        replaceFragment(new FriendFragment());
    }

    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.autofl, fragment).commit();
    }
}
