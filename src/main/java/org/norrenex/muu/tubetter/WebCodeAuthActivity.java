/*
 * Adds a YouTube account through an OAuth flow where the user pastes an authorization code.
 * onCreate picks the api for the intent's account type, binds the account model's service,
 * registers a receiver for add-account progress broadcasts and shows InputCodeFragment with the
 * api's request URL. When a code is submitted, onInputCodeClickOk shows a placeholder, exchanges
 * the code for tokens in the background, gives the account a numbered name not already in use and,
 * when the login has no channels, asks the user before continuing. sendMessage puts the tokens on
 * the account, opens a progress dialog and starts the add in the model; progress broadcasts drive
 * that dialog, and update closes it and the activity when the add result arrives. The progress
 * field is shared by these callbacks and guarded by synchronizing on the activity.
 */
package org.norrenex.muu.tubetter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.fragment.InputCodeFragment;
import org.norrenex.muu.tubetter.fragment.LoginFragment;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.ServiceProgressReceiver;
import org.norrenex.muu.tubetter.util.apiwrapper.WebCodeAuthApi;
import org.norrenex.muu.tubetter.util.apiwrapper.YouTubeWebApi;

public class WebCodeAuthActivity extends AppCompatActivity implements Observer, InputCodeFragment.Listener {
    /**
     * One instance serves the whole flow: getRequestUrl in onCreate, then getAccessToken,
     * hasChannels and setAccessTokenToAccount after the code is entered.
     */
    private WebCodeAuthApi api;
    private AccountType type;
    /**
     * Holds the final unique name; the progress receiver drops broadcasts whose NAME differs, so
     * it is set before sendMessage starts the add.
     */
    private String chosenAccountName;
    private TubetterServiceConnection connection;
    /**
     * Created with an empty name in onInputCodeClickOk and renamed once the unique name is known;
     * this same object is passed to addAccount.
     */
    private AccountInfo account;
    private Handler handler = new Handler();
    /**
     * Null whenever no progress dialog is showing; every read and write of it happens inside
     * synchronized on the activity, in handler posts or dialog clicks.
     */
    private ProgressDialog progress;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ServiceProgressReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        Intent intent = getIntent();
        if (intent != null) {
            type = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
        }

        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).addObserver(this);
        // Kept for addAccount in sendMessage and released in onDestroy.
        connection = ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).bindService();

        // Only YOUTUBE selects a wrapper, here given the application context.
        switch(type) {
            case YOUTUBE:
                api = new YouTubeWebApi(getApplicationContext());
                break;
            default:
                break;
        }

        receiver = new ServiceProgressReceiver(new ServiceProgressReceiver.Listener() {
            @Override
            public void onProgressReceive(Intent intent) {
                // Broadcasts are matched by account type and name, so only the account added by
                // this screen moves the dialog.
                AccountType t = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
                String name = intent.getStringExtra("NAME");
                if(t != type || !name.equals(chosenAccountName)) {
                    return;
                }

                // Missing TOTAL or COUNT extras default to 1, and a missing FINISH is treated as
                // not finished.
                final int total = intent.getIntExtra("TOTAL", 1);
                final int count = intent.getIntExtra("COUNT", 1);
                final boolean finish = intent.getBooleanExtra("FINISH",false);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (WebCodeAuthActivity.this) {
                            // A FINISH broadcast only closes the dialog; whether the add succeeded
                            // still comes through update.
                            if (finish) {
                                if (progress != null) {
                                    progress.dismiss();
                                    progress = null;
                                }
                            } else {
                                if (progress != null) {
                                    // The dialog starts with max 1 from sendMessage, so the first
                                    // non-finish broadcast swaps in the content message and the
                                    // real total; e.g. total 40 and count 3 turn max 1 into 40 and
                                    // show 3 of 40, and later broadcasts only move the count.
                                    if(progress.getMax() == 1) {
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
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceProgressReceiver.ACTION_ADD_ACCOUNT_PROGERSS);
        // Registered during onCreate, before any code is entered, so no progress broadcast from
        // the later add is missed.
        registerReceiver(receiver, filter);

        try {
            // InputCodeFragment receives the api's request URL and reports the entered code back
            // through onInputCodeClickOk.
            InputCodeFragment f = InputCodeFragment.newInstance(api.getRequestUrl());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f,"FIRST").addToBackStack(null).commit();
        } catch (Exception e) {
            Logger.put(e);
            showErrorDialog(getString(R.string.login_failed));
        }
    }

    /**
     * 入力された認証コードを受け取る
     */
    @Override
    public void onInputCodeClickOk(final String code) {
        // アカウントが選択できるまでダミーのプログレス画面に
        account = new AccountInfo(type,"");
        // The api holds this same AccountInfo instance, which is later renamed and passed to
        // addAccount.
        api.setAccount(account);
        LoginFragment f = new LoginFragment();
        // LoginFragment replaces the code fragment under the same "FIRST" tag, so Back while
        // loading finishes the activity, while popBackStack in confirmNotHaveChannelAccount brings
        // the code fragment back.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,f, "FIRST").addToBackStack(null).commit();


        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    api.getAccessToken(code);
                    // The brand_account string is the base name; candidates append 1, 2, 3 and so
                    // on.
                    chosenAccountName = getString(R.string.brand_account);

                    AccountModel model = ModelLocator.getInstance().getModel(Model.ACCOUNT);
                    List<AccountInfo> accounts = model.getAccounts(AccountType.YOUTUBE);
                    // 既存アカウントと重ならない連番の名前を付ける
                    String candidateName = chosenAccountName + "1";
                    int i=1;
                    boolean isUnique = false;
                    // The scan repeats until a full pass finds no match; e.g. with existing names
                    // base1 and base2, base1 matches and becomes base2, that matches later in the
                    // same pass and becomes base3, and the next pass accepts base3.
                    while (!isUnique) {
                        isUnique = true;
                        for(int j = 0; j < accounts.size(); j++) {
                            if(accounts.get(j).getAccount().equals(candidateName)) {
                                candidateName = chosenAccountName + (++i);
                                isUnique = false;
                            }
                        }
                    }
                    chosenAccountName = candidateName;
                    account.setAccount(chosenAccountName);

                    // A login without channels defers the add to the user's choice in
                    // confirmNotHaveChannelAccount, posted to the handler because dialogs are
                    // built on the main thread.
                    if(type == AccountType.YOUTUBE) {
                        YouTubeWebApi youTubeWebApi = (YouTubeWebApi)api;
                        if(!youTubeWebApi.hasChannels()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    confirmNotHaveChannelAccount();
                                }
                            });
                            return true;
                        }
                        // Called from the worker thread; sendMessage posts its own dialog work to
                        // the handler.
                        sendMessage();
                    }
                } catch (Exception e) {
                    Logger.put(e);
                    // Posted because showErrorDialog in this class builds the dialog directly and
                    // must run on the main thread; failures from sendMessage land here too.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(getString(R.string.login_failed));
                        }
                    });
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    showErrorDialog(getString(R.string.login_failed));
                }
            }
        }.execute();
    }

    /**
     * oauth認証が成功したのでアカウント追加処理を行う
     */
    private void sendMessage() throws Exception {
        // The tokens are stored on the account before addAccount receives it.
        api.setAccessTokenToAccount(account);

        // The dialog starts at max 1 so the first progress broadcast can tell that the real total
        // has not been set yet.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (WebCodeAuthActivity.this) {
                    progress = new ProgressDialog(WebCodeAuthActivity.this);
                    progress.setTitle(getString(R.string.title_activity_create_posting_account));
                    progress.setMessage(getString(R.string.add_account_init));
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setCancelable(false);
                    progress.setMax(1);
                    // This button lets the add go on without the dialog: it dismisses and nulls
                    // progress so later broadcasts and update skip it, then shows a notice whose
                    // OK finishes the activity.
                    progress.setButton(ProgressDialog.BUTTON_POSITIVE,
                            getString(R.string.add_account_execute_background),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    synchronized (WebCodeAuthActivity.this) {
                                        if (progress != null) {
                                            progress.dismiss();
                                            progress = null;

                                            AlertDialog.Builder builder = new AlertDialog.Builder(WebCodeAuthActivity.this);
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

        // Starts the add; update reacts to the model's ACCOUNT_ADD event to close the dialog and
        // finish or show the error.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).addAccount(connection, account);
    }

    /**
     * Cancel pops back to the code fragment so another code can be entered; OK goes on with
     * sendMessage.
     */
    private void confirmNotHaveChannelAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.account_confim));
        builder.setMessage(getString(R.string.account_nochannel));
        builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getSupportFragmentManager().popBackStack();
            }
        });
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    sendMessage();
                } catch (Exception e) {
                    Logger.put(e.getMessage());
                    showErrorDialog(getString(R.string.login_failed));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the dialog directly, so callers must already be on the main thread; OK finishes the
     * activity.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebCodeAuthActivity.this);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ModelEvent) {
            final ModelEvent event = (ModelEvent)data;

            if (observable instanceof AccountModel) {
                // アカウントの追加以外の処理は無視する
                if(event.getFunction() != AccountModel.ACCOUNT_ADD) {
                    return;
                }

                // Posted to the handler so the progress dialog is closed on the same thread as the
                // other code that touches it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is closed first on both success and failure, unless
                        // the user already sent the add to the background.
                        synchronized (WebCodeAuthActivity.this) {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }

                        if (event.isSuccess()) {
                            finish();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String extra = (String)event.getExtra();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WebCodeAuthActivity.this);
                                    builder.setTitle(getString(R.string.error));
                                    // The model's extra text is appended as is below the failure
                                    // message.
                                    builder.setMessage(getString(R.string.login_failed) + "\n" + extra);
                                    builder.setCancelable(false);

                                    builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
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
        // Back while the "FIRST" fragment is visible finishes the activity instead of popping the
        // back stack, which would otherwise step back to the code fragment or leave the container
        // empty.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                getSupportFragmentManager().findFragmentByTag("FIRST").isVisible()) {
            WebCodeAuthActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).deleteObserver(this);
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).unbindService(connection);
        // Pairs with the registerReceiver call in onCreate, as the two calls above pair with
        // addObserver and bindService.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
