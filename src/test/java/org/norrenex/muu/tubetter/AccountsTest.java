/*
 * Drives the add-account flows end to end through the app's activities under Robolectric. Each
 * helper opens MainActivity, picks a kind by its label in ChoiceAccountActivity's list, and walks
 * the following screens by clicking their buttons. The tests then wait until the last screen
 * finishes or shows a given dialog message. Sign-in pages are read through StandIn, which follows
 * a consent or authenticate link for a given user. Results are checked in the list that accounts()
 * returns and in the content model found through ModelLocator, so the network work the app does on
 * sign-in is covered too.
 */
package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Adding accounts as a user does, from the accounts tab, against the stand-in server. */
public class AccountsTest extends ServerTest {
    /** Accounts tab → add → the kind named → its sign-in screen. */
    private static Activity chooseKind(String kind) {
        // setup() runs the activity up to resumed, so its views and listeners exist before the
        // handler is called.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handler is called directly with no view, in place of a tap on the add button.
        main.onAddAccountClicked(null);
        ChoiceAccountActivity choice = next(main, ChoiceAccountActivity.class);
        ListView kinds = choice.findViewById(R.id.listView);
        // Rows are matched by their shown label, not by position, so the helper does not depend on
        // the kinds' order; getView builds each row only so its label can be read.
        for (int i = 0; i < kinds.getAdapter().getCount(); i++) {
            View row = kinds.getAdapter().getView(i, null, kinds);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(kind)) {
                shadowOf(kinds).performItemClick(i);
                // Returns the choice screen, because the next screen for the chosen kind is queued
                // in its started activities.
                return choice;
            }
        }
        throw new AssertionError("no kind " + kind);
    }

    private static GoogleAuthActivity signInWithGoogle(String email) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric refuses these account permissions unless they are granted.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.MANAGE_ACCOUNTS, Manifest.permission.USE_CREDENTIALS);
        // Adds the address as a "com.google" account in the shadow AccountManager, so the name
        // that the picker result returns exists on the device.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        ChoiceAuthTypeActivity how = next(chooseKind("YouTube"), ChoiceAuthTypeActivity.class);
        how.findViewById(R.id.btnNext).performClick();
        GoogleAuthActivity google = next(how, GoogleAuthActivity.class);
        // GoogleAuthActivity starts the account picker for a result; the helper answers it with
        // RESULT_OK and the chosen name, as the picker would.
        ShadowActivity.IntentForResult picker = shadowOf(google).getNextStartedActivityForResult();
        shadowOf(google).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        return google;
    }

    @Test
    public void addYouTubeWithAGoogleAccount() throws Exception {
        GoogleAuthActivity google = signInWithGoogle("alice@example.com");
        // Sign-in runs on the app's own threads, and the screen finishes only once it has
        // succeeded.
        waitFor(google::isFinishing);

        assertEquals("alice@example.com", accounts().getAccounts(AccountType.YOUTUBE).get(0).getAccount());
        ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
        // Sign-in already loads the account's videos into the content model, 8 of them for this
        // account.
        assertEquals(8, contents.getVideos(accounts().getAccounts(AccountType.YOUTUBE).get(0)).size());
    }

    @Test
    public void theSameGoogleAccountAgainIsAlreadyRegistered() throws Exception {
        waitFor(signInWithGoogle("alice@example.com")::isFinishing);
        // A second run with an address that is already registered stops at this dialog instead of
        // finishing.
        signInWithGoogle("alice@example.com");
        waitForDialog(R.string.same_account_already_registered);
    }

    @Test
    public void aGoogleAccountWithoutChannelIsConfirmedAndBackLeavesAfterCancel() throws Exception {
        GoogleAuthActivity google = signInWithGoogle("bob@example.com");
        // For this address sign-in finds no channel and asks for confirmation.
        waitForDialog(R.string.account_nochannel);

        // button2 is the dialog's negative button. After cancelling, the screen stays open until
        // back is pressed, so both the key-down and key-up events are sent.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        google.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        google.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(google.isFinishing());
    }

    /** YouTube → web code → the consent page's code for the user typed in. */
    private static WebCodeAuthActivity signInWithCode(String email) throws Exception {
        ChoiceAuthTypeActivity how = next(chooseKind("YouTube"), ChoiceAuthTypeActivity.class);
        ((RadioButton) how.findViewById(R.id.webCode)).setChecked(true);
        how.findViewById(R.id.btnNext).performClick();
        WebCodeAuthActivity web = next(how, WebCodeAuthActivity.class);
        web.findViewById(R.id.btnOpenUrl).performClick();
        // With no address given, this code is typed in place of one read from a page, and sign-in
        // ends in login_failed.
        String code = "4/wrong";
        if (email != null) {
            // The viewer intent carries the consent URL; StandIn follows its link for the address,
            // and the code is cut from the page it returns.
            String page = StandIn.get(StandIn.followLink(nextStarted(web, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString(), email));
            // Keeps only the text inside the code element. (?s) lets .* run across line breaks,
            // and a page without the element is left whole.
            code = page.replaceAll("(?s).*<code id=\"code\">([^<]+)</code>.*", "$1").trim();
        }
        ((EditText) web.findViewById(R.id.code)).setText(code);
        web.findViewById(R.id.btnOk).performClick();
        return web;
    }

    @Test
    public void addYouTubeWithAWebCodeNamesBrandAccounts() throws Exception {
        waitFor(signInWithCode("alice@example.com")::isFinishing);
        // The same address signed in twice by web code gives two accounts, not a duplicate dialog;
        // they are named brand account 1 and 2 in the order they were added.
        waitFor(signInWithCode("alice@example.com")::isFinishing);

        List<AccountInfo> added = accounts().getAccounts(AccountType.YOUTUBE);
        assertEquals("brand account 1", added.get(0).getAccount());
        assertEquals("brand account 2", added.get(1).getAccount());
        ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
        assertEquals(2, contents.getChannels(added.get(0)).size());
    }

    @Test
    public void aWrongCodeFailsTheSignIn() throws Exception {
        signInWithCode(null);
        waitForDialog(R.string.login_failed);
    }

    /** Twitter → the authenticate page approved for the user → the callback. */
    private static WebAuthActivity signInToTwitter(String screenName) throws Exception {
        Activity choice = chooseKind("Twitter");
        // Matched by class name because other intents may be queued ahead of it, and nextStarted
        // skips them.
        Intent intent = nextStarted(choice, i -> i.getComponent() != null && i.getComponent().getClassName().equals(WebAuthActivity.class.getName()));
        // Built from the started intent, so the screen gets whatever extras the choice screen put
        // on it.
        ActivityController<WebAuthActivity> controller = Robolectric.buildActivity(WebAuthActivity.class, intent).setup();
        WebAuthActivity web = controller.get();
        Intent[] browser = new Intent[1];
        // The screen opens the authenticate page only after its own request returns, so the intent
        // is polled for. The one-element array lets the lambda store what it found.
        waitFor(() -> (browser[0] = nextStarted(web, i -> Intent.ACTION_VIEW.equals(i.getAction()))) != null);
        String callback = StandIn.get(StandIn.followLink(browser[0].getDataString(), "@" + screenName));
        // Hands the callback URL to the running screen as a new intent, the way the page's
        // redirect would arrive.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        return web;
    }

    @Test
    public void addTwitterAndTheSameUserAgain() throws Exception {
        waitFor(signInToTwitter("alice_cooks")::isFinishing);
        AccountInfo twitter = accounts().getAccounts(AccountType.TWITTER).get(0);
        assertEquals("alice_cooks", twitter.getAccount());
        ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
        assertEquals(310, contents.getProfile(twitter).getFollowersCount());
        // The same Twitter account is also listed in the POST category.
        assertEquals(1, accounts().getAccounts(AccountCategory.POST, AccountType.TWITTER).size());

        signInToTwitter("alice_cooks");
        waitForDialog(R.string.same_account_already_registered);
    }

    private static CustomContentProviderAuthActivity addCustom(String url) {
        CustomContentProviderAuthActivity custom = next(chooseKind("Custom"), CustomContentProviderAuthActivity.class);
        ((EditText) custom.findViewById(R.id.url)).setText(url);
        custom.findViewById(R.id.btnOk).performClick();
        return custom;
    }

    @Test
    public void addACustomContentProvider() throws Exception {
        // Set paid here, in test code only: the billing stand-in answers unpaid.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, true);
        // The option is static state that outlives the test, so finally switches it back off even
        // when an assertion fails.
        try {
            // An empty URL is refused with must_be_input_url.
            addCustom("");
            waitForDialog(R.string.must_be_input_url);

            waitFor(addCustom("http://127.0.0.1:8089/shop")::isFinishing);
            AccountInfo shop = accounts().getAccounts(AccountType.CUSTOM_CONTENT).get(0);
            ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
            assertEquals("Alice's shop", contents.getProfile(shop).getName());
            assertEquals(2, contents.getCustomContents(shop).size());

            // Adding the same provider again is refused with already_register_url_or_name.
            addCustom("http://127.0.0.1:8089/shop");
            waitForDialog(R.string.already_register_url_or_name);
        } finally {
            AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, false);
        }
    }

    private static AccountDetailActivity openDetail(AccountInfo account) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the detail screen the way the main screen's account-selected callback does.
        main.onAccountSelected(account);
        return next(main, AccountDetailActivity.class);
    }

    @Test
    public void accountDetailShowsTheAccountAndDeletesIt() throws Exception {
        waitFor(signInWithGoogle("alice@example.com")::isFinishing);
        waitFor(signInToTwitter("alice_cooks")::isFinishing);

        AccountInfo twitter = accounts().getAccounts(AccountType.TWITTER).get(0);
        String profile = texts(openDetail(twitter).getWindow().getDecorView());
        // texts() joins the text of every visible TextView with |, so the counts are checked as
        // they appear on screen.
        assertTrue(profile, profile.contains("95 follows") && profile.contains("310 followers") && profile.contains("1204 tweets"));

        AccountInfo youtube = accounts().getAccounts(AccountType.YOUTUBE).get(0);
        AccountDetailActivity detail = openDetail(youtube);
        ListView channels = detail.findViewById(R.id.listView);
        String rows = "";
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            // getView builds each channel row so its texts can be read without laying out the
            // list.
            rows += texts(channels.getAdapter().getView(i, null, channels));
        }
        assertTrue(rows, rows.contains("Alice's Kitchen") && rows.contains("1520 subscribers") && rows.contains("Alice Travels"));

        // Delete first asks for confirmation, and the screen finishes only after the positive
        // button.
        detail.onClickDelete(null);
        waitForDialog(R.string.delete_confirm);
        confirmDialog();
        waitFor(detail::isFinishing);
        // Deletion clears the account, its videos in the content model, and the channel and video
        // tables.
        assertTrue(accounts().getAccounts(AccountType.YOUTUBE).isEmpty());
        ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
        assertTrue(contents.getVideos(youtube).isEmpty());
        assertTrue(TubetterSQLiteOpenHelper.getInstance().listYouTubeChannel().isEmpty());
        assertTrue(TubetterSQLiteOpenHelper.getInstance().listVideo().isEmpty());
    }

    @Test
    public void anAccountScreenLeftBeforeTheServiceConnectsReleasesItsBinding() {
        // A NOTIFICATION account is expected to exist with no sign-in, so its detail screen is
        // opened directly with the account as an extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountDetailActivity.class)
                .putExtra("ACCOUNT", accounts().getAccounts(AccountType.NOTIFICATION).get(0));
        // create() then destroy() with no looper run in between, so the service never connects,
        // and the binding must still be released.
        Robolectric.buildActivity(AccountDetailActivity.class, intent).create().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void facebookIsOfferedOnlyWithItsOptionAndOpensWithoutACrash() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onAddAccountClicked(null);
        ListView kinds = next(main, ChoiceAccountActivity.class).findViewById(R.id.listView);
        // Without the TUBEBOOK option only 2 kinds are offered.
        assertEquals(2, kinds.getAdapter().getCount());

        // Set paid here, in test code only.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.TUBEBOOK, true);
        try {
            Activity choice = chooseKind("Facebook");
            // Only checks that the sign-in screen is started and built without an exception.
            next(choice, WebAuthActivity.class);
            // Made locally and never signed in, so only the opening of the detail screen for this
            // type is exercised.
            AccountInfo facebook = new AccountInfo(AccountType.FACEBOOK, "someone");
            openDetail(facebook);
        } finally {
            AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.TUBEBOOK, false);
        }
    }
}
