package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.HomeAiChatActivity;

/** The assistant's chat screen (home's AI button) shows the chat robot replacement's answers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AssistantScreenTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void aQuestionTypedGetsTheRobotsAnswer() throws Exception {
        HomeAiChatActivity chat = Robolectric.buildActivity(HomeAiChatActivity.class).setup().get();
        ListView list = chat.findViewById(R.id.ll_chat_list);
        int answer = list.getAdapter().getCount() + 1;
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("三加五等于几");
        chat.findViewById(R.id.chat_send).performClick();
        waitFor(() -> list.getAdapter().getCount() > answer);
        TextView shown = list.getAdapter().getView(answer, null, list).findViewById(R.id.tv_left);
        assertEquals("等于8", shown.getText().toString());
    }
}
