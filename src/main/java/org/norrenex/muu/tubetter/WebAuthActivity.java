/*
 * Runs a browser-based OAuth login for a Twitter or Facebook account, which either adds a new
 * account or refreshes the tokens of an existing account passed in for re-login. onCreate
 * registers as an observer of the account model, binds its service, shows a placeholder login
 * fragment and opens the browser. The browser's callback arrives in onNewIntent, which exchanges
 * the callback URI for an access token on a background thread and checks the returned profile id
 * against stored accounts. sendMessage then asks the model to add or update the account over the
 * bound connection, and update closes the screen when the model reports the result. onDestroy
 * removes the observer and releases the binding made in onCreate.
 */
package org.norrenex.muu.tubetter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.fragment.LoginFragment;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.apiwrapper.FacebookApi;
import org.norrenex.muu.tubetter.util.apiwrapper.TwitterApi;
import org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi;

public class WebAuthActivity extends AppCompatActivity implements Observer {
    /**
     * Chosen in onCreate from type; onNewIntent calls getAccessToken on the same instance that
     * started the browser request.
     */
    private WebOAuthApi api;
    private AccountType type;
    private String chosenAccountName;
    private TubetterServiceConnection connection;
    /**
     * When non-null, the flow re-logs this stored account instead of adding a new one; it comes
     * from the ACCOUNT extra.
     */
    private AccountInfo reloginAccount;
    /**
     * Bound to the thread that constructs the activity, so showErrorDialog can be called from the
     * background task and still build its dialog there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_posting_account);

        Intent intent = getIntent();
        if (intent != null) {
            type = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
            reloginAccount = (AccountInfo)intent.getSerializableExtra(ArgumentKey.ACCOUNT);
        }

        // Registered before any add or update starts, so the model's result event always reaches
        // update.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).addObserver(this);
        // Kept for addAccount or updateAccount in sendMessage and released in onDestroy.
        connection = ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).bindService();

        LoginFragment f = new LoginFragment();
        // The fragment tagged "FIRST" is what onKeyDown checks to decide whether Back closes the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,f, "FIRST").addToBackStack(null).commit();

        switch(type) {
            case TWITTER:
                api = new TwitterApi();
                break;
            case FACEBOOK:
                api = new FacebookApi();
                break;
            default:
                break;
        }

        try {
            // Opens the external browser; the authorization result returns later as a new intent
            // handled by onNewIntent, not as a return value here.
            api.requestTokenByBrawser(this);
        } catch (Exception e) {
            Logger.put(e);
            // Any failure starting the request shows an error whose OK button finishes the
            // activity.
            showErrorDialog(getString(R.string.login_failed));
        }
    }

    /**
     * 認証ブラウザからのCallbackを受け取る
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();

        // The token exchange and profile lookups are network calls, so they run in doInBackground;
        // dialogs from here go through showErrorDialog, which posts to the handler.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    api.getAccessToken(uri);
                    chosenAccountName = api.getAccountName();

                    AccountModel model = ModelLocator.getInstance().getModel(Model.ACCOUNT);
                    ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);

                    // もともと同じアカウントがあるか確認
                    // 違うアカウントが再ログインされていないか確認
                    if(reloginAccount == null) {
                        // For a new login, the new profile id is compared with the profile id of
                        // each stored account of the same type; e.g. a stored id "123" and a
                        // returned id "123" show the already-registered error and nothing is
                        // added.
                        List<AccountInfo> accounts = model.getAccounts(type);
                        ProfileInfo profile = api.getProfile();
                        for(AccountInfo acc : accounts) {
                            ProfileInfo info = contentModel.getProfile(acc);
                            if(profile.getId().equals(info.getId())) {
                                showErrorDialog(getString(R.string.same_account_already_registered));
                                return false;
                            }
                        }
                    } else {
                        // For re-login the ids must match, so signing into a different account
                        // cannot overwrite reloginAccount's tokens.
                        ProfileInfo info = contentModel.getProfile(reloginAccount);
                        ProfileInfo profile = api.getProfile();
                        if(!info.getId().equals(profile.getId())) {
                            showErrorDialog(getString(R.string.different_account_relogin));
                            return false;
                        }
                    }
                    // Reached only after the duplicate or identity check passes; the outcome then
                    // arrives through update.
                    sendMessage();
                } catch (Exception e) {
                    Logger.put(e);
                    // Exceptions from any step above, including sendMessage, end in the
                    // login-failed dialog, which finishes the activity on OK.
                    showErrorDialog(getString(R.string.login_failed));
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
            }
        }.execute();
    }

    /**
     * oauth認証が成功したのでアカウント追加処理を行う
     */
    private void sendMessage() throws Exception {
        if(reloginAccount == null) {
            // A new account is named by the name the api reports after the token exchange.
            AccountInfo info = new AccountInfo(type,chosenAccountName);
            api.setAccessTokenToAccount(info);
            ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).addAccount(connection, info);
        } else {
            // Re-login writes the new tokens into the existing AccountInfo object and asks the
            // model to update rather than add it.
            api.setAccessTokenToAccount(reloginAccount);
            ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).updateAccount(connection, reloginAccount);
        }
    }

    public void showErrorDialog(final String message) {
        // Posting to the handler lets background code call this; the dialog is not cancelable, so
        // OK, which finishes the activity, is the only way out.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebAuthActivity.this);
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
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ModelEvent) {
            final ModelEvent event = (ModelEvent)data;

            if (observable instanceof AccountModel) {
                // アカウントの追加・更新以外の処理は無視する
                if(event.getFunction() != AccountModel.ACCOUNT_ADD && event.getFunction() != AccountModel.ACCOUNT_UPD) {
                    return;
                }

                if (event.isSuccess()) {
                    finish();
                } else {
                    // A null extra becomes an empty line under the failure message.
                    String extra = (String)event.getExtra();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.error));
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.login_failed) + "\n" + (extra==null ? "" : extra));

                    builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the "FIRST" fragment is visible finishes the activity instead of popping the
        // back stack, which would remove that fragment and leave the container empty.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                getSupportFragmentManager().findFragmentByTag("FIRST").isVisible()) {
            WebAuthActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // These calls pair with the addObserver and bindService made in onCreate.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).deleteObserver(this);
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).unbindService(connection);
        super.onDestroy();
    }
}
