/*
 * Robolectric tests run against test servers that start once for the class and stop after it.
 * Before each test a user is registered with the backend and logged in through the login screen.
 * After each test, address-book sync ends, the SDK disconnects and the shared test state is
 * cleared. Each test then checks its result through the SDK's managers, a separate Smack XMPP
 * client, the activity launched next, or another screen.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.common.M800PacketError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.adapter.UserListAdapter;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.msg.SearchPhoneActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyBirth;
import cn.com.jallatec.xiaoka.communicate.my.MyInfoActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyNiCkname;
import cn.com.jallatec.xiaoka.communicate.my.StatusActivity;
import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;
import cn.com.jallatec.xiaoka.communicate.my.sweep.camera.CameraManager;
import cn.com.jallatec.xiaoka.communicate.my.WeiMaActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.util.UserRequest;

/**
 * Against the messaging server's management and search services: a user who logs in edits the
 * nickname in the centre and the server gives it back; a friend is found by phone number; a
 * blocked friend's texts don't arrive; the user's QR card carries the PIN the server provisioned,
 * and scanning it finds the user; a signature stays when the birthday is saved after it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileAndFriendSearchTest {

    /**
     * JID that the number logged in by logIn maps to; server and SDK results are compared against
     * it.
     */
    private static final String ME = "+8613912345011@jallatec.m800-api.com";

    @BeforeClass
    public static void startServers() throws Exception {
        AppTestSupport.startServers();
    }

    @AfterClass
    public static void stopServers() {
        AppTestSupport.stopServers();
    }

    @Before
    public void logIn() throws Exception {
        AppTestSupport.guardCrashes();
        AppTestSupport.settle(1500);
        // The user must exist on the backend before the login screen can authenticate the number
        // and password typed below.
        UserRequest.registerUser(RuntimeEnvironment.getApplication(), "13912345011", "secret1", "139****5011");
        Activity login = AppTestSupport.open(MLoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13912345011");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_loginbutton).performClick();
        // Login reaches the messaging server asynchronously, so this waits up to 40000 ms, double
        // the 20000 ms used for the other steps.
        assertTrue(AppTestSupport.settleUntil(40000, () -> AppTestSupport.loggedIn(ME)));
    }

    @After
    public void cleanUp() throws Exception {
        AppTestSupport.endAddressBookSync();
        M800SDK.getInstance().getManagement().disconnect();
        AppTestSupport.cleanUp();
    }

    @Test
    public void aNicknameEditIsReadBackAndAFriendIsFoundByPhone() throws Exception {
        Activity nickname = AppTestSupport.open(MyNiCkname.class, null);
        ((EditText) nickname.findViewById(R.id.tv_niname)).setText("小明");
        nickname.findViewById(R.id.tv_confirm).performClick();
        // The screen finishing is taken as the sign that the nickname was submitted.
        assertTrue(AppTestSupport.settleUntil(20000, nickname::isFinishing));
        AtomicReference<IM800UserProfile> mine = new AtomicReference<>();
        // Reads the profile from the server rather than locally, so the check shows the server
        // stored the new name; the error callback leaves mine null, so the wait below times out
        // and fails.
        M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromServer(ME, new IM800FindUserManager.FindM800UserByJIDCallback() {
            @Override
            public void complete(String jid, IM800UserProfile profile, boolean hasPhoto) {
                mine.set(profile);
            }

            @Override
            public void error(String jid, M800PacketError error, String message) {
            }
        });
        assertTrue(AppTestSupport.settleUntil(20000, () -> mine.get() != null));
        assertEquals("小明", mine.get().getName());

        // a friend who signed up on another device
        AppTestSupport.signedUpElsewhere("13912345012", "王五");
        // Typing the number is the only action and no button is pressed, so the list is polled
        // until its adapter exists and holds one user.
        Activity search = AppTestSupport.open(SearchPhoneActivity.class, null);
        ((EditText) search.findViewById(R.id.et_name)).setText("13912345012");
        ListView found = (ListView) search.findViewById(R.id.listview_que);
        assertTrue(AppTestSupport.settleUntil(20000, () -> found.getAdapter() != null && found.getAdapter().getCount() == 1));
        // The 11-digit number that was typed comes back as a full JID carrying the +86 prefix and
        // the server domain.
        assertEquals("+8613912345012@jallatec.m800-api.com", ((IM800UserProfile) found.getAdapter().getItem(0)).getJID());
        assertEquals("王五", ((IM800UserProfile) found.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aRecycledRowOfTheFoundUsersShowsItsOwnUser() throws Exception {
        AppTestSupport.addProfile("+8613912345013@jallatec.m800-api.com", "王五", "wangwu");
        AppTestSupport.addProfile("+8613912345014@jallatec.m800-api.com", "赵六", "zhaoliu");
        IM800FindUserManager users = M800SDK.getInstance().getFindUserManager();
        Activity search = AppTestSupport.open(SearchPhoneActivity.class, null);
        ListView list = (ListView) search.findViewById(R.id.listview_que);
        // The adapter is built directly over the two locally read profiles instead of through a
        // search, so the content of each row is known in advance.
        UserListAdapter adapter = new UserListAdapter(Arrays.asList(users.findM800UserByJIDFromLocal("+8613912345013@jallatec.m800-api.com"),
                users.findM800UserByJIDFromLocal("+8613912345014@jallatec.m800-api.com")), search);
        View first = adapter.getView(0, null, list);
        adapter.getView(1, null, list);
        // the first row scrolls away and comes back for the second user
        assertEquals(first, adapter.getView(1, first, list));
        // The reused view must now show the position-1 name, proving that getView rebinds text on
        // a recycled row instead of keeping the previous user's.
        assertEquals("赵六", ((TextView) first.findViewById(R.id.queer_name)).getText().toString());
    }

    @Test
    public void aBlockedFriendsTextIsNotDeliveredUntilUnblocked() throws Exception {
        // A second account is added to the backend so that a raw Smack client can log in and send
        // texts to ME.
        Backend.servers().users.add("+8613900000000", "13900000000", "pw");
        XMPPTCPConnection friend = MessagingServerTest.smackClient("+8613900000000", "pw");
        List<Message> refused = new CopyOnWriteArrayList<>(); // the server bounces a text to a user who blocked its sender
        // Every incoming Message packet is collected, so a bounced text shows up as a non-empty
        // list.
        friend.addPacketListener(packet -> refused.add((Message) packet), new PacketTypeFilter(Message.class));
        Message text = new Message(ME, Message.Type.chat);
        text.setBody("一");
        // The room is opened before blocking so that its history can be checked after unblocking.
        String roomId = ChatTest.openRoom(ChatTest.FRIEND);

        IM800FindUserManager users = M800SDK.getInstance().getFindUserManager();
        users.blockM800User(ChatTest.FRIEND, null);
        // Blocking completes asynchronously; the first text is sent only once the SDK reports the
        // block, otherwise it could still be delivered.
        assertTrue(AppTestSupport.settleUntil(20000, () -> users.isM800UserBlocked(ChatTest.FRIEND)));
        friend.sendPacket(text);
        // Only the bounce is awaited here; the history check after unblocking covers the blocked
        // text not landing in the room.
        assertTrue(AppTestSupport.settleUntil(20000, () -> !refused.isEmpty()));
        users.unblockM800User(ChatTest.FRIEND, null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> !users.isM800UserBlocked(ChatTest.FRIEND)));
        text = new Message(ME, Message.Type.chat);
        text.setBody("二");
        friend.sendPacket(text);
        // Exactly one entry means the blocked text did not reach the room and the second one did.
        assertTrue(AppTestSupport.settleUntil(20000, () -> ChatTest.history(roomId).size() == 1));
        assertEquals("二", ((ContentChatMessage) ChatTest.history(roomId).get(0)).getText());
        friend.disconnect();
    }

    @Test
    public void theCardOfAUserWhoLoggedInCarriesTheirPinAndScanningItFindsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeiMaActivity card = AppTestSupport.open(WeiMaActivity.class, new Intent(app, WeiMaActivity.class).putExtra("number", "13912345011"));
        ImageView qr = (ImageView) card.findViewById(R.id.iv_erweima);
        // The QR bitmap is set asynchronously, so the drawable is polled for until it appears.
        assertTrue(AppTestSupport.settleUntil(20000, () -> qr.getDrawable() != null));
        // The card is written as a lossless PNG, where the quality value 100 is ignored, so the
        // scanner gets the exact pixels.
        File frame = new File(app.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            ((BitmapDrawable) qr.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the scanner opens and cleared in finally, so later tests do not see this
        // frame file.
        System.setProperty(CameraManager.FRAME_SETTING, frame.getPath());
        try {
            SweepActivity scanner = AppTestSupport.open(SweepActivity.class, null);
            // surfaceCreated is invoked directly with the preview's holder because Robolectric
            // creates no real surface.
            scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
            // A one-element array lets the lambda keep the last started intent for the assertion
            // after the wait.
            Intent[] found = new Intent[1];
            // Each poll consumes the next started activity intent, so any intent without the
            // profile extra is skipped.
            assertTrue(AppTestSupport.settleUntil(20000, () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null
                    && found[0].hasExtra(M800Keys.USER_PROFILE_KEY)));
            assertEquals(ME, ((IM800UserProfile) found[0].getSerializableExtra(M800Keys.USER_PROFILE_KEY)).getJID());
        } finally {
            System.clearProperty(CameraManager.FRAME_SETTING);
        }
    }

    @Test
    public void theSignatureStaysAfterTheBirthdayIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity status = AppTestSupport.open(StatusActivity.class, new Intent(app, StatusActivity.class));
        ((EditText) status.findViewById(R.id.tv_status)).setText("周末自驾去海边");
        status.findViewById(R.id.tv_confirm).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, status::isFinishing));
        // Saved after the signature, so this is the step that could overwrite it.
        Activity birth = AppTestSupport.open(MyBirth.class, new Intent(app, MyBirth.class).putExtra("day", "1990-05-12"));
        birth.findViewById(R.id.tv_confirm).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, birth::isFinishing));
        TextView signature = (TextView) AppTestSupport.open(MyInfoActivity.class, null).findViewById(R.id.tv_liao);
        assertEquals("周末自驾去海边", signature.getText().toString());
    }
}
