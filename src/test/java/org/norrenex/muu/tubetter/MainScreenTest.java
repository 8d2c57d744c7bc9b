package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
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

    @Test
    public void settingsRefuseAShortIntervalAndSaveAValidOneOnBack() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancelAll();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText interval = settings.findViewById(R.id.updateInterval);
        assertEquals("180", interval.getText().toString());

        interval.setText("10");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings.isFinishing());
        assertEquals(-1L, SharedPreferencesUtil.getInstance().getLong("UPDATE_INTERVAL", -1));

        interval.setText("30");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        assertEquals(30 * 60 * 1000L, SharedPreferencesUtil.getInstance().getLong("UPDATE_INTERVAL", 0));
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicenses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));

        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("3.0.0", ((TextView) about.findViewById(R.id.varsion_string)).getText().toString());
        assertEquals("65", ((TextView) about.findViewById(R.id.varsion_code)).getText().toString());
        about.findViewById(R.id.osslicense).performClick();
        assertEquals(LicensesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
