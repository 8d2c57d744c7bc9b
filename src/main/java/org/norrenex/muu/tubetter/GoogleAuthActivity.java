/*
 * Lets the user pick a Google account, gets an OAuth token for it through YouTubeLibraryApi, and
 * hands the resulting AccountInfo to the shared AccountModel to register it. onCreate subscribes
 * to the model, binds its service, registers a progress receiver, shows LoginFragment and opens
 * the account picker straight away. onActivityResult then runs getToken, whose background task
 * either asks the user to confirm an account that has no channels or calls sendMessage.
 * sendMessage opens a progress dialog that the broadcast receiver advances and that update()
 * closes when the model reports ACCOUNT_ADD. The activity then finishes on success or shows the
 * error detail. The progress field is only touched in blocks synchronized on the activity, and
 * onDestroy undoes the observer, binding and receiver registrations.
 */
package org.norrenex.muu.tubetter;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.fragment.LoginFragment;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.ServiceProgressReceiver;
import org.norrenex.muu.tubetter.util.apiwrapper.Api;
import org.norrenex.muu.tubetter.util.apiwrapper.YouTubeLibraryApi;

public class GoogleAuthActivity extends AppCompatActivity implements Observer {
    /**
     * Request codes that let onActivityResult tell the account picker's result apart from the
     * result of a recovery screen launched after a recoverable auth error.
     */
    private static final int ACCOUNT_SELECT_REQUEST = 1;
    private static final int RECOVERABLE_AUTH_REQUEST = 2;

    /**
     * Set from the picker result; used to build AccountInfo, to reject duplicates and to filter
     * progress broadcasts.
     */
    private String chosenAccountName;
    /**
     * Written on the AsyncTask thread in getYoutubeToken and read by sendMessage, which may run on
     * that thread or later on the main thread.
     */
    private String token;
    /**
     * Comes from the launching intent; it picks the token path in getToken and scopes the
     * duplicate check and the broadcast filter.
     */
    private AccountType type;
    /**
     * Replaced on every token attempt, including retries after a recovery screen, so sendMessage
     * uses the instance from the latest attempt.
     */
    private Api api;

    /**
     * Created with the activity, so its runnables run on the thread that built it; background work
     * and callbacks post UI changes through it.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only while a progress dialog is showing. sendMessage sets it; a finish broadcast,
     * the background button or update() dismisses it and sets it back to null.
     */
    private ProgressDialog progress;
    private ServiceProgressReceiver receiver;
    private TubetterServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_content_account);

        Intent intent = getIntent();
        if (intent != null) {
            type = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
        }

        // Subscribing lets update() receive the model's ACCOUNT_ADD result; onDestroy removes the
        // subscription.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).addObserver(this);

        // Kept so sendMessage can pass it to addAccount and onDestroy can unbind it.
        connection = ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).bindService();

        receiver = new ServiceProgressReceiver(new ServiceProgressReceiver.Listener() {
            @Override
            public void onProgressReceive(Intent intent) {
                AccountType type = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
                String name = intent.getStringExtra("NAME");
                // Broadcasts for another account type or name are ignored, so only the account
                // this screen is adding moves the dialog; missing TOTAL and COUNT extras default
                // to 1.
                if (type == GoogleAuthActivity.this.type && name.equals(chosenAccountName)) {
                    final int total = intent.getIntExtra("TOTAL", 1);
                    final int count = intent.getIntExtra("COUNT", 1);
                    final boolean finish = intent.getBooleanExtra("FINISH", false);

                    // Dialog changes are posted and synchronized so they cannot interleave with
                    // sendMessage, the background button or update() changing the same field.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (GoogleAuthActivity.this) {
                                if (finish) {
                                    if (progress != null) {
                                        progress.dismiss();
                                        progress = null;
                                    }
                                } else {
                                    if (progress != null) {
                                        // A max of 1 is the value sendMessage starts with, so the
                                        // first non-final broadcast switches the message and
                                        // installs the real total. For example, TOTAL=20 and
                                        // COUNT=3 give max 20 and progress 3; after that,
                                        // broadcasts only move the progress.
                                        if (progress.getMax() == 1) {
                                            progress.setMessage(getString(R.string.add_account_get_content));
                                            progress.setMax(total);
                                        }
                                        progress.setProgress(count);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceProgressReceiver.ACTION_ADD_ACCOUNT_PROGERSS);
        registerReceiver(receiver, filter);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = new LoginFragment();
        // The "FIRST" tag is what onKeyDown looks up; putting the fragment on the back stack lets
        // cancelling the no-channel dialog pop it.
        transaction.replace(R.id.container, fragment, "FIRST").addToBackStack(null).commit();

        // Only accounts of type "com.google" are offered, and the true flag makes the picker
        // appear even when just one such account exists; the result returns under
        // ACCOUNT_SELECT_REQUEST.
        Intent getChannelIntent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        startActivityForResult(getChannelIntent, ACCOUNT_SELECT_REQUEST);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case ACCOUNT_SELECT_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    chosenAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    // An account name already registered for the same type is rejected before any
                    // token request; the error dialog's OK finishes the activity.
                    for (AccountInfo info : ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).getAccounts(type)) {
                        if (info.getAccount().equals(chosenAccountName)) {
                            showErrorDialog(getString(R.string.same_account_already_registered));
                            return;
                        }
                    }

                    getToken();
                } else {
                    // A cancelled picker ends in the login-failed dialog, which finishes the
                    // activity.
                    showErrorDialog(getString(R.string.login_failed));
                }
                break;

            // Comes back from a consent or recovery screen; on OK the whole token fetch is retried
            // from the start.
            case RECOVERABLE_AUTH_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    getToken();
                } else {
                    showErrorDialog(getString(R.string.login_failed));
                }
                break;
        }
    }

    /**
     * Only YOUTUBE has a token path; for any other type this does nothing, and no dialog or finish
     * follows.
     */
    private void getToken() {
        switch (type) {
            case YOUTUBE :
                getYoutubeToken();
                break;
        }
    }

    private void getYoutubeToken() {
        // The result means handled (true) or failed (false). True covers a completed hand-off, a
        // pending channel confirmation and a launched recovery screen; false makes onPostExecute
        // show the login-failed dialog.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                api = new YouTubeLibraryApi(getApplicationContext(), new AccountInfo(AccountType.YOUTUBE, chosenAccountName));

                try {
                    token = ((YouTubeLibraryApi)api).getToken();
                    ((YouTubeLibraryApi)api).doOAuth2();

                    // An account without a channel is not registered automatically. The
                    // confirmation dialog is posted to the main thread, and its OK button decides
                    // whether sendMessage runs.
                    if (!((YouTubeLibraryApi)api).hasChannels()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                confirmNotHaveChannelAccount();
                            }
                        });
                        return true;
                    }

                    // Runs on this background thread; any exception it throws falls into the
                    // catches below and leads to false or a recovery screen.
                    sendMessage();

                } catch (GooglePlayServicesAvailabilityException playEx) {
                    // If Play services is unavailable or out of date, its own error dialog is
                    // shown and the attempt is reported as failed.
                    GooglePlayServicesUtil.showErrorDialogFragment(
                            playEx.getConnectionStatusCode(),
                            GoogleAuthActivity.this,
                            null,
                            3,
                            null);
                    Logger.put(playEx);
                    return false;
                } catch (UserRecoverableAuthException userAuthEx) {
                    Logger.put(userAuthEx);
                    startActivityForResult(userAuthEx.getIntent(), RECOVERABLE_AUTH_REQUEST);
                    return true;
                } catch (UserRecoverableAuthIOException userAuthEx) {
                    Logger.put(userAuthEx);
                    startActivityForResult(userAuthEx.getIntent(), RECOVERABLE_AUTH_REQUEST);
                    return true;
                } catch (Exception e) {
                    // Any other failure is logged and reported as false.
                    Logger.put(e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.login_failed));
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Builds the AccountInfo from the chosen name and the token, lets api write the access token
     * into it, queues the progress dialog and asks AccountModel to add the account over the bound
     * connection. Exceptions go back to the caller: the AsyncTask turns them into false, and the
     * confirm dialog logs the message and shows the error.
     */
    private void sendMessage() throws Exception {
        AccountInfo info = new AccountInfo(type, chosenAccountName, token, null);
        api.setAccessTokenToAccount(info);

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleAuthActivity.this) {
                    progress = new ProgressDialog(GoogleAuthActivity.this);
                    progress.setTitle(getString(R.string.title_activity_create_posting_account));
                    progress.setMessage(getString(R.string.add_account_init));
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setCancelable(false);
                    // The starting max of 1 is the marker the progress receiver checks to spot the
                    // first broadcast.
                    progress.setMax(1);
                    // This button only hides the progress; the add keeps running. Because progress
                    // becomes null, later broadcasts and update() find nothing to dismiss, and the
                    // notice dialog's OK finishes the activity.
                    progress.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.add_account_execute_background), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (GoogleAuthActivity.this) {
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;

                                    AlertDialog.Builder builder = new AlertDialog.Builder(GoogleAuthActivity.this);
                                    builder.setCancelable(false);
                                    builder.setTitle(R.string.info);
                                    builder.setMessage(getString(R.string.add_account_background_notice));
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }
                    });
                    progress.show();
                }
            }
        });
        // Creating the dialog is only queued, so when this runs on the main thread from the
        // confirm dialog, addAccount is called before the progress dialog appears.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).addAccount(connection, info);
    }

    /**
     * 確認ダイアログ(チャネル未取得確認アラートダイアログ)
     */
    private void confirmNotHaveChannelAccount() {
        // Cancel pops LoginFragment and keeps the activity open; OK runs sendMessage directly on
        // the main thread.
        AlertDialog.Builder dialog = new AlertDialog.Builder(GoogleAuthActivity.this);
        dialog.setTitle(getString(R.string.account_confim));
        dialog.setMessage(getString(R.string.account_nochannel));
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getSupportFragmentManager().popBackStack();
            }
        });
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    sendMessage();
                } catch (Exception e) {
                    // Only the exception message is logged here, not the exception itself.
                    Logger.put(e.getMessage());
                    showErrorDialog(getString(R.string.login_failed));
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Cannot be dismissed without pressing OK, and OK always finishes, so every path through here
     * ends the activity.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    @Override
    public void update(Observable observable, final Object arg) {
        // Notifications whose argument is not a ModelEvent, and any function other than
        // ACCOUNT_ADD, are ignored.
        if (! (arg instanceof ModelEvent)) {
            return;
        }

        final ModelEvent event = (ModelEvent)arg;

        if (observable instanceof AccountModel) {
            if (event.getFunction() == AccountModel.ACCOUNT_ADD) {
                // Posted to the main handler so the dialog work runs there, whichever thread
                // notifies the observers.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (GoogleAuthActivity.this) {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }

                        // Success finishes quietly. On failure the event extra is cast to String
                        // and appended as detail under the login-failed text, and OK finishes.
                        if (event.isSuccess()) {
                            finish();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String detail = (String) event.getExtra();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GoogleAuthActivity.this);
                                    builder.setTitle(getString(R.string.error));
                                    builder.setMessage(getString(R.string.login_failed) + "\n" + detail);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    builder.create().show();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Fragment first = getSupportFragmentManager().findFragmentByTag("FIRST");
                // The login fragment was added to the back stack, so default handling would pop it
                // and leave an empty container; while it shows, the activity is finished instead.
                // Once cancelling the no-channel dialog has popped it, default handling finishes.
                if (first != null && first.isVisible()) {
                    finish();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate set up: the model observer, the service binding from bindService
        // and the progress receiver.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).deleteObserver(this);

        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).unbindService(connection);
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
