/*
 * Drives the trigger editor through Robolectric the way a user would. Each test builds the main
 * screen, opens the editor and picks values in its spinners, then fills in videos and destinations
 * by clicking into child screens and feeding their result intents back to the editor. The helpers
 * idle the main looper after each step, so posted work and listeners run before the next action.
 * Saved triggers are checked in the trigger model and by reading the database helper. Validation
 * is checked by pressing OK on incomplete triggers and matching the dialog that each press brings
 * up.
 */
package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Creating, editing and deleting triggers on the trigger screen, as a user does. */
public class TriggersTest extends ServerTest {

    /**
     * Looks the model up on each call instead of holding it, so every wait reads the trigger list
     * as it is after a save or delete.
     */
    private static TriggerModel triggers() {
        return (TriggerModel) ModelLocator.getInstance().getModel("TRIGGER_MODEL");
    }

    /** Trigger tab → add → the editor. */
    private static TriggerActivity newTrigger() {
        // setup() takes the main screen through create, start and resume before the add handler is
        // called with a null view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onAddTriggerClicked(null);
        TriggerActivity editor = next(main, TriggerActivity.class);
        // Idling here runs whatever the editor posted during its setup before a test starts
        // selecting values.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * Picks the first entry whose adapter item's toString() equals value exactly. A missing value
     * fails the test with an AssertionError that carries the value, so a changed label shows up
     * here and not as a later, unrelated assertion.
     */
    private static void select(Activity activity, int spinner, String value) {
        Spinner choice = activity.findViewById(spinner);
        for (int i = 0; i < choice.getAdapter().getCount(); i++) {
            if (choice.getAdapter().getItem(i).toString().equals(value)) {
                choice.setSelection(i);
                // Idling delivers any selection callback the spinner posted, so the editor has
                // reacted before the helper returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(value);
    }

    /** Opens the child screen that the button starts, lets the test act on it, and hands its result back. */
    private static <T extends Activity> void child(Activity parent, int button, Class<T> kind, java.util.function.Consumer<T> act) {
        // The click must start the child with startActivityForResult. If the button started
        // nothing, the intent taken off the parent's queue is null and the next line fails.
        parent.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        // The child is built from the intent the parent sent, so it sees the same extras it would
        // get on a device.
        T child = Robolectric.buildActivity(kind, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        act.accept(child);
        shadowOf(Looper.getMainLooper()).idle();
        // A result is handed back only for RESULT_OK. A child that cancelled or set no result
        // leaves the parent untouched, as pressing back would.
        if (shadowOf(child).getResultCode() == Activity.RESULT_OK) {
            // receiveResult finds the request code by the original intent and calls the parent's
            // onActivityResult with the child's result intent.
            shadowOf(parent).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        }
        // The final idle lets the parent apply the result before the next step reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of the video list whose titles are given get ticked. */
    private static void tick(TriggerSelectContentActivity screen, String... titles) {
        ListView list = screen.findViewById(R.id.contentList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered fresh with a null convertView so its texts can be read, and the
            // check box is set on that rendered view.
            View row = list.getAdapter().getView(i, null, list);
            for (String title : titles) {
                // The title must be followed by the '|' that texts() puts after it. A title that
                // is only the beginning of a longer row title therefore does not match.
                if (texts(row).startsWith(title + "|")) {
                    ((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
                }
            }
        }
    }

    /**
     * With one title, the matching row is clicked directly. With several, the long-press menu is
     * used first, then the rows are ticked and OK is pressed.
     */
    private static void chooseVideos(TriggerActivity editor, String... titles) {
        child(editor, R.id.btnContentModify, TriggerSelectContentActivity.class, screen -> {
            if (titles.length > 1) {
                ListView list = screen.findViewById(R.id.contentList);
                // The long-press menu is opened on the first row twice: the first time its first
                // item is chosen, the second time its second item. The rows are ticked only after
                // both.
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
                clickPopupMenuItem(0);
                list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
                clickPopupMenuItem(1);
                tick(screen, titles);
                screen.findViewById(R.id.btnOk).performClick();
            } else {
                ListView list = screen.findViewById(R.id.contentList);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (texts(list.getAdapter().getView(i, null, list)).startsWith(titles[0] + "|")) {
                        // The loop does not stop at a match, so every row that starts with that
                        // title gets an item click.
                        shadowOf(list).performItemClick(i);
                    }
                }
            }
        });
    }

    /** Taps the account of that name in the destination screen's account list. */
    private static void chooseAccount(EditPostMessageActivity screen, String account) {
        ListView accounts = screen.findViewById(R.id.listView);
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            // contains matches anywhere in the row's text, so any row whose text includes the
            // account name is also clicked.
            if (texts(accounts.getAdapter().getView(i, null, accounts)).contains(account)) {
                shadowOf(accounts).performItemClick(i);
            }
        }
        // Idling lets the screen react to the click before the test reads or fills the message
        // field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a destination: the account chosen, then the message as it is offered (or as given). */
    private static void addDestination(TriggerActivity editor, String account, String message) {
        child(editor, R.id.btnDestinationModify, EditPostMessageActivity.class, screen -> {
            chooseAccount(screen, account);
            // With null, the message the screen filled in for the account is kept. An empty string
            // clears it, which is how the refusal test reaches the missing-message check.
            if (message != null) {
                ((EditText) screen.findViewById(R.id.editMessage)).setText(message);
            }
            screen.findViewById(R.id.btnOk).performClick();
        });
    }

    /**
     * Adds a YouTube and a Twitter account and returns the YouTube one. editAndDeleteATrigger
     * needs that account to store a trigger directly.
     */
    private static AccountInfo prepare() throws Exception {
        AccountInfo youtube = addYouTube();
        addTwitter();
        return youtube;
    }

    @Test
    public void createAViewCountTrigger() throws Exception {
        prepare();
        TriggerActivity editor = newTrigger();
        select(editor, R.id.conditionSpinner, "View count");
        select(editor, R.id.numberSpinner, "1000");
        // Two titles take the multi-select path in chooseVideos.
        chooseVideos(editor, "Knife skills in ten minutes", "Miso soup from scratch");

        child(editor, R.id.btnDestinationModify, EditPostMessageActivity.class, screen -> {
            chooseAccount(screen, "alice_cooks");
            EditText message = screen.findViewById(R.id.editMessage);
            // Choosing the account fills the message field with the view-count template.
            assertEquals(screen.getString(R.string.youtube_video_viewcount_condition_msg), message.getText().toString());
            assertEquals(" #Tubetter 3.0.0", ((TextView) screen.findViewById(R.id.footer)).getText().toString());
            assertTrue(texts(screen.findViewById(R.id.valiableDescription)).contains("#VIDEO_URL#"));
            // The test expects 270 characters to go over the length the counter allows, which
            // turns the count red.
            char[] tooLong = new char[270];
            Arrays.fill(tooLong, 'x');
            message.setText(new String(tooLong));
            assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.charCount)).getCurrentTextColor());
            // The template is put back so that OK accepts this destination.
            message.setText(screen.getString(R.string.youtube_video_viewcount_condition_msg));
            screen.findViewById(R.id.btnOk).performClick();
        });
        addDestination(editor, "Notification", null);
        editor.findViewById(R.id.btnOk).performClick();
        // The save finishes only once the model holds the one new trigger.
        waitFor(() -> triggers().getTriggers().size() == 1);

        TriggerInfo stored = TubetterSQLiteOpenHelper.getInstance().listTrigger().get(0);
        assertEquals(Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT, stored.getCondition());
        assertEquals(1000, stored.getSpecifiedNumber());
        // Both videos end up as the targets of one content entry, not as two entries.
        assertEquals(2, stored.getContentList().get(0).getTarget().size());
        assertEquals(2, stored.getDestinationList().size());

        // A new main screen is built so that the trigger list is rendered from stored data, not
        // from the editor's state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.trigger_list);
        String row = texts(list.getAdapter().getView(0, null, list));
        // The row must show the YouTube account, the Twitter account and the notification
        // destination. On failure, the whole row text is the message.
        assertTrue(row, row.contains("alice@example.com") && row.contains("alice_cooks") && row.contains("Notification"));
    }

    @Test
    public void createAScheduleTrigger() throws Exception {
        prepare();
        TriggerActivity editor = newTrigger();
        select(editor, R.id.conditionSpinner, "Schedule");
        ((CheckBox) editor.findViewById(R.id.wednesdayCheck)).setChecked(true);
        // Hour and minute are separate spinners labelled with plain numbers, so "7" and "45" give
        // 7:45.
        select(editor, R.id.timeSpinner, "7");
        select(editor, R.id.minSpinner, "45");
        // One title takes the single-click path.
        chooseVideos(editor, "Gyoza folding");
        addDestination(editor, "Notification", null);
        editor.findViewById(R.id.btnOk).performClick();
        waitFor(() -> triggers().getTriggers().size() == 1);

        // Reading listScheduleTrigger also checks that the trigger was stored as a scheduled one.
        TriggerInfo stored = TubetterSQLiteOpenHelper.getInstance().listScheduleTrigger().get(0);
        assertTrue(stored.getScheduleWednesday());
        assertEquals(7, stored.getScheduleTime());
        assertEquals(45, stored.getScheduleMin());
        // The single target's map value is the video title.
        assertEquals("Gyoza folding", stored.getContentList().get(0).getTarget().values().iterator().next());
    }

    /**
     * Presses OK and expects a refusal: it waits for the dialog with that message and dismisses
     * it, so the next press can show a new one.
     */
    private static void refused(TriggerActivity editor, int message) throws InterruptedException {
        editor.findViewById(R.id.btnOk).performClick();
        waitForDialog(message);
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void theEditorRefusesAnIncompleteTrigger() throws Exception {
        prepare();
        TriggerActivity editor = newTrigger();
        select(editor, R.id.conditionSpinner, "Schedule");
        // With Schedule chosen and no day ticked, the day check fires before the content check.
        refused(editor, R.string.trigger_mismatch_dayofweek);
        ((CheckBox) editor.findViewById(R.id.mondayCheck)).setChecked(true);
        refused(editor, R.string.trigger_mismatch_nocontent);

        // Two videos are accepted under View count. Switching back to Schedule then makes the same
        // choice too many.
        select(editor, R.id.conditionSpinner, "View count");
        chooseVideos(editor, "Knife skills in ten minutes", "Miso soup from scratch");
        select(editor, R.id.conditionSpinner, "Schedule");
        refused(editor, R.string.trigger_mismatch_toomuchcontents);

        select(editor, R.id.conditionSpinner, "View count");
        // Back under View count the content passes, so the next failure is the missing
        // destination.
        refused(editor, R.string.trigger_mismatch_nodestination);
        // The destination gets an empty message, so its account is set but its text is not.
        addDestination(editor, "alice_cooks", "");
        refused(editor, R.string.trigger_mismatch_nopostmessage);
        // None of the refused presses stored a trigger.
        assertTrue(triggers().getTriggers().isEmpty());
    }

    @Test
    public void choosingAnotherAccountAfterGoingBackAddsOneDestination() throws Exception {
        prepare();
        TriggerActivity editor = newTrigger();
        child(editor, R.id.btnDestinationModify, EditPostMessageActivity.class, screen -> {
            chooseAccount(screen, "Notification");
            // Popping the back stack leaves the first account's page, and a second account is then
            // chosen on the same screen.
            screen.getSupportFragmentManager().popBackStackImmediate();
            chooseAccount(screen, "alice_cooks");
            screen.findViewById(R.id.btnOk).performClick();
        });
        // No videos were chosen, so OK is expected to show a dialog. It is dismissed before the
        // destination list is read.
        editor.findViewById(R.id.btnOk).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        List<String> destinations = new java.util.ArrayList<>();
        ListView shown = editor.findViewById(R.id.destinationList);
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            destinations.add(texts(shown.getAdapter().getView(i, null, shown)));
        }
        assertEquals(destinations.toString(), 2, destinations.size());
    }

    @Test
    public void editAndDeleteATrigger() throws Exception {
        AccountInfo youtube = prepare();
        AccountInfo twitter = accounts().getAccounts(AccountType.TWITTER).get(0);
        AccountInfo notification = accounts().getAccounts(AccountType.NOTIFICATION).get(0);
        // The trigger is stored directly with one video and two destinations, Twitter and
        // notification.
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT, 1000, youtube, storedVideo(youtube, "vidA01"), twitter, notification);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the stored trigger opens the editor on it, not on a new trigger.
        main.onTriggerSelected(triggers().getTriggers().get(0));
        TriggerActivity editor = next(main, TriggerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        select(editor, R.id.numberSpinner, "5000");
        chooseVideos(editor, "Knife skills in ten minutes", "Miso soup from scratch");
        ListView videos = editor.findViewById(R.id.contentList);
        // Long-pressing the second video row and taking the menu's first item is expected to leave
        // one target, as asserted below.
        videos.getOnItemLongClickListener().onItemLongClick(videos, videos.getAdapter().getView(1, null, videos), 1, 0);
        clickPopupMenuItem(0);
        addDestination(editor, "Notification", "New views: #CURRENT_VALUE#");
        ListView destinations = editor.findViewById(R.id.destinationList);
        // The first destination row is removed in the same way.
        destinations.getOnItemLongClickListener().onItemLongClick(destinations, destinations.getAdapter().getView(0, null, destinations), 0, 0);
        clickPopupMenuItem(0);
        editor.findViewById(R.id.btnOk).performClick();
        // Waits on the stored number, not on the model's size, because the model already held one
        // trigger before the edit.
        waitFor(() -> TubetterSQLiteOpenHelper.getInstance().listTrigger().get(0).getSpecifiedNumber() == 5000);
        TriggerInfo edited = TubetterSQLiteOpenHelper.getInstance().listTrigger().get(0);
        assertEquals(1, edited.getContentList().get(0).getTarget().size());
        assertEquals(1, edited.getDestinationList().size());
        assertEquals("New views: #CURRENT_VALUE#", edited.getDestinationList().get(0).getPostMessage());

        main.onTriggerSelected(triggers().getTriggers().get(0));
        editor = next(main, TriggerActivity.class);
        // Delete asks for confirmation first. The trigger is removed only after confirmDialog.
        editor.onClickDelete(null);
        waitForDialog(R.string.delete_confirm);
        confirmDialog();
        // An effectively final copy lets the lambda capture the editor, since editor itself is
        // reassigned above.
        TriggerActivity deleting = editor;
        waitFor(() -> deleting.isFinishing() && triggers().getTriggers().isEmpty());
        assertTrue(TubetterSQLiteOpenHelper.getInstance().listTrigger().isEmpty());
    }
}
