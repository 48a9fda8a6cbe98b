package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.OutDialogActivity;

/** After the account is logged in elsewhere, the dialog says so and OK goes home. */
@RunWith(RobolectricTestRunner.class)
public class OutDialogTest {

    @Test
    public void saysTheAccountMovedAndGoesHome() {
        OutDialogActivity dialog = Robolectric.buildActivity(OutDialogActivity.class).setup().get();
        String text = ((TextView) dialog.findViewById(R.id.title)).getText().toString();
        assertTrue(text, text.matches("您的账号于\\d\\d:\\d\\d 在另一部设备上"));
        dialog.findViewById(R.id.negativeButton).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
