package org.norrenex.muu.tubetter;

import java.lang.reflect.Field;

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
