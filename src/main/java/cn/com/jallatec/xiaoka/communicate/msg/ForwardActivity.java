/*
 * Lets the user pick a friend and forwards the text of one chat message to them. The message id
 * comes in the intent, FriendFragment shows the friends, and forwardTo looks up the message,
 * starts a chat with the picked JID carrying that text, and closes the screen.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.communicate.view.fragment.FriendFragment;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;

public class ForwardActivity extends BaseActivity {
    FrameLayout frameLayout;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward);
        setTitle2("发送到");
        // The message to forward, handed over by the chat bubble's forward action.
        messageId = getIntent().getStringExtra("messageId");
        frameLayout = (FrameLayout) findViewById(R.id.forward_frame_layout);
        replaceFragment(new FriendFragment());
    }

    /**
     * Sends the forwarded message's text to the friend picked in the list, in a chat with them.
     */
    public void forwardTo(String jid) {
        // A missing id gives a null message, and non-content messages fail the instanceof check,
        // so in both cases nothing is sent.
        IM800ChatMessage message = messageId == null ? null
                : M800SDK.getInstance().getChatMessageManager().getMessageById(messageId);
        if (message instanceof ContentChatMessage) {
            MsgUtil.chat(this, jid, ((ContentChatMessage) message).getText());
        }
        // The screen closes whether or not a text was sent.
        finish();
    }

    public void replaceFragment(Fragment fragment) {
        // Swaps the fragment shown in the R.id.autofl container without adding to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.autofl, fragment).commit();
    }
}
