/*
 * Opens the add-friend screen and clicks each of its entries in turn, checking the activity intent
 * every click records in Robolectric's queue. Scan, nearby and phone search must start their own
 * screens. The SMS invitation must carry a non-empty sms_body, and the share-sheet invitation must
 * carry exactly that same text. Because each check consumes one recorded intent, clicks and checks
 * must alternate in the order shown.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.contact.AddFriendActivity;
import cn.com.jallatec.xiaoka.communicate.msg.SearchPhoneActivity;
import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;
import cn.com.jallatec.xiaoka.communicate.view.NearbyActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Adding a friend: by phone number, by QR scan, nearby, or by inviting with the app's invitation
 * text through SMS or the share sheet.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddFriendTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        AppTestSupport.startServers();
    }

    @AfterClass
    public static void stopServers() {
        AppTestSupport.stopServers();
    }

    /**
     * Polls Robolectric's started-activity queue for up to 20 s; the lambda stores into a
     * one-element array because it cannot assign a local. Each call takes one intent off the
     * queue, and the test fails here if none arrives.
     */
    private static Intent nextStarted(Application app) throws Exception {
        final Intent[] next = new Intent[1];
        AppTestSupport.settleUntil(20000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    @Test
    public void eachWayOpensItsScreenAndInvitationsCarryTheInvitationText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lets the app's start-up work finish on the main looper before the screen opens.
        AppTestSupport.settle(1500);
        AddFriendActivity add = AppTestSupport.open(AddFriendActivity.class, null);
        // Gives the freshly opened screen time to finish what it posts before the clicks.
        AppTestSupport.settle(300);

        add.findViewById(R.id.add_friend_richscan).performClick();
        assertEquals(SweepActivity.class.getName(), nextStarted(app).getComponent().getClassName());
        add.findViewById(R.id.people_nearby).performClick();
        assertEquals(NearbyActivity.class.getName(), nextStarted(app).getComponent().getClassName());

        // The SMS invitation must be an ACTION_SENDTO intent; its sms_body is kept as the
        // reference text for the share check below.
        add.findViewById(R.id.add_message_friend).performClick();
        Intent sms = nextStarted(app);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String invitation = sms.getStringExtra("sms_body");
        assertTrue(invitation != null && !invitation.isEmpty());

        add.findViewById(R.id.add_weixin_friend).performClick();
        Intent share = nextStarted(app);
        // The share entry wraps its intent in a chooser, so the text is read from the inner intent
        // in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(invitation, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        add.findViewById(R.id.rl_phone).performClick();
        assertEquals(SearchPhoneActivity.class.getName(), nextStarted(app).getComponent().getClassName());
        // Launching the other screens must leave the add-friend screen open rather than finishing
        // it.
        assertFalse(add.isFinishing());
    }
}
