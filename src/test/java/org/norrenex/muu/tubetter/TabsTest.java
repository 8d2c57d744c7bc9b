/*
 * Opens a MainActivity page by page index, finds the fragment of the expected class among the
 * support fragments and reads its list view. Each adapter row is rendered and turned into one
 * string, which the assertions match with '|' between view texts. Tests first build state through
 * the ServerTest helpers (accounts, server edits, update runs, triggers) and then check the rows
 * of the content, post history and activity log tabs.
 */
package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.fragment.ActivityLogFragment;
import org.norrenex.muu.tubetter.fragment.ContentListFragment;
import org.norrenex.muu.tubetter.fragment.PostHistoryFragment;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.robolectric.Robolectric;

/** The content, post history and activity log tabs, after the accounts and an update run. */
public class TabsTest extends ServerTest {
    /**
     * The activity from the latest openTab call, kept so tests can read the intents it started.
     */
    private MainActivity main;

    /**
     * Builds a new activity on each call. The page indices used are 1 for content, 3 for post
     * history and 4 for activity log. A missing fragment fails with its class name.
     */
    private ListView openTab(int page, Class<? extends Fragment> kind) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError(kind.getSimpleName());
    }

    /** The texts of each visible view of each row. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Returns the first row containing the text. Otherwise it fails and lists all rows.
     */
    private static String rowWith(List<String> rows, String text) {
        for (String row : rows) {
            if (row.contains(text)) {
                return row;
            }
        }
        throw new AssertionError(text + " in " + rows);
    }

    @Test
    public void contentTabWithoutAccountsShowsTheEmptyMessage() {
        // With no accounts, the list is hidden and its sibling empty message shows.
        ListView list = openTab(1, ContentListFragment.class);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.emptyMessage).getVisibility());
    }

    @Test
    public void contentTabShowsVideosAndContentsAndSortsThem() throws Exception {
        // Set paid here, in test code only.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, true);
        // The finally block turns the paid flag off again so later tests see the function unpaid.
        try {
            addYouTube();
            addAccount(new AccountInfo(AccountType.CUSTOM_CONTENT, "http://127.0.0.1:8089/shop"));
            // Seven daily views dated three days ago are added to vidA01. They appear as "|7|" in
            // its row until analytics display is switched off.
            server.edit(data -> {
                JsonObject views = new JsonObject();
                views.addProperty(day(3), 7);
                video(data, "vidA01").add("dailyViews", views);
            });
            runJob();

            ListView list = openTab(1, ContentListFragment.class);
            List<String> rows = rows(list);
            String video = rowWith(rows, "Knife skills in ten minutes");
            assertTrue(video, video.contains("|1000|40|") && video.contains("|7|") && video.contains("Public|Last update: "));
            assertTrue(rowWith(rows, "Three kinds of onigiri").contains("Unlisted"));
            assertTrue(rowWith(rows, "Weeknight curry").contains("Private"));
            assertTrue(rowWith(rows, "Cookbook (e-book)").contains("|74|"));
            rowWith(rows, "Alice's shop");

            SharedPreferencesUtil.getInstance().put("DISPLAY_VIEW_ANALYTICS", false);
            assertTrue(!rowWith(rows(list), "Knife skills in ten minutes").contains("|7|"));

            // A long press opens the sort menu. Its first item sorts by view count, which moves
            // the expected video to row 1 and stores "view_count".
            list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
            clickPopupMenuItem(0);
            waitFor(() -> rows(list).get(1).contains("Gyoza folding"));
            assertEquals("view_count", SharedPreferencesUtil.getInstance().getString("VIDEO_SORT_COLUMN", null));

            // A tap opens nothing until SEND_INTENT_ON_CONTENT_CLICK is true. After that it opens
            // row 1's short video link.
            shadowOf(list).performItemClick(1);
            assertNull(shadowOf(main).getNextStartedActivity());
            SharedPreferencesUtil.getInstance().put("SEND_INTENT_ON_CONTENT_CLICK", true);
            shadowOf(list).performItemClick(1);
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals("https://youtu.be/vidA07", open.getDataString());
        } finally {
            AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, false);
        }
    }

    /** A view-count trigger posts to Twitter and as a notification; then the Twitter account is deleted. */
    private void postTwiceThenDeleteTwitter() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        // The notification account already exists, so it is read from the model and not added.
        AccountInfo notification = accounts().getAccounts(AccountType.NOTIFICATION).get(0);
        runJob();
        // The first run stores the videos so storedVideo can find vidA01. The trigger's step is
        // 1000.
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT, 1000, youtube, storedVideo(youtube, "vidA01"), twitter, notification);
        runJob();
        // Raising the count to 2500 makes the next run fire. The expected message reports 2,000
        // passed, for a step of 1000 and 2,500 views.
        server.edit(data -> video(data, "vidA01").addProperty("viewCount", 2500));
        runJob();
        deleteAccount(twitter);
    }

    @Test
    public void postHistoryTabShowsEachPostAndUnknownForADeletedAccount() throws Exception {
        postTwiceThenDeleteTwitter();

        List<String> rows = rows(openTab(3, PostHistoryFragment.class));
        // Two rows, one for the Twitter post and one for the notification.
        assertEquals(2, rows.size());
        String message = "Knife skills in ten minutes has passed 2,000 views (now 2,500) https://youtu.be/vidA01";
        // The deleted Twitter account shows as "Unknown". Its message carries the hashtag and
        // version after the text.
        assertTrue(rows.toString(), rowWith(rows, "Unknown").startsWith("Success|") && rowWith(rows, "Unknown").contains(message + " #Tubetter 3.0.0"));
        assertTrue(rows.toString(), rowWith(rows, "Notification").contains(message));
    }

    @Test
    public void activityLogTabShowsUpdateTriggerAndSystemRowsNewestFirst() throws Exception {
        postTwiceThenDeleteTwitter();

        List<String> rows = rows(openTab(4, ActivityLogFragment.class));
        // Newest first, so the oldest entry, the account being added, is the last row.
        assertTrue(rows.toString(), rows.get(rows.size() - 1).contains("The account was added."));
        String executed = rowWith(rows, "Executed");
        assertTrue(executed, executed.contains("Knife skills in ten minutes") && executed.contains("2,500") && executed.contains("2,000"));
        String notExecuted = rowWith(rows, "Not executed");
        // The executed entry comes from the later run, so it sits above the earlier not-executed
        // one.
        assertTrue(rows.indexOf(executed) < rows.indexOf(notExecuted));
        // The update summary row names the YouTube account it covers.
        assertTrue(rowWith(rows, "Updated 8, failed 0, added 0, deleted 0.").contains("alice@example.com"));
    }
}
