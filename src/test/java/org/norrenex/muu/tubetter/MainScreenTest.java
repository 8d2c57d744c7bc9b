/*
 * Drives user-facing behaviour of MainActivity and SettingActivity through Robolectric shadows:
 * back-key handling with and without the ad-removal function, the update-interval setting and its
 * scheduled job, the about dialog, one-time notices, the review offer counted over resumes, and
 * the hidden debug mode that mails the log. The helpers shown and reviewOffers scan every dialog
 * shown so far in the test, open or dismissed. So their counts accumulate over all activity
 * launches and resumes in one test, and the assertions compare running totals.
 */
package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    /**
     * Sends both the down and the up event, then idles the looper again, so whatever the activity
     * does on back (a dialog or finishing) has run before the caller inspects it.
     */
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

        // Without the ad-removal function, back opens a dialog that carries an ad view, and the
        // activity stays open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.adView2) != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutAdsLeavesAtOnce() {
        // Set paid here, in test code only: the billing stand-in answers unpaid.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.REMOVE_ADS, true);

        // Once REMOVE_ADS is available, the same back press finishes the activity with no dialog.
        assertTrue(pressBack().isFinishing());
    }

    @Test
    public void settingsRefuseAShortIntervalAndSaveAValidOneOnBack() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clearing pending jobs first means the final count of one pending job can come only from
        // saving the interval.
        scheduler.cancelAll();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        EditText interval = settings.findViewById(R.id.updateInterval);
        // 180 is what the field shows before any interval has been saved.
        assertEquals("180", interval.getText().toString());

        // 10 is refused: a dialog shows, the screen stays, and reading with a default of -1 proves
        // no value was written.
        interval.setText("10");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(settings.isFinishing());
        assertEquals(-1L, SharedPreferencesUtil.getInstance().getLong("UPDATE_INTERVAL", -1));

        // An empty field is also refused and keeps the screen open.
        interval.setText("");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(settings.isFinishing());

        interval.setText("30");
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(settings.isFinishing());
        // The field is in minutes and is stored in milliseconds: 30 × 60 × 1000 = 1,800,000.
        // Saving also schedules exactly one job.
        assertEquals(30 * 60 * 1000L, SharedPreferencesUtil.getInstance().getLong("UPDATE_INTERVAL", 0));
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLicenses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the item straight through onOptionsItemSelected with a RoboMenuItem needs no
        // inflated menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));

        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("3.0.0", ((TextView) about.findViewById(R.id.varsion_string)).getText().toString());
        assertEquals("65", ((TextView) about.findViewById(R.id.varsion_code)).getText().toString());
        about.findViewById(R.id.osslicense).performClick();
        // The licence entry in the about dialog starts LicensesActivity, seen as the activity's
        // next started intent.
        assertEquals(LicensesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Counts shown dialogs whose standard message view holds the given string resource. Dialogs
     * without that view are skipped by the null check.
     */
    private static int shown(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView shown = dialog.findViewById(android.R.id.message);
            count += shown != null && text.equals(shown.getText().toString()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theVersionNoticeShowsOnceWhenAContentAccountExists() {
        // The account is written straight to the database, and the model is reloaded so it sees
        // the row before the activity starts.
        TubetterSQLiteOpenHelper.getInstance().insert(new AccountInfo(AccountType.YOUTUBE, "alice@example.com"));
        ((AccountModel) ModelLocator.getInstance().getModel("ACCOUNT_MODEL")).reload();

        // Two launches, yet the version notice is expected once, so it shows only on the first
        // start. The no-content message stays hidden because a content account exists.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shown(R.string.ver20_new_msg));
        assertEquals(0, shown(R.string.no_content_provider));
    }

    /**
     * A review offer is recognised by its dontShow view.
     */
    private static List<Dialog> reviewOffers() {
        List<Dialog> offers = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.dontShow) != null) {
                offers.add(dialog);
            }
        }
        return offers;
    }

    @Test
    public void theReviewOfferComesOnTheTwentiethResumeUntilItIsDeclined() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() is resume 1, and this loop is resumes 2 to 19, so no offer appears in 19
        // resumes. The next one, the 20th, brings it.
        for (int resume = 2; resume <= 19; resume++) {
            main.pause().resume();
        }
        assertTrue(reviewOffers().isEmpty());
        main.pause().resume();
        Dialog offer = reviewOffers().get(0);
        // Close dismisses only this showing: 20 more resumes bring a second offer, so the running
        // count is 2.
        offer.findViewById(R.id.close).performClick();
        assertFalse(offer.isShowing());

        for (int resume = 1; resume <= 20; resume++) {
            main.pause().resume();
        }
        assertEquals(2, reviewOffers().size());
        // Choosing dontShow on the second offer stops further offers: after 40 more resumes the
        // count is still 2.
        reviewOffers().get(1).findViewById(R.id.dontShow).performClick();
        for (int resume = 1; resume <= 40; resume++) {
            main.pause().resume();
        }
        assertEquals(2, reviewOffers().size());
    }

    @Test
    public void tenTapsOnTheAboutImageTurnDebugModeOnAndLogsCanBeSent() throws Exception {
        // Denying the permission first makes enabling debug mode ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        View image = ShadowDialog.getLatestDialog().findViewById(R.id.about_image);
        for (int tap = 0; tap < 10; tap++) {
            image.performClick();
        }
        // The ten taps lead to a dialog asking for the permission. Confirming it makes the
        // activity request WRITE_EXTERNAL_STORAGE.
        waitForDialog(R.string.need_debug_permission);
        confirmDialog();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with the request code the activity used, after the shadow grants
        // the permission, and the debug-enabled message then shows once.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shown(R.string.debug_mode_enable));

        // A new activity is expected to include the send-mail item in its options menu once debug
        // mode is on.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(again);
        again.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_sendmail) != null);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_sendmail));
        // With no log written yet, sending shows the no-log message.
        waitForDialog(R.string.no_log_msg);

        // The app's next start writes its log.
        Logger.initialize(RuntimeEnvironment.getApplication(), false);
        Logger.put("a line of the log");
        // With one logged line, send-mail starts a chooser whose wrapped mail intent attaches
        // exactly one stream.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_sendmail));
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
