package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.runner.RunWith;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests that run the app. Robolectric gives every test a new application and new
 * files but keeps the classes' static state, so the database helper that the first test's
 * provider created is dropped after each test, as a new process would start without it. The
 * JVM's connections answer errors as Android's do (AndroidHttp).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        AndroidHttp.install();
    }

    /** Runs the main looper, while the app's own threads work, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The next activity started (the app's started activities queue up app-wide) that is of the kind expected. */
    protected static Intent nextStarted(Activity from, Predicate<Intent> expected) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && !expected.test(intent));
        return intent;
    }

    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits until the dialog shown last tells the message (and perhaps more after it). */
    protected static void waitForDialog(int message) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith(expected));
    }

    /** The texts of a view and its visible children, each followed by |. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The list of a shown popup menu's items. */
    private static ListView menuItems(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = menuItems(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item at the index of the popup menu shown last. */
    protected static void clickPopupMenuItem(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = menuItems(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        shadowOf(items).performItemClick(index);
    }

    @After
    public void dropDatabaseHelper() throws Exception {
        TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
        if (helper != null) {
            helper.finish();
        }
        Field instance = TubetterSQLiteOpenHelper.class.getDeclaredField("theInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
