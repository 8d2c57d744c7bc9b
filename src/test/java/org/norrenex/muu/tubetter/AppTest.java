package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.robolectric.RobolectricTestRunner;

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
