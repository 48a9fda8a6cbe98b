/*
 * Drives the payment screens against the replacement servers that run for the whole class. Each
 * test opens a screen with MusicTest.open, clicks a view and reads the next started activity
 * through next() to see where navigation went. Where the flow goes on, the test opens that intent
 * as the following screen. The red-packet test also registers and logs in a user through
 * UserRequest and stores the returned mark before it lists packets. Screens are torn down after
 * every test, and the servers stop when the class ends.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.pay.activity.ChooseMonthActivity;
import cn.com.jallatec.xiaoka.pay.activity.ConsumeAccountActivity;
import cn.com.jallatec.xiaoka.pay.activity.FeesAndRechargeRecordActivity;
import cn.com.jallatec.xiaoka.pay.activity.RechargeActvity;
import cn.com.jallatec.xiaoka.pay.activity.RedPacketRecordActivity;
import cn.com.jallatec.xiaoka.pay.activity.SelectPayTypeActivity;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.UserRequest;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay screens as far as their code goes: account, top-up, pay type, records, month, red packets. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PayTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // The backend stays up for every test in the class, and only the red-packet test calls it
        // through UserRequest and ServerRequests.
        MusicTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        MusicTest.stopServers();
    }

    /**
     * Returns the activity's next started intent, or null if there is none. Each call takes one
     * intent off the queue, so the checks read intents in click order.
     */
    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void closeScreens() {
        // Screens left open would keep their handlers registered into the next test.
        MusicTest.closeScreens();
    }

    @Test
    public void accountRowsOpenTopUpSpeedUpAndRedPackets() {
        ConsumeAccountActivity account = MusicTest.open(ConsumeAccountActivity.class);
        account.findViewById(R.id.rl_network).performClick();
        Intent network = next(account);
        assertEquals(RechargeActvity.class.getName(), network.getComponent().getClassName());
        // The network row opens top-up with no type extra, while the flow row sets type to flow.
        assertNull(network.getStringExtra("type"));
        account.findViewById(R.id.rl_flow).performClick();
        assertEquals("flow", next(account).getStringExtra("type"));
        account.findViewById(R.id.rl_red_packet).performClick();
        assertEquals(RedPacketRecordActivity.class.getName(), next(account).getComponent().getClassName());
    }

    @Test
    public void aPackageLeadsToThePayTypeChoiceWhichPaysNothing() {
        Intent flow = new Intent(app(), RechargeActvity.class).putExtra("type", "flow");
        RechargeActvity recharge = MusicTest.open(RechargeActvity.class, flow);
        // For the flow type the hint is invisible but still takes its space.
        assertEquals(View.INVISIBLE, recharge.findViewById(R.id.tv_hint_info).getVisibility());
        GridView packages = recharge.findViewById(R.id.gv_pay);
        // Six packages are offered, and clicking item 2 passes the choice on to the pay type
        // screen.
        assertEquals(6, packages.getAdapter().getCount());
        packages.performItemClick(packages.getAdapter().getView(2, null, packages), 2, 2);
        Intent payType = next(recharge);
        assertEquals(SelectPayTypeActivity.class.getName(), payType.getComponent().getClassName());

        // The intent from the package click is opened as it is, so the pay screen gets exactly the
        // extras the top-up screen put on it.
        SelectPayTypeActivity pay = MusicTest.open(SelectPayTypeActivity.class, payType);
        pay.findViewById(R.id.ll_paytype_of_zfb).performClick();
        // Choosing the zfb row checks its box and leaves the wx box unchecked, and choosing wx
        // then checks the wx box.
        assertTrue(((CheckBox) pay.findViewById(R.id.cb_paytype_of_zfb)).isChecked());
        assertFalse(((CheckBox) pay.findViewById(R.id.cb_paytype_of_wx)).isChecked());
        pay.findViewById(R.id.ll_paytype_of_wx).performClick();
        assertTrue(((CheckBox) pay.findViewById(R.id.cb_paytype_of_wx)).isChecked());
        pay.findViewById(R.id.btn_pay_submit).performClick();
        // Submitting neither finishes the screen nor starts another one.
        assertFalse(pay.isFinishing());
        assertNull(next(pay));
    }

    @Test
    public void recordsSwitchPagesAndTheChosenMonthIsKept() {
        FeesAndRechargeRecordActivity records = MusicTest.open(FeesAndRechargeRecordActivity.class);
        ViewPager pages = records.findViewById(R.id.vp_fees_and_recharge);
        records.findViewById(R.id.tv_recharge_btn).performClick();
        // The recharge button shows page 1 and the fees button shows page 0.
        assertEquals(1, pages.getCurrentItem());
        records.findViewById(R.id.tv_fees_btn).performClick();
        assertEquals(0, pages.getCurrentItem());
        records.findViewById(R.id.iv_calendar).performClick();
        Intent choose = next(records);
        assertEquals(ChooseMonthActivity.class.getName(), choose.getComponent().getClassName());

        ChooseMonthActivity month = MusicTest.open(ChooseMonthActivity.class, choose);
        // ib_left steps the month list back one year. Item 2 is then the third month of last year,
        // which is saved as that year followed by 03.
        month.findViewById(R.id.ib_left).performClick();
        ListView months = month.findViewById(R.id.lv_month);
        months.performItemClick(months.getAdapter().getView(2, null, months), 2, 2);
        // The expected year comes from the clock when the test runs, so the check does not depend
        // on a fixed year.
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(lastYear + "03", PrefsObjectHelper.getString(app(), "month", "month"));
        // Picking a month also finishes the chooser.
        assertTrue(month.isFinishing());
    }

    @Test
    public void aTakenRedPacketIsListedAndCanBeRemoved() throws Exception {
        Context context = app();
        // A fixed account is registered and logged in on the replacement backend. The mark from
        // the login result goes into login_config so that the app's later requests count as that
        // user.
        UserRequest.registerUser(context, "13500000031", "pw", "135****0031");
        String mark = UserRequest.loginUser(context, "13500000031", "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
        // a data red packet (100M) lies here in the replacement backend's data
        ServerRequests.uploadLocation("121.4737", "31.2304", "上海", "上海市黄浦区");

        RedPacketRecordActivity packets = MusicTest.open(RedPacketRecordActivity.class);
        final ListView list = packets.findViewById(R.id.lv_red_packet);
        // The list loads asynchronously, so the test polls until exactly one row is shown.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("网络流量", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_red_network)).getText().toString());
        // The long-click listener is called directly, and the dialog's positive button then
        // removes the packet.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 0);
        // The backend no longer lists the packet, so the removal reached the server and not only
        // the adapter.
        assertTrue(ServerRequests.getRedPacketList().isEmpty());
    }
}
