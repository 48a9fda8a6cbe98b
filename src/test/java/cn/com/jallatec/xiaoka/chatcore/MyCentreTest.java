/*
 * Drives the personal-centre screens under Robolectric. Each test sets up the session through the
 * Chat helper, either signed in with a number or with the SDK alone, then builds an activity and
 * clicks its rows. It checks either the text shown or the Intent that the click started. The
 * opened helper reduces a click to the class name of the started activity, so each click is paired
 * with one read of the shadow's start queue. Profile values go into ElvavoDatabase.UserSettings
 * before a screen is built, because the tests only ever check them on a screen set up after the
 * write.
 */
package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.database.ElvavoDatabase;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.ui.PhotoAlbumActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyBirth;
import cn.com.jallatec.xiaoka.communicate.my.MyCenterActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyHeaderview;
import cn.com.jallatec.xiaoka.communicate.my.SexActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyInfoActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyNiCkname;
import cn.com.jallatec.xiaoka.communicate.my.StatusActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyMusicEggActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyRadarActivity;
import cn.com.jallatec.xiaoka.communicate.my.PlayHistoryActivity;
import cn.com.jallatec.xiaoka.communicate.my.WeiMaActivity;
import cn.com.jallatec.xiaoka.communicate.my.myview.MyPageIncoming;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.music.view.fragment.InterestActivity;
import cn.com.jallatec.xiaoka.pay.activity.RedPacketRecordActivity;
import cn.com.jallatec.xiaoka.view.MyChooseCarModelActivity;
import cn.com.jallatec.xiaoka.view.MyCityActivityu;

/** "我的": the centre shows who is logged in and opens the profile and the record screens; the default-call settings. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyCentreTest {

    /**
     * JUnit runs this after every test in the class, also after a failed one, so each test begins
     * from what Chat.forget leaves behind.
     */
    @After
    public void tearDown() throws Exception {
        Chat.forget();
    }

    /**
     * Clicks the view with id row and returns the class name of the activity that click started.
     * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls see
     * consecutive starts. If the click starts nothing, the intent is null and getComponent throws
     * here.
     */
    private static String opened(android.app.Activity from, int row) {
        from.findViewById(row).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void loggedOutTheCentreAsksToLogIn() throws Exception {
        // No number is signed in here, so the home screen and the centre are reached in their
        // logged-out state.
        Chat.sdk();
        // from the home screen's drawer
        cn.com.jallatec.xiaoka.HomeActivity home = Robolectric.buildActivity(cn.com.jallatec.xiaoka.HomeActivity.class).setup().get();
        // The centre is then built from the very intent the home screen started, so it gets
        // whatever extras that intent carries.
        home.findViewById(R.id.login).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MyCenterActivity.class.getName(), opened.getComponent().getClassName());
        MyCenterActivity centre = Robolectric.buildActivity(MyCenterActivity.class, opened).setup().get();
        // Logged out, the name line holds the prompt to log in, and the ll_my_login row leads to
        // the login screen; the signed-in test expects the same row to open the profile screen
        // instead.
        assertEquals("点击登录", ((TextView) centre.findViewById(R.id.tv_my_center_name)).getText().toString());
        assertEquals(MLoginActivity.class.getName(), opened(centre, R.id.ll_my_login));
    }

    @Test
    public void loggedInTheCentreShowsTheNameAndOpensEachScreen() throws Exception {
        Chat.signIn("13800000000");
        MyCenterActivity centre = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        // no profile name yet: the login number, masked
        assertEquals("138****0000", ((TextView) centre.findViewById(R.id.tv_my_center_name)).getText().toString());

        // The centre built above keeps the masked number, so a second centre is built after the
        // write; on it the profile name replaces the masked number.
        ElvavoDatabase.UserSettings.profileName.setString("小王");
        centre = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        assertEquals("小王", ((TextView) centre.findViewById(R.id.tv_my_center_name)).getText().toString());

        assertEquals(MyInfoActivity.class.getName(), opened(centre, R.id.ll_my_login));
        assertEquals(MyMusicEggActivity.class.getName(), opened(centre, R.id.rl_caidan));
        assertEquals(PlayHistoryActivity.class.getName(), opened(centre, R.id.rl_bofang));
        assertEquals(MyRadarActivity.class.getName(), opened(centre, R.id.rl_leida));
        assertEquals(RedPacketRecordActivity.class.getName(), opened(centre, R.id.rl_red));
        // The interest row is checked by hand rather than through opened, because its intent must
        // also carry isMycenterInterest set to 1; the default of 0 makes a missing extra fail the
        // check.
        centre.findViewById(R.id.rl_xingqu).performClick();
        Intent interest = shadowOf(centre).getNextStartedActivity();
        assertEquals(InterestActivity.class.getName(), interest.getComponent().getClassName());
        assertEquals(1, interest.getIntExtra("isMycenterInterest", 0));
    }

    @Test
    public void myInfoShowsTheMaskedNumberUntilANameIsSetAndHandsTheNumberToTheQrCard() throws Exception {
        Chat.signIn("13800000000");
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        // The name fields fill in after setup, so the test polls before asserting. The masked form
        // keeps the first three and the last four digits, 13800000000 becoming 138****0000, while
        // the phone row shows the number whole.
        Chat.waitFor(() -> "138****0000".equals(((TextView) info.findViewById(R.id.niname)).getText().toString()));
        assertEquals("138****0000", ((TextView) info.findViewById(R.id.niname)).getText().toString());
        assertEquals("138****0000", ((TextView) info.findViewById(R.id.my_name)).getText().toString());
        assertEquals("13800000000", ((TextView) info.findViewById(R.id.tv_info_phone)).getText().toString());

        info.findViewById(R.id.auto_weierma).performClick();
        Intent card = shadowOf(info).getNextStartedActivity();
        assertEquals(WeiMaActivity.class.getName(), card.getComponent().getClassName());
        // The QR card is handed the full, unmasked number in its number extra.
        assertEquals("13800000000", card.getStringExtra("number"));
    }

    @Test
    public void myInfoShowsTheStoredProfileAndOpensEachEditorWithItsValue() throws Exception {
        Chat.signIn("13800000000");
        // the profile the messaging server last sent, as the SDK stores it
        ElvavoDatabase.UserSettings.profileName.setString("小王");
        // Stored forms differ from shown ones: female is shown as 女, and 1990-05-12 is shown as
        // 1990年05月12日, both on this screen and in the MyBirth picker.
        ElvavoDatabase.UserSettings.profileSex.setString("female");
        ElvavoDatabase.UserSettings.profileBirthday.setString("1990-05-12");
        ElvavoDatabase.UserSettings.status.setString("开车不看手机");
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        // The sex field is the one polled, as the sign that the stored profile has reached the
        // screen before the four fields are read.
        Chat.waitFor(() -> "女".equals(((TextView) info.findViewById(R.id.tv_sex)).getText().toString()));
        assertEquals("小王", ((TextView) info.findViewById(R.id.niname)).getText().toString());
        assertEquals("女", ((TextView) info.findViewById(R.id.tv_sex)).getText().toString());
        assertEquals("1990年05月12日", ((TextView) info.findViewById(R.id.date)).getText().toString());
        assertEquals("开车不看手机", ((TextView) info.findViewById(R.id.tv_liao)).getText().toString());

        // Each editor is opened with its current value: the nickname goes in the infoname extra
        // and the signature in the status extra.
        info.findViewById(R.id.autonicheng).performClick();
        assertEquals("小王", shadowOf(info).getNextStartedActivity().getStringExtra("infoname"));
        info.findViewById(R.id.autoqianming).performClick();
        assertEquals("开车不看手机", shadowOf(info).getNextStartedActivity().getStringExtra("status"));
        info.findViewById(R.id.auto_sex).performClick();
        Intent sex = shadowOf(info).getNextStartedActivity();
        // The stored value female reaches the sex editor as the int 1; the default of -1 makes a
        // missing extra fail.
        assertEquals(1, sex.getIntExtra("sex", -1));
        info.findViewById(R.id.autoriqi).performClick();
        Intent birth = shadowOf(info).getNextStartedActivity();
        assertEquals(MyBirth.class.getName(), birth.getComponent().getClassName());
        // The birthday editor is built from the intent the click produced, so the date it shows is
        // what MyBirth reads from that intent or storage at setup.
        MyBirth birthday = Robolectric.buildActivity(MyBirth.class, birth).setup().get();
        assertEquals("1990年05月12日", ((TextView) birthday.findViewById(R.id.select_data)).getText().toString());
        assertEquals(MyHeaderview.class.getName(), opened(info, R.id.autotouxiang));
        assertEquals(MyCityActivityu.class.getName(), opened(info, R.id.autodiqu));
        assertEquals(MyChooseCarModelActivity.class.getName(), opened(info, R.id.autochexing));

        // a new gender is sent to the messaging account at once; with its server out of reach the
        // screen stays open to pick again
        SexActivity gender = Robolectric.buildActivity(SexActivity.class, sex).setup().get();
        // Only the 保存失败 prefix is checked, with startsWith. isFinishing being false shows that a
        // failed save leaves the picker open.
        gender.findViewById(R.id.rl_man).performClick();
        Chat.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败"));
        assertFalse(gender.isFinishing());
    }

    @Test
    public void theNicknameAndSignatureEditorsCutTextPastTheirLimits() throws Exception {
        Chat.signIn("13800000000");
        // the nickname takes 20 GBK bytes, the signature 40: one ASCII letter is one byte
        EditText nickname = (EditText) Robolectric.buildActivity(MyNiCkname.class).setup().get().findViewById(R.id.tv_niname);
        // Twenty-five letters go in and the first twenty stay, so the limit cuts the tail and
        // keeps the head of the text.
        nickname.setText("abcdefghijklmnopqrstuvwxy");
        assertEquals("abcdefghijklmnopqrst", nickname.getText().toString());
        EditText signature = (EditText) Robolectric.buildActivity(StatusActivity.class).setup().get().findViewById(R.id.tv_status);
        // Forty-five characters go in and the first forty are kept.
        signature.setText("0123456789012345678901234567890123456789abcde");
        assertEquals("0123456789012345678901234567890123456789", signature.getText().toString());
    }

    @Test
    public void anAvatarFromTheAlbumIsCroppedSquareBeforeItIsUploaded() throws Exception {
        Chat.signIn("13800000000");
        // The read-storage permission is granted before the click, and the album is then expected
        // to be opened for at most one picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MyHeaderview header = Robolectric.buildActivity(MyHeaderview.class).setup().get();
        header.findViewById(R.id.btn_selection).performClick();
        Intent album = shadowOf(header).getNextStartedActivity();
        assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(1, album.getIntExtra(PhotoAlbumActivity.EXTRA_MAX_COUNT, 0));

        // The file is never written here; only its path travels, in the result's PATHS list, and
        // comes back as the file Uri of the crop intent.
        java.io.File picked = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        shadowOf(header).receiveResult(album, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("PATHS", new java.util.ArrayList<>(java.util.Collections.singletonList(picked.getAbsolutePath()))));
        Intent crop = shadowOf(header).getNextStartedActivity();
        // The crop request asks for a square output, 300 by 300, through the outputX and outputY
        // extras.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(android.net.Uri.fromFile(picked), crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        assertEquals(300, crop.getIntExtra("outputY", 0));
    }

    @Test
    public void theDefaultCallSwitchesShowAndKeepTheChoice() throws Exception {
        Chat.sdk();
        // set_config is opened with mode 0, private. net_call is stored as true beforehand, while
        // normal_call is left absent.
        SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("set_config", 0);
        config.edit().putBoolean("net_call", true).commit();
        MyPageIncoming page = Robolectric.buildActivity(MyPageIncoming.class).setup().get();
        SwitchButton normal = (SwitchButton) page.findViewById(R.id.ck_gou);
        SwitchButton net = (SwitchButton) page.findViewById(R.id.ck_receive);
        // nothing stored for ordinary calls: off
        assertFalse(normal.isChecked());
        assertTrue(net.isChecked());

        // One click on each switch flips it and writes the new state to set_config. A second page
        // built afterwards shows the flipped values, so the choice is read back from storage and
        // not carried over from the first page.
        normal.performClick();
        net.performClick();
        assertTrue(config.getBoolean("normal_call", false));
        assertFalse(config.getBoolean("net_call", true));
        page = Robolectric.buildActivity(MyPageIncoming.class).setup().get();
        assertTrue(((SwitchButton) page.findViewById(R.id.ck_gou)).isChecked());
        assertFalse(((SwitchButton) page.findViewById(R.id.ck_receive)).isChecked());
    }
}
