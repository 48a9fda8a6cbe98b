package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.group.GroupRoomRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.ChatAdapter;
import cn.com.jallatec.xiaoka.communicate.utils.EmojiManager;
import cn.com.jallatec.xiaoka.domain.ChatMsgEntity;

/** The chat screen's rows: each message in the bubble of its kind and side, with its menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatBubblesTest {
    private static final String BOB = "+8613800000001@" + Chat.CARRIER;

    private static ChatMsgEntity entity(IM800ChatMessage message, boolean showTime) {
        ChatMsgEntity entity = new ChatMsgEntity();
        entity.setIM800ChatMessage(message);
        entity.setShowTime(showTime);
        return entity;
    }

    @Test
    public void aTextRowDrawsItsEmojiCodesAsPicturesOnItsSide() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Chat.sdk();
        EmojiManager.getInstance().loadEmojis(screen);
        ChatAdapter adapter = new ChatAdapter(screen, null, null, "me");
        adapter.add(entity(Chat.text(BOB + "(NATIVE)", BOB, IM800ChatMessage.Direction.Incoming,
                IM800ChatMessage.Status.IncomingRead, "好的[微笑][没有这个]"), true));
        adapter.add(entity(Chat.text(BOB + "(NATIVE)", "me", IM800ChatMessage.Direction.Outgoing,
                IM800ChatMessage.Status.OutgoingDeliveryFailed, "收到"), false));

        View in = adapter.getView(0, null, new FrameLayout(screen));
        View out = adapter.getView(1, null, new FrameLayout(screen));
        // incoming and outgoing rows are different view types, so rows are never recycled across sides
        assertEquals(adapter.getItemViewType(0) + 1, adapter.getItemViewType(1));

        TextView text = (TextView) in.findViewById(R.id.tv_text_content);
        assertEquals("好的[微笑][没有这个]", text.getText().toString());
        ImageSpan[] emojis = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, emojis.length);
        assertEquals(2, ((Spanned) text.getText()).getSpanStart(emojis[0]));
        assertEquals(View.VISIBLE, in.findViewById(R.id.v_time).getVisibility());
        assertEquals(View.GONE, in.findViewById(R.id.send_failure).getVisibility());

        assertEquals("收到", ((TextView) out.findViewById(R.id.tv_text_content)).getText().toString());
        assertEquals(View.GONE, out.findViewById(R.id.v_time).getVisibility());
        assertEquals(View.VISIBLE, out.findViewById(R.id.send_failure).getVisibility());
    }

    @Test
    public void deletingFromTheLongPressMenuRemovesTheMessageAndItsRow() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        M800SDK sdk = Chat.sdk();
        final String[] room = new String[1];
        sdk.getSingleUserChatRoomManager().loadRoom(BOB, new GroupRoomRegistry.GroupRoomCallback() {
            @Override public void onSuccess(String roomId, String jid) { room[0] = roomId; }
            @Override public void onFailure(String roomId, M800ChatRoomError error, String description) { }
        });
        Chat.waitFor(() -> room[0] != null);
        sdk.getChatMessageManager().sendTextMessage(room[0], "要删掉的", null);
        Chat.waitFor(() -> sdk.getChatMessageManager().getMessage(room[0]) != null);
        final IM800ChatMessage sent = sdk.getChatMessageManager().getMessage(room[0]);
        assertEquals("要删掉的", ((ContentChatMessage) sent).getText());

        final List<Integer> removedRows = new ArrayList<>();
        ChatAdapter adapter = new ChatAdapter(screen, null, new ChatAdapter.OnBubbleClickListener() {
            @Override
            public void onBubbleClick(int position) {
                removedRows.add(position);
            }
        }, "me");
        adapter.add(entity(sent, false));
        View row = adapter.getView(0, null, new FrameLayout(screen));
        row.findViewById(R.id.tv_text_content).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.delete).performClick();

        assertEquals("[0]", removedRows.toString());
        Chat.waitFor(() -> sdk.getChatMessageManager().getMessageById(sent.getMessageId()) == null);
        assertNull(sdk.getChatMessageManager().getMessageById(sent.getMessageId()));
    }
}
