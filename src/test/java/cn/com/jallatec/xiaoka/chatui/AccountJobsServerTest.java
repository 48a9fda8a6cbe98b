/*
 * Each test starts from a full login performed through a ProfileAndFriendSearchTest instance. That
 * class's servers start once for the whole class, and its cleanUp runs after every test. Before
 * the login, the contacts permission is granted, a fake contacts provider is installed and one
 * contact is registered as signed up on another device. Most checks poll with
 * AppTestSupport.settleUntil under a timeout in milliseconds, since the jobs run in the background
 * after the login. ratesFetchedByTheDialPad opens the dial pad and waits for off-net call rates,
 * which the rate, balance and rates-screen tests build on.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.AddressBookSyncTest;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.rate.IM800RateManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.msg.VoicActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyBalanceActivity;
import cn.com.jallatec.xiaoka.communicate.my.myfragment.RateInfoListActivity;
import cn.com.jallatec.xiaoka.communicate.service.PushTokenHelper;
import cn.com.jallatec.xiaoka.communicate.view.DialingActivity;
import cn.com.jallatec.xiaoka.communicate.view.NewFriendActivity;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.jpush.android.api.JPushInterface;

/**
 * The account jobs the app runs from its start against the replacement messaging server, after a
 * login on the login screen: the push token upload, the rates and the balance, friend
 * recommendations from the phone's contacts, and keeping the session: the app answers pings and
 * reconnects after the server ends its session; a call push after the login opens the answer screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountJobsServerTest {

    /**
     * The app user's bare JID. Its length is also used to cut the resource out of the full address
     * in the session test.
     */
    private static final String ME = "+8613912345011@jallatec.m800-api.com";
    /**
     * Used for its instance login and cleanup; its static methods start and stop the servers.
     * JUnit makes a new test object for each test, so each test gets a new instance.
     */
    private final ProfileAndFriendSearchTest login = new ProfileAndFriendSearchTest();

    @BeforeClass
    public static void startServers() throws Exception {
        ProfileAndFriendSearchTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        ProfileAndFriendSearchTest.stopServers();
    }

    @Before
    public void logIn() throws Exception {
        // the phone's contacts hold Li Lei (+86 139-0000-0001), who signed up on another device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The fake provider is registered under the real contacts authority, so the app's
        // address-book reads reach it.
        Robolectric.setupContentProvider(AddressBookSyncTest.FakeContacts.class, ContactsContract.AUTHORITY);
        AppTestSupport.signedUpElsewhere("13900000001", "李雷");
        login.logIn();
    }

    @After
    public void cleanUp() throws Exception {
        login.cleanUp();
    }

    @Test
    public void theLoginUploadsThePushTokenAndTheDialPadFetchesTheRatesOfTheBalancesCurrency() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // settleUntil returns false when the 20 s run out, and assertTrue turns that into a
        // failure.
        assertTrue(AppTestSupport.settleUntil(20000, () -> PushTokenHelper.isPushUploaded(app)));
        // the token the server stored, as its answer gives it back
        assertEquals(JPushInterface.getRegistrationID(app), ElvavoDatabase.ServerSettings.jpushPushToken.getString());

        IM800RateManager rates = ratesFetchedByTheDialPad();
        // 61 s to a Chinese number from China at 0.12 a minute: two minutes
        assertEquals(0.24f, rates.getRate("+8613900000001", 61), 1e-6f);
        // The credit manager must report currency code 156, and a new account's balance is shown
        // as 0.0.
        assertEquals(156, M800SDK.getInstance().getCreditManager().getCurrencyCode());
        TextView balance = (TextView) AppTestSupport.open(MyBalanceActivity.class, null).findViewById(R.id.my_money);
        assertEquals("0.0", balance.getText().toString());
    }

    @Test
    public void theRatesScreenListsTheRatesTheDialPadFetched() throws Exception {
        ratesFetchedByTheDialPad();

        FragmentActivity screen = AppTestSupport.open(RateInfoListActivity.class, null);
        // The list lives in the screen's single fragment, so it is found through that fragment's
        // view and not the activity's.
        ListView list = (ListView) screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lv_mypage_schedule_phone);
        // the rates from China: to China and to Hong Kong
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // Row 0 must be the entry for China.
        assertEquals("中国 (CN)", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void aSearchOnTheRatesScreenIsGoneWhenTheScreenOpensAgain() throws Exception {
        ratesFetchedByTheDialPad();
        FragmentActivity screen = AppTestSupport.open(RateInfoListActivity.class, null);
        android.view.View rates = screen.getSupportFragmentManager().getFragments().get(0).getView();
        ListView list = (ListView) rates.findViewById(R.id.lv_mypage_schedule_phone);
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        ((android.widget.EditText) rates.findViewById(R.id.et_name)).setText("HK");
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 1));
        // the user leaves with the system back key and opens the screen again
        screen.onBackPressed();
        FragmentActivity again = AppTestSupport.open(RateInfoListActivity.class, null);
        ListView all = (ListView) again.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.lv_mypage_schedule_phone);
        assertTrue(AppTestSupport.settleUntil(20000, () -> all.getAdapter() != null && all.getAdapter().getCount() == 2));
    }

    @Test
    public void aSongCollectedRightAfterTheFirstLoginIsListedInTheFavourites() throws Exception {
        // Takes the second hit, at index 1, of a search for the sample artist from offset 0 with a
        // page size of 10.
        AudioBean liked = KuwoRequest.searchMusic("示例歌手甲", 0, 10, true).get(1);
        // as the player's collect button keeps it
        ServerLocalDataUtil.insertCollect(liked);

        Intent tab = new Intent(RuntimeEnvironment.getApplication(), MusicRadioActivity.class).putExtra("START_TAB_NUB", 2);
        ViewPager pager = AppTestSupport.open(MusicRadioActivity.class, tab).findViewById(R.id.message_viewpager);
        // The favourites list is taken from the pager adapter's item 2, matching START_TAB_NUB 2.
        ListView favourites = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.lv);
        // one row between the list's pull-to-refresh header and its load-more footer
        assertTrue(AppTestSupport.settleUntil(20000, () -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 3));
        // getView(1) skips the header at position 0 to reach the one song.
        assertEquals(liked.title, ((TextView) favourites.getAdapter().getView(1, null, favourites).findViewById(R.id.tv_titles)).getText().toString());
    }

    @Test
    public void aContactWhoUsesTheAppIsRecommendedOnTheNewFriendsScreen() throws Exception {
        // once the login's address-book sync has given the server the phone's contacts
        assertTrue(AppTestSupport.settleUntil(20000, () -> ElvavoDatabase.ContactSyncSettings.contactSyncedUpdateTime.getLong(0L) > 0));
        ListView recommended = (ListView) AppTestSupport.open(NewFriendActivity.class, null).findViewById(R.id.recommend_listview);
        // Exactly one contact is recommended, the one signed up elsewhere, under the name
        // registered for them.
        assertTrue(AppTestSupport.settleUntil(20000, () -> recommended.getAdapter().getCount() == 1));
        assertEquals("李雷", ((IM800UserProfile) recommended.getAdapter().getItem(0)).getName());
    }

    @Test
    public void theAppAnswersPingsAndWhenTheServerEndsItsSessionItReconnects() throws Exception {
        // A password is set for the friend's account on the test server, so a Smack client can log
        // in as that friend and ping the app's full JID.
        Backend.servers().users.get("+8613900000001").password = "pw";
        XMPPTCPConnection friend = MessagingServerTest.smackClient("+8613900000001", "pw");
        // The full JID is the bare JID plus the resource taken from the SDK channel's connection
        // config.
        String app = ME + "/" + ConnectionManager.getInstance().getChannel().getConfig().getResource();
        assertTrue(PingManager.getInstanceFor(friend).ping(app));

        // a login from the same device (the app's resource) ends the app's session at the server
        ConnectionConfiguration config = new ConnectionConfiguration("signup.messaging.example", 443, "jallatec.m800-api.com");
        config.setDebuggerEnabled(false);
        // Reconnection is turned off, so this second client stays down once the app takes its
        // session back.
        config.setReconnectionAllowed(false);
        XMPPTCPConnection same = new XMPPTCPConnection(config);
        same.connect();
        // Logs in with the app user's own password and the app's resource, which is the part of
        // app after the slash.
        same.login("+8613912345011", Backend.servers().users.get("+8613912345011").password, app.substring(ME.length() + 1));
        // the app's new session ends that one in turn
        assertTrue(AppTestSupport.settleUntil(30000, () -> !same.isConnected()));
        // Allows up to 30 s for the SDK to report a connection and for the server to list the user
        // online. The ping after it shows that the new session answers.
        assertTrue(AppTestSupport.settleUntil(30000, () -> M800SDK.getInstance().getManagement().isConnected() && Backend.servers().xmpp.isOnline(ME)));
        assertTrue(PingManager.getInstanceFor(friend).ping(app));
        friend.disconnect();
    }

    @Test
    public void aCallPushAfterTheLoginOpensTheAnswerScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is aimed at the app's own package, with that package as its category, and
        // carries a call payload as a JSON string in JPush's extra field.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA,
                        "{\"type\":\"c.m.n.i.c\",\"caller\":\"+8613900000001@jallatec.m800-api.com\",\"callId\":\"login-push-1\"}"));
        // A one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity removes it from the queue.
        Intent[] answer = new Intent[1];
        assertTrue(AppTestSupport.settleUntil(20000, () -> (answer[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(VoicActivity.class.getName(), answer[0].getComponent().getClassName());
    }

    /** Opens the dial pad, which fetches the rates, and waits for them. */
    private static IM800RateManager ratesFetchedByTheDialPad() throws Exception {
        // Opening the dial pad is what starts the fetch. The result is then read from the SDK's
        // rate manager, polling for off-net call rates in zh_cn.
        AppTestSupport.open(DialingActivity.class, null);
        IM800RateManager rates = M800SDK.getInstance().getRateManager();
        assertTrue(AppTestSupport.settleUntil(20000, () -> !rates.getRates(IM800RateManager.ChargingRateType.OFFNET_CALL, "zh_cn").isEmpty()));
        return rates;
    }
}
