/*
 * Launches MainActivity under Robolectric and drains the main looper, so the tabs added during
 * setup exist. It then checks that the tab widget holds exactly five tabs, labelled in order,
 * reading each label from the tab view's R.id.text child.
 */
package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheFiveTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        String[] expected = {"Triggers", "Content", "Accounts", "Post history", "Activity log"};
        assertEquals(expected.length, tabs.getTabCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.text)).getText().toString());
        }
    }
}
