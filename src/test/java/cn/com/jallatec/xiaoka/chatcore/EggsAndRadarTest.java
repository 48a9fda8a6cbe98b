/*
 * Tests the screens for music eggs and radar records against a backend started once for the class,
 * with the SDK set up before each test. Data is seeded through ServerRequests as one user and
 * sometimes met by a second user. The screen is then built with Robolectric, and its ListView is
 * found and polled until rows appear. Taps and long presses go through the list's own listeners,
 * and deletes are confirmed on the latest alert dialog. Outcomes are checked in the adapter or by
 * asking the server again. Adapter counts include a header and a footer row, so data starts at
 * position 1.
 */
package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.MusicEggDetailsActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyMusicEggActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyRadarActivity;
import cn.com.jallatec.xiaoka.communicate.my.myfragment.MeetMusicEggFragment;
import cn.com.jallatec.xiaoka.domain.EggList;
import cn.com.jallatec.xiaoka.util.ServerRequests;

/** The music eggs one dropped and met, their details, and the radar records, from the backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EggsAndRadarTest {
    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Chat.sdk();
    }

    /**
     * Builds the row fresh from the adapter with no view to reuse, so the row can be read whether
     * or not the list has laid it out.
     */
    private static TextView row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) row.findViewById(id);
    }

    /** Confirms the delete menu a long press opened. */
    private static void confirmDelete() {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits for a confirmed delete's thread (an inner class of the fragment named) to end, which it
     * does once it has handed the server's answer over, then runs that answer on the main thread.
     */
    private static void deleteAnswered(String fragment) throws Exception {
        // Stack frames print as Class$Inner.method, so matching fragment + "$" finds a thread
        // running in any inner class of that fragment.
        Chat.waitFor(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.toString(stack).contains(fragment + "$")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void droppedEggsAreListedWithTheirDetailsAndCanBeDeleted() throws Exception {
        Backend.logIn(app, "13700000001");
        // Drops one egg at a fixed point; status "0" is the backend's acceptance.
        assertEquals("0", ServerRequests.commitEggs("1", "120.1551", "30.2741", "5500003", "1", "88079", "", "1", "杭州",
                "0", "杭州市西湖区").get("status"));

        MyMusicEggActivity eggs = Robolectric.buildActivity(MyMusicEggActivity.class).setup().get();
        // the second tab: the eggs this user dropped
        eggs.findViewById(R.id.message_viewpager).post(() -> ((android.support.v4.view.ViewPager) eggs.findViewById(R.id.message_viewpager)).setCurrentItem(1));
        // The tab switch is posted to the pager, and idling the main looper runs it before the
        // list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView[] list = new ListView[1];
        // Takes the ListView with more than two rows, meaning header, footer and at least one
        // loaded egg. It is stored through the one-element array because the lambda cannot assign
        // a local.
        Chat.waitFor(() -> {
            for (ListView candidate : lists(eggs.getWindow().getDecorView())) {
                if (candidate.getAdapter() != null && candidate.getAdapter().getCount() > 2) {
                    list[0] = candidate;
                }
            }
            return list[0] != null;
        });
        // row 0 is the list's header
        assertEquals("海风示例曲", row(list[0], 1, R.id.tv_music_name).getText().toString());
        assertEquals("杭州市西湖区", row(list[0], 1, R.id.tv_address_info).getText().toString());

        // Position 1 is the first egg. The click starts the details screen, and the intent is
        // recorded on the application. Its eggmark is "0" for a dropped egg, while the met-egg
        // test expects "1".
        list[0].performItemClick(null, 1, 1);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicEggDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("0", details.getStringExtra("eggmark"));
        // The details screen is built from that intent and fills the name asynchronously, hence
        // the wait for non-empty text.
        MusicEggDetailsActivity detail = Robolectric.buildActivity(MusicEggDetailsActivity.class, details).setup().get();
        Chat.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_music_name)).getText().length() > 0);
        assertEquals("海风示例曲", ((TextView) detail.findViewById(R.id.tv_music_name)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_bury_egg_date)).getText().toString().contains("投放的彩蛋"));

        // with the login ended the server refuses the delete, and the row stays
        int rows = list[0].getAdapter().getCount();
        // The row count is taken first, then only the stored mark is blanked. The screen stays as
        // it is, so the next delete request is the one refused.
        app.getSharedPreferences("login_config", 0).edit().putString("mark", "").commit();
        // Long press at position 1, the first egg. The view passed is just the first child shown.
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], list[0].getChildAt(0), 1, 1);
        confirmDelete();
        // The delete runs in an inner class of BuryMusicEggFragment, the dropped-eggs tab, so its
        // thread is waited for by that name.
        deleteAnswered("BuryMusicEggFragment");
        assertEquals(rows, list[0].getAdapter().getCount());

        Backend.logIn(app, "13700000001");
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], list[0].getChildAt(0), 1, 1);
        confirmDelete();
        // Success is judged at the server, by polling until this user's dropped list is empty.
        Chat.waitFor(() -> ServerRequests.queryMyCommittedEggList(1, 10).isEmpty());
        assertTrue(ServerRequests.queryMyCommittedEggList(1, 10).isEmpty());
    }

    @Test
    public void metEggsAreListedWithTheirDetailsAndCanBeDeleted() throws Exception {
        Backend.logIn(app, "13700000002");
        ServerRequests.commitEggs("1", "120.1551", "30.2741", "5500003", "1", "88079", "", "1", "杭州", "0", "杭州市西湖区");
        // The id of the egg just dropped, which is the first on the user's first page of ten.
        String eggId = ServerRequests.queryMyCommittedEggList(1, 10).get(0).egginfo.getId();
        // another user comes by the egg
        Backend.logIn(app, "13700000003");
        // A second user reports a position next to the egg with that id. Status "0" and a met list
        // of one show that the meeting was recorded.
        assertEquals("0", ServerRequests.getPositionEgg(eggId, "120.1552", "30.2742", "10", "1", "杭州", "杭州市西湖区", "0").get("status"));
        assertEquals(1, ServerRequests.queryMyHitEggList(1, 10).size());

        // the first tab: the eggs this user met
        MyMusicEggActivity eggs = Robolectric.buildActivity(MyMusicEggActivity.class).setup().get();
        final ListView[] list = new ListView[1];
        Chat.waitFor(() -> {
            for (ListView candidate : lists(eggs.getWindow().getDecorView())) {
                if (candidate.getAdapter() != null && candidate.getAdapter().getCount() > 2) {
                    list[0] = candidate;
                }
            }
            return list[0] != null;
        });
        assertEquals("海风示例曲", row(list[0], 1, R.id.tv_music_name).getText().toString());

        list[0].performItemClick(null, 1, 1);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals("1", details.getStringExtra("eggmark"));
        MusicEggDetailsActivity detail = Robolectric.buildActivity(MusicEggDetailsActivity.class, details).setup().get();
        Chat.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_bury_egg_date)).getText().toString().contains("碰到"));
        assertTrue(((TextView) detail.findViewById(R.id.tv_bury_egg_date)).getText().toString().contains("碰到"));

        list[0].getOnItemLongClickListener().onItemLongClick(list[0], list[0].getChildAt(0), 1, 1);
        confirmDelete();
        Chat.waitFor(() -> ServerRequests.queryMyHitEggList(1, 10).isEmpty());
        assertTrue(ServerRequests.queryMyHitEggList(1, 10).isEmpty());
    }

    @Test
    public void aMetEggTheServerDidNotDeleteStaysListed() throws Exception {
        Backend.logIn(app, "13700000008");
        ServerRequests.commitEggs("1", "120.1551", "30.2741", "5500003", "1", "88079", "", "1", "杭州", "0", "杭州市西湖区");
        String eggId = ServerRequests.queryMyCommittedEggList(1, 10).get(0).egginfo.getId();
        Backend.logIn(app, "13700000009");
        ServerRequests.getPositionEgg(eggId, "120.1552", "30.2742", "10", "1", "杭州", "杭州市西湖区", "0");

        MyMusicEggActivity eggs = Robolectric.buildActivity(MyMusicEggActivity.class).setup().get();
        // The met tab is the first fragment, so its list is taken straight from that fragment's
        // view.
        MeetMusicEggFragment met = (MeetMusicEggFragment) eggs.getSupportFragmentManager().getFragments().get(0);
        ListView list = (ListView) met.getView().findViewById(R.id.lv_music_egg);
        // Three rows: the header, the one met egg and the footer.
        Chat.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // the login has ended, so the server refuses the delete
        app.getSharedPreferences("login_config", 0).edit().putString("mark", "").commit();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 1, 1);
        confirmDelete();
        deleteAnswered("MeetMusicEggFragment");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void metEggsLoadedPastTheFirstPageAreNotListedTwiceOnReturn() throws Exception {
        Backend.logIn(app, "13700000006");
        // Eleven eggs make one full page of ten and a second page of one.
        for (int i = 0; i < 11; i++) {
            ServerRequests.commitEggs("1", "120.1551", "30.2741", "5500003", "1", "88079", "", "1", "杭州", "0", "杭州市西湖区");
        }
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Both pages are read so that all eleven ids get met by the second user.
        for (int page = 1; page <= 2; page++) {
            for (EggList egg : ServerRequests.queryMyCommittedEggList(page, 10)) {
                ids.add(egg.egginfo.getId());
            }
        }
        Backend.logIn(app, "13700000007");
        for (String id : ids) {
            ServerRequests.getPositionEgg(id, "120.1552", "30.2742", "10", "1", "杭州", "杭州市西湖区", "0");
        }
        // The met list splits the same way, so page two holds only one egg.
        assertEquals(1, ServerRequests.queryMyHitEggList(2, 10).size());

        ActivityController<MyMusicEggActivity> screen = Robolectric.buildActivity(MyMusicEggActivity.class).setup();
        MeetMusicEggFragment met = (MeetMusicEggFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        ListView list = (ListView) met.getView().findViewById(R.id.lv_music_egg);
        // ten eggs between the header and the footer, then the eleventh from the next page
        Chat.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
        // 12 rows means header, ten eggs and footer. Loading more adds the eleventh egg, for 13.
        met.onLoadMore();
        Chat.waitFor(() -> list.getAdapter().getCount() == 13);
        // the user leaves the screen and comes back
        screen.pause().stop().restart().start().resume();
        // After the pause, stop and restart cycle, the fragment reloads its list. The wait ends
        // once the count has moved off 13.
        Chat.waitFor(() -> list.getAdapter().getCount() != 13);
        java.util.Set<String> shown = new java.util.HashSet<>();
        // Skips header row 0 and the last row, the footer. Each id in between must be new to the
        // set, so a row listed twice fails the add.
        for (int row = 1; row < list.getAdapter().getCount() - 1; row++) {
            assertTrue(shown.add(((EggList) list.getAdapter().getItem(row)).egginfo.getId()));
        }
    }

    /**
     * Collects every ListView under the view, depth first. A ListView's own children are not
     * searched.
     */
    private static java.util.List<ListView> lists(View view) {
        java.util.List<ListView> found = new java.util.ArrayList<>();
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(lists(group.getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void radarRecordsAreListedAndCanBeDeleted() throws Exception {
        Backend.logIn(app, "13700000004");
        // The first user stores a location, and the second searches the radar close by. That
        // search gives the second user the one radar record the list then shows.
        ServerRequests.uploadLocation("113.9440", "22.5400", "深圳", "深圳市南山区");
        Backend.logIn(app, "13700000005");
        ServerRequests.searchRadar("113.9450", "22.5410", 5);

        MyRadarActivity radar = Robolectric.buildActivity(MyRadarActivity.class).setup().get();
        final ListView list = (ListView) radar.findViewById(R.id.lv_radar);
        Chat.waitFor(() -> list.getAdapter().getCount() > 2);
        assertEquals(3, list.getAdapter().getCount());
        // The other user's number is shown masked, with the first three and last four digits kept:
        // 13700000004 becomes 137****0004.
        assertEquals("137****0004", row(list, 1, R.id.tv_radar_name).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 1, 1);
        confirmDelete();
        Chat.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        // The server's radar list is empty too, so the delete reached the server and not only the
        // adapter.
        assertTrue(ServerRequests.getMyRadarList(1, 10).isEmpty());
    }
}
