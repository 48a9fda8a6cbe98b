package cn.com.jallatec.xiaoka.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.set.AboutMyActivity;

/**
 * The loading dialog: the app starts CommonDialogService, which registers with
 * LoadingPageManager; a screen's showLoading puts the dialog over the screen in front and
 * hideLoading takes it away.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoadingServiceTest {

    @Test
    public void aScreensLoadingShowsAndHidesTheServicesDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AboutMyActivity screen = Robolectric.buildActivity(AboutMyActivity.class).setup().get();
        screen.showLoading();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        assertNotNull(loading.findViewById(R.id.myloading_image_id));
        assertTrue(loading.isShowing());
        screen.hideLoading();
        assertFalse(loading.isShowing());
    }
}
