package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.DianFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/** The communication hub opens on its calls tab, which lists the recorded calls newest first. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommunicationHubTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void theCallsTabListsRecordedPhoneCallsNewestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.settle(2000);
        String sql = "INSERT INTO CallLog(CALL_DIRECTION,CALL_TYPE,CALL_END_TIME,CALL_DURATION,CALL_NAME,CALL_PHONENUMBER)"
                + " VALUES (?,?,?,?,?,?)";
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql, new Object[]{"Incoming", "System", "1700000000000", "42", "李四", "13800000002"});
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql, new Object[]{"Outgoing", "System", "1700000500000", "0", "张三", "13800000001"});

        CommunicationActivity hub = AppTestSupport.open(CommunicationActivity.class,
                new Intent(app, CommunicationActivity.class).putExtra("START_TAB_NUB", 0));
        AppTestSupport.settle(1500);

        DianFragment calls = null;
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
            if (f instanceof DianFragment) {
                calls = (DianFragment) f;
            }
        }
        ListView list = (ListView) calls.getView().findViewById(R.id.Phone_listview);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the outgoing phone call is listed as a plain call under the contact's name.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("张三", ((TextView) first.findViewById(R.id.phone_name)).getText().toString());
        assertEquals("普通电话", ((TextView) first.findViewById(R.id.phone_time)).getText().toString());
        assertTrue(hub.findViewById(R.id.communication_tab).isShown());
    }
}
