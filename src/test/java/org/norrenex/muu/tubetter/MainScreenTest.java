package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    private MainActivity pressBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void backWithAdsAsksBeforeLeaving() {
        MainActivity activity = pressBack();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.adView2) != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutAdsLeavesAtOnce() {
        // Set paid here, in test code only: the billing stand-in answers unpaid.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.REMOVE_ADS, true);

        assertTrue(pressBack().isFinishing());
    }
}
