/*
 * Shows the friend list in a FriendFragment and lets voice commands drive it. On each resume it
 * registers a map of reply codes to TextHandler objects, which close the screen, page, pick an
 * entry or jump to the top or bottom. It also registers one TextChecker that feeds recognized text
 * to a contact search. onPause clears the listener again. Every handler reaches the fragment
 * through the friendFragment field, so that field is set in onCreate before any resume registers
 * them.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.contact.AddFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.FriendFragment;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextChecker;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.HashMap;

public class JallatecFriendActivity extends BaseActivity {
    private Button addFriendButton;
    /**
     * Shared by all inner handlers; created in onCreate.
     */
    private FriendFragment friendFragment;

    private class FinishHandler implements TextHandler {
        @Override
        public void handle(String content) {
            JallatecFriendActivity.this.finish();
        }
    }

    private class PreviousPageHandler implements TextHandler {
        @Override
        public void handle(String content) {
            // pageScroll takes 0 for the previous page here and 1 for the next page below.
            friendFragment.pageScroll(0);
        }
    }

    private class NextPageHandler implements TextHandler {
        @Override
        public void handle(String content) {
            friendFragment.pageScroll(1);
        }
    }

    private class PickItemHandler implements TextHandler {
        @Override
        public void handle(String content) {
            // The recognized content is passed through unchanged; the fragment decides which
            // contact it names.
            friendFragment.selectContactByOrder(content);
        }
    }

    private class ScrollToTopHandler implements TextHandler {
        @Override
        public void handle(String content) {
            friendFragment.scrollToTop();
        }
    }

    private class ScrollToBottomHandler implements TextHandler {
        @Override
        public void handle(String content) {
            friendFragment.scrollToBottom();
        }
    }

    /**
     * Forwards every recognized text to the fragment's voice search. Any exception is logged
     * instead of thrown, and the method always returns false whatever the search did.
     */
    private class TextCommandHandler implements TextChecker {
        @Override
        public boolean check(String text) {
            try {
                friendFragment.searchContactsByVoice(text);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jallatec_friend);
        setTitle2("Nexora好友");
        // Keeps the soft keyboard hidden and pans the window rather than resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        showSpeechInput();

        friendFragment = new FriendFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.jallatec_griend_frame, friendFragment).commit();

        BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4357));
    }

    private void initViews() {
        addFriendButton = (Button) findViewById(R.id.jallatec_friend_button);
        addFriendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.jallatec_friend_button:
                startActivity(new Intent(this, AddFriendActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The maps are rebuilt on every resume because onPause clears the listener.
        HashMap<Integer, TextHandler> options = new HashMap<Integer, TextHandler>();
        options.put(6101, new PickItemHandler());
        options.put(2101, new FinishHandler());
        options.put(4101, new NextPageHandler());
        options.put(4102, new PreviousPageHandler());
        options.put(10010, new ScrollToTopHandler());
        options.put(10011, new ScrollToBottomHandler());

        HashMap<Integer, TextChecker> checkers = new HashMap<Integer, TextChecker>();
        checkers.put(1101, new TextCommandHandler());

        // The checker map is set before the reply callbacks are added, in this order.
        IflytekOrderHandler.getInstance().setListener(checkers);

        IflytekOrderHandler.getInstance().addReplyCallbacks(options);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener set in onResume while this screen is not in the foreground.
        IflytekOrderHandler.getInstance().clearListener();
    }
}
