/*
 * Robolectric tests for group screens: the group list (ChatGroupActivity), a group's chat
 * (ChatActivity with "type" 1), its details (PartocularsActivity), creating a group
 * (CreateMultiRoomActivity), adding and removing members, renaming, muting and leaving. setUp adds
 * two friends and a profile for the user, and each test builds its groups with
 * AppTestSupport.addGroup. No test here starts the messaging servers, so actions that need a reply
 * check the failure path: a toast, an error line, or SDK state left as it was. Two helpers open
 * the creation screen with both friends picked and open the add-member screen from a group's
 * details. ME is also used by FriendsTest to await login.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.contact.ChatGroupActivity;
import cn.com.jallatec.xiaoka.communicate.msg.AddGroupMemberActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.CreateMultiRoomActivity;
import cn.com.jallatec.xiaoka.communicate.msg.PartocularsActivity;
import cn.com.jallatec.xiaoka.communicate.view.ChangeGroupNameActivity;
import cn.com.jallatec.xiaoka.communicate.view.DeleteFriendActivity;
import cn.com.jallatec.xiaoka.domain.SortModel;

import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.impl.ConnectionManager;
import com.m800.sdk.M800SDK;

import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups: the list, a group's chat, the details, creating one, adding and removing members, renaming,
 * muting and leaving (the last four need the messaging server).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupsTest {
    /**
     * The signed-in user's JID; addGroup calls list it among a group's members.
     */
    static final String ME = "+8613812345678@jallatec.m800-api.com";
    static final String OTHER = "+8613911111111@jallatec.m800-api.com";
    /**
     * The shared group room JID, on the muc subdomain.
     */
    static final String GROUP = "carclub@muc.jallatec.m800-api.com";

    @Before
    public void setUp() {
        AppTestSupport.guardCrashes();
        ChatTest.signedUp();
        // a group sync brings "joined" messages, which the chat service checks against the foreground
        AppTestSupport.inForeground();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        AppTestSupport.addFriend(OTHER, "+8613911111111", "钱七", "qianqi");
        // The user's own profile supplies "我", which appears in join notices and default group
        // names.
        AppTestSupport.addProfile(ME, "我", "wo");
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void myGroupsAreListedOpenTheirChatAndStayWhenLeavingFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ME comes first here; in the details test, the user shows as the group's administrator.
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        ChatGroupActivity groups = AppTestSupport.open(ChatGroupActivity.class, null);
        final ListView list = (ListView) groups.findViewById(R.id.group_listview);
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("自驾群", ((TextView) row.findViewById(R.id.name)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(GROUP, chat.getStringExtra("RoomID"));
        // Group chats open with type 1; the one-to-one chat in the creation test opens with type
        // 0.
        assertEquals(1, chat.getIntExtra("type", -1));
        // deleting the row leaves the group, which fails with the server out of reach
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        // Confirms the dialog raised by the long click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the appearance of some toast is awaited; its text isn't checked.
        assertTrue(AppTestSupport.settleUntil(20000, () -> ShadowToast.getLatestToast() != null));
        // The failed leave keeps the group's row.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theDetailsShowTheNameAndMembersAndLeadToAddingAndRemoving() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class,
                new Intent(app, PartocularsActivity.class).putExtra("RoomId", GROUP));
        assertEquals("自驾群", ((TextView) details.findViewById(R.id.info_group_name)).getText().toString());
        final GridView members = (GridView) details.findViewById(R.id.info_man);
        // the administrator (me) and two members, then the "add" and "remove" cells
        assertTrue(AppTestSupport.settleUntil(20000, () -> members.getAdapter() != null && members.getAdapter().getCount() == 5));
        // The transfer-admin control shows because the user is this group's administrator.
        assertEquals(View.VISIBLE, details.findViewById(R.id.group_transfer_admin).getVisibility());
        members.performItemClick(null, 3, 3);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddGroupMemberActivity.class.getName(), add.getComponent().getClassName());
        // The add screen reads "RoomId" and the remove screen "roomid"; the keys differ in case.
        assertEquals(GROUP, add.getStringExtra("RoomId"));
        members.performItemClick(null, 4, 4);
        Intent remove = shadowOf(app).getNextStartedActivity();
        assertEquals(DeleteFriendActivity.class.getName(), remove.getComponent().getClassName());
        assertEquals(GROUP, remove.getStringExtra("roomid"));
    }

    @Test
    public void creatingAGroupWithOneFriendOpensAOneToOneChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CreateMultiRoomActivity create = AppTestSupport.open(CreateMultiRoomActivity.class, null);
        final ListView contacts = (ListView) create.findViewById(R.id.rv_carModel1);
        assertTrue(AppTestSupport.settleUntil(20000, () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
        // Only one friend is picked, so the button below makes a one-to-one chat rather than a
        // group.
        contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 1);
        // The count in the title includes the user: one friend plus the user gives (2).
        assertEquals("发起聊天(2)", ((TextView) create.findViewById(R.id.chat_top_name)).getText().toString());
        create.findViewById(R.id.creat_muc).performClick();

        final Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.settleUntil(20000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(0, next[0].getIntExtra("type", -1));
        assertNotNull(next[0].getStringExtra("RoomID"));
        // After opening the chat, the creation screen finishes.
        assertTrue(create.isFinishing());
    }

    @Test
    public void creatingAGroupOfTwoFriendsAsksTheServerAndSaysWhenItCannotBeReached() throws Exception {
        CreateMultiRoomActivity create = openCreateWithBothFriendsPicked();
        create.findViewById(R.id.creat_muc).performClick();
        final ViewGroup messages = (ViewGroup) create.findViewById(R.id.message_layout);
        // Scans only the direct children of message_layout for a TextView reading "创建失败!".
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            for (int i = 0; i < messages.getChildCount(); i++) {
                if (messages.getChildAt(i) instanceof TextView && "创建失败!".equals(((TextView) messages.getChildAt(i)).getText().toString())) {
                    return true;
                }
            }
            return false;
        }));
        // The screen stays open after the failure, so the user can try again.
        assertFalse(create.isFinishing());
    }

    @Test
    public void anotherGroupJoinedWhileANewOneIsAwaitedDoesNotOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CreateMultiRoomActivity create = openCreateWithBothFriendsPicked();
        // a friend puts the user into a group of theirs
        AppTestSupport.addGroup(GROUP, "自驾群", ChatTest.FRIEND, ME, OTHER);
        AppTestSupport.settle(500);
        // No chat was started for the unrelated group.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertFalse(create.isFinishing());
        // the server names the new room, and its members join
        create.new ChatRoomCreateCallback().complete("newroom@muc.jallatec.m800-api.com", "我、王五、钱七", new String[]{ChatTest.FRIEND, OTHER});
        // Only once that room also arrives through a group sync does the screen open it and
        // finish.
        AppTestSupport.addGroup("newroom@muc.jallatec.m800-api.com", "我、王五、钱七", ME, ChatTest.FRIEND, OTHER);
        final Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.settleUntil(20000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("newroom@muc.jallatec.m800-api.com", next[0].getStringExtra("RoomID"));
        assertTrue(create.isFinishing());
    }

    /** Opens the group-creation screen and picks both friends. */
    private static CreateMultiRoomActivity openCreateWithBothFriendsPicked() throws Exception {
        CreateMultiRoomActivity create = AppTestSupport.open(CreateMultiRoomActivity.class, null);
        final ListView contacts = (ListView) create.findViewById(R.id.rv_carModel1);
        assertTrue(AppTestSupport.settleUntil(20000, () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 1);
        return create;
    }

    @Test
    public void aRenameNeedsANameAndKeepsTheOldOneWhenTheServerCannotBeReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        ChangeGroupNameActivity rename = AppTestSupport.open(ChangeGroupNameActivity.class,
                new Intent(app, ChangeGroupNameActivity.class).putExtra("roomid", GROUP));
        EditText name = (EditText) rename.findViewById(R.id.change_group_name_edit);
        // The current name is shown as the hint, not as text.
        assertEquals("自驾群", name.getHint().toString());

        // Whitespace-only input is rejected with a toast before any request.
        name.setText("   ");
        rename.findViewById(R.id.change_group_name).performClick();
        assertEquals("群名称格式不正确", ShadowToast.getTextOfLatestToast());

        name.setText("周末自驾");
        rename.findViewById(R.id.change_group_name).performClick();
        // Gives the rename request time to fail; the screen must stay open and the SDK subject
        // keep the old name.
        AppTestSupport.settle(1500);
        assertFalse(rename.isFinishing());
        assertEquals("自驾群", M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(GROUP).getSubject());
    }

    @Test
    public void leavingAsksFirstAndKeepsTheGroupWhenTheServerCannotBeReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class,
                new Intent(app, PartocularsActivity.class).putExtra("RoomId", GROUP));
        details.findViewById(R.id.info_finish_group).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // the dialog's positive button keeps the group; its negative one leaves
        ask.findViewById(R.id.positiveButton).performClick();
        // Keeping the group only closes the dialog.
        assertFalse(ask.isShowing());

        details.findViewById(R.id.info_finish_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        // Leaving is attempted with no server, so the SDK still holds the room and the details
        // screen stays open.
        AppTestSupport.settle(1500);
        assertNotNull(M800SDK.getInstance().getMultiUserChatRoomManager().getChatRoomById(GROUP));
        assertFalse(details.isFinishing());
    }

    @Test
    public void aTextSentInAGroupStaysInItsHistory() throws Exception {
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        ChatActivity chat = AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RoomID", GROUP).putExtra("type", 1));
        AppTestSupport.settle(500);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("八点集合");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            // Searches the group's history for a content message with exactly the sent text.
            for (IM800ChatMessage message : ChatTest.history(GROUP)) {
                if (message instanceof ContentChatMessage && "八点集合".equals(((ContentChatMessage) message).getText())) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void theChatOfAGroupLeftSaysSoAndTakesNoInputAndShowsAnotherGroupItIsReusedFor() throws Exception {
        // the group was left, so the SDK has no room for it
        ChatActivity chat = AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RoomID", GROUP).putExtra("type", 1));
        // No group was added for GROUP. The title reports the group as left, and the input bar
        // rl_bottom is hidden.
        assertEquals("你已退出该群组", ((TextView) chat.findViewById(R.id.chat_top_name)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.rl_bottom).getVisibility());

        String other = "weekend@muc.jallatec.m800-api.com";
        AppTestSupport.addGroup(other, "周末群", ME, ChatTest.FRIEND, OTHER);
        // Delivers a second intent to the same activity instance, which must switch to the other
        // room.
        new Instrumentation().callActivityOnNewIntent(chat,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RoomID", other).putExtra("type", 1));
        assertEquals("周末群", ((TextView) chat.findViewById(R.id.chat_top_name)).getText().toString());
        // The input bar comes back for a group the user is in.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_bottom).getVisibility());
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // its three joins
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 3));
    }

    @Test
    public void addingAndRemovingMembersAskTheServerAndSayWhenItCannotBeReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This group has only the user and 王五, so its details grid holds four cells, as
        // openAddMembers expects.
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND);
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class,
                new Intent(app, PartocularsActivity.class).putExtra("RoomId", GROUP));
        AddGroupMemberActivity add = openAddMembers(details);
        final GridView members = (GridView) details.findViewById(R.id.info_man);
        final ListView friends = (ListView) add.findViewById(R.id.rv_carModel1);
        // both friends; the one in the group already is marked
        assertTrue(AppTestSupport.settleUntil(20000, () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2));
        // Picks the friend at row 1 and asks to add them; with no server, this ends in the
        // "添加成员失败" toast.
        friends.performItemClick(friends.getAdapter().getView(1, null, friends), 1, 1);
        add.findViewById(R.id.creat_muc).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> "添加成员失败".equals(ShadowToast.getTextOfLatestToast())));

        // In a two-person grid, index 3 is the remove tile.
        members.performItemClick(null, 3, 3);
        DeleteFriendActivity remove = AppTestSupport.open(DeleteFriendActivity.class, shadowOf(app).getNextStartedActivity());
        ListView removable = (ListView) remove.findViewById(R.id.delete_friend_listview);
        // Only one removable member is listed: 王五, not the user.
        assertEquals(1, removable.getAdapter().getCount());
        removable.performItemClick(removable.getAdapter().getView(0, null, removable), 0, 0);
        remove.findViewById(R.id.delete_friend).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> "删除失败".equals(ShadowToast.getTextOfLatestToast())));
        // Members plus administrators still total the two people the group started with.
        assertEquals(2, M800SDK.getInstance().getMultiUserChatRoomManager().getMembers(GROUP).size()
                + M800SDK.getInstance().getMultiUserChatRoomManager().getAdministrators(GROUP).size());
    }

    @Test
    public void aFriendWithoutANameIsListedForAddingUnderTheHashSign() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addFriend("+8613922222222@jallatec.m800-api.com", "+8613922222222", "", "");
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND);
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class,
                new Intent(app, PartocularsActivity.class).putExtra("RoomId", GROUP));
        final ListView friends = (ListView) openAddMembers(details).findViewById(R.id.rv_carModel1);
        // Three friends: 王五, 钱七 and the nameless one added above.
        assertTrue(AppTestSupport.settleUntil(20000, () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 3));
        // The nameless friend sorts last, under the letter "#".
        assertEquals("#", ((SortModel) friends.getAdapter().getItem(2)).getSortLetters());
    }

    /** Taps the add tile (after the two members) of a group's details and opens the screen it starts. */
    private static AddGroupMemberActivity openAddMembers(PartocularsActivity details) throws Exception {
        // Four cells means a group of two people. Groups of another size would fail this wait, so
        // callers must build a two-person group.
        final GridView members = (GridView) details.findViewById(R.id.info_man);
        assertTrue(AppTestSupport.settleUntil(20000, () -> members.getAdapter() != null && members.getAdapter().getCount() == 4));
        // Index 2 is the add tile, right after the two people.
        members.performItemClick(null, 2, 2);
        return AppTestSupport.open(AddGroupMemberActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void mutingAsksTheServerAndLeavesTheGroupUnmutedWhenItCannotBeReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class,
                new Intent(app, PartocularsActivity.class).putExtra("RoomId", GROUP));
        CompoundButton mute = (CompoundButton) details.findViewById(R.id.info_switch);
        // The group starts unmuted.
        assertFalse(mute.isChecked());
        mute.performClick();
        AppTestSupport.settle(1500);
        // The switch shows as checked after the click, yet the SDK's mute mode stays off because
        // the request can't reach the server.
        assertTrue(mute.isChecked());
        assertFalse(M800SDK.getInstance().getMultiUserChatRoomManager().isMuteModeEnabled(GROUP));
    }

    @Test
    public void aGroupTextShowsItsSendersNameAndTheJoinsTheirNotices() throws Exception {
        AppTestSupport.addGroup(GROUP, "自驾群", ME, ChatTest.FRIEND, OTHER);
        // 王五 writes in the group, as the server hands a member's group text on
        Message text = new Message(ME, Message.Type.groupchat);
        text.setFrom(ChatTest.FRIEND + "/phone");
        text.setBody("出发了");
        text.addExtension(new MessageElementFactory.GroupElement(GROUP));
        // The packet is handed straight to the listener as if the connection had received it.
        MessageListener.getInstance(ConnectionManager.getInstance()).processPacket(text);
        ChatActivity chat = AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RoomID", GROUP).putExtra("type", 1));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // the sync's three joins, then the text
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 4));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            View name = row.findViewById(R.id.get_message_name);
            // Rows with a sender name use get_message_name, and notices use group_info_text. The
            // replaceAll cuts everything from the first " (", so "王五 (x)" becomes "王五".
            rows.add(((TextView) (name != null ? name : row.findViewById(R.id.group_info_text))).getText().toString().replaceAll(" \\(.*", ""));
        }
        // the name over the text and each member's join (rows of one time come in either order)
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("王五", "我加入了群聊", "王五加入了群聊", "钱七加入了群聊")));
    }
}
