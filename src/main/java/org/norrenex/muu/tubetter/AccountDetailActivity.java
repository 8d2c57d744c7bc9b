/*
 * Displays one account passed in the starting intent and removes it after the user confirms in a
 * dialog. onCreate registers with the shared account model and binds its service; the connection
 * it gets is kept in a field, handed to deleteAccount, and unbound in onDestroy, so the delete
 * path relies on onCreate having run first. A successful delete notification makes the activity
 * post finish through its handler. A re-login request from the Facebook detail fragment opens the
 * web sign-in screen for that same account.
 */
package org.norrenex.muu.tubetter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.fragment.FacebookAccountDetailFragment;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.AccountDetailFragmentFactory;

/**
 * Shows one account's detail fragment and deletes the account. It observes AccountModel and
 * closes itself when the model reports the delete.
 */
public class AccountDetailActivity extends AppCompatActivity implements FacebookAccountDetailFragment.Listener, Observer {
    private AccountInfo account;
    private TubetterServiceConnection connection;
    /**
     * Built while the activity is constructed on the main thread, so update can move finish onto
     * that thread whichever thread the model notifies on.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);

        // Precondition: the starting intent carries the account under ArgumentKey.ACCOUNT; without
        // it account stays null and is passed on as is.
        account = (AccountInfo) getIntent().getSerializableExtra(ArgumentKey.ACCOUNT);

        AccountModel model = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        model.addObserver(this);
        // This activity owns the connection until onDestroy unbinds it.
        connection = model.bindService();

        // Custom content accounts have no detail fragment; only the delete button shows.
        Fragment fragment = AccountDetailFragmentFactory.createFragment(account);
        // After recreation the fragment manager restores the earlier fragment, so only a fresh
        // start adds one; replacing again would throw away the restored fragment's state.
        if (fragment != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "DETAIL").commit();
        }
    }

    @Override
    public void onClickFacebookRelogin(AccountInfo accountInfo) {
        // No finish here, so this screen stays beneath the sign-in screen and is shown again when
        // the user comes back.
        Intent intent = new Intent().setClass(getApplicationContext(), WebAuthActivity.class);
        intent.putExtra(ArgumentKey.ACCOUNT_TYPE, accountInfo.getType());
        intent.putExtra(ArgumentKey.ACCOUNT, accountInfo);
        startActivity(intent);
    }

    public void onClickDelete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountDetailActivity.this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.delete_confirm);
        // Not cancelable, so only the two buttons close the dialog, and cancel does nothing more.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The screen does not close on this call; it closes only when update later sees
                // the success event for ACCOUNT_DEL.
                ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT)
                        .deleteAccount(connection, account);
            }
        });
        builder.create().show();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof ModelEvent && ((ModelEvent) o).getFunction() == AccountModel.ACCOUNT_DEL
                && ((ModelEvent) o).isSuccess()) {
            // finish is posted to the main-thread handler because the model may notify observers
            // from another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Deregistering stops the shared model from keeping and notifying this destroyed activity;
        // the connection field is then cleared.
        AccountModel model = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        model.deleteObserver(this);
        model.unbindService(connection);
        connection = null;
        super.onDestroy();
    }
}
