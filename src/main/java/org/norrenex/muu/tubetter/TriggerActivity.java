/*
 * Hosts the editor for one trigger inside a TriggerEditFragment, either a fresh trigger or an
 * existing one, as the MODE_NEW extra decides. Content and post-destination edits go to child
 * activities through startActivityForResult, and the TriggerInfo they return is pushed into every
 * TriggerFragment. Saves and deletes go to TriggerModel through a service connection that is bound
 * in onCreate and unbound in onDestroy. The activity observes the model and closes once it reports
 * a successful add, delete or modify.
 */
package org.norrenex.muu.tubetter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.fragment.TriggerEditFragment;
import org.norrenex.muu.tubetter.fragment.TriggerFragment;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class TriggerActivity extends AppCompatActivity implements TriggerEditFragment.Listener, Observer {
    /**
     * Starts as true, so a missing extra is treated as a new trigger.
     */
    private boolean isNew = true;
    private TriggerInfo trigger;
    private TubetterServiceConnection connection;
    private Handler handler = new Handler();

    /**
     * Separate codes for each child screen; onActivityResult treats both results the same way.
     */
    private static final int REQUEST_EDIT_POST_MESSAGE = 1;
    private static final int REQUEST_EDIT_CONTENT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger);

        Intent intent = getIntent();
        if (intent != null) {
            // In new mode any TRIGGER extra is discarded and replaced with an empty TriggerInfo.
            isNew = intent.getBooleanExtra(ArgumentKey.MODE_NEW, true);
            trigger = (TriggerInfo) intent.getSerializableExtra(ArgumentKey.TRIGGER);
            if (isNew) {
                trigger = new TriggerInfo();
            }
        }

        // The observer added here is removed in onDestroy. The returned connection is passed to
        // every add, update and delete call.
        ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER).addObserver(this);
        connection = ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER).bindService();

        // Using replace keeps a single fragment in the container, tagged "fragment".
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                TriggerEditFragment.newInstance(trigger, isNew), "fragment").commit();
    }

    @Override
    public void onContentModifyButtonClicked(TriggerInfo triggerInfo) {
        // Keeps the fragment's current state, so the activity holds the latest trigger while the
        // child screen is open.
        trigger = triggerInfo;
        Intent intent = new Intent(TriggerActivity.this, TriggerSelectContentActivity.class);
        intent.putExtra(ArgumentKey.TRIGGER, triggerInfo);
        startActivityForResult(intent, REQUEST_EDIT_CONTENT);
    }

    @Override
    public void onPostDestinationModifyButtonClicked(TriggerInfo triggerInfo) {
        trigger = triggerInfo;
        Intent intent = new Intent(TriggerActivity.this, EditPostMessageActivity.class);
        // MODE_NEW is always true here, so EditPostMessageActivity opens to add a destination
        // rather than edit one.
        intent.putExtra(ArgumentKey.MODE_NEW, true);
        intent.putExtra(ArgumentKey.TRIGGER, triggerInfo);
        startActivityForResult(intent, REQUEST_EDIT_POST_MESSAGE);
    }

    @Override
    public void onClickOk(TriggerInfo trigger) {
        // The choice between add and update depends only on the mode fixed in onCreate.
        if (isNew) {
            ModelLocator.getInstance()
                    .<TriggerModel>getModel(Model.TRIGGER).addTrigger(connection, trigger);
        } else {
            ModelLocator.getInstance()
                    .<TriggerModel>getModel(Model.TRIGGER).updateTrigger(connection, trigger);
        }

        // The counter goes up by one on every confirm, for adds and updates alike.
        int modifyCount = SharedPreferencesUtil.getInstance().getInt(SharedPreferencesUtil.TRIGGER_MODIFY_COUNT, 0);
        SharedPreferencesUtil.getInstance().put(SharedPreferencesUtil.TRIGGER_MODIFY_COUNT, modifyCount + 1);

        finish();
    }

    /**
     * Deletion runs only from the dialog's OK button. The screen then closes when update()
     * receives a successful TRIGGER_DEL.
     */
    public void onClickDelete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TriggerActivity.this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.delete_confirm);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER)
                        .deleteTrigger(connection, trigger);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onClickCancel(View view) {
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and unknown request codes are ignored, so the held trigger stays as it
        // was.
        if ((requestCode == REQUEST_EDIT_POST_MESSAGE
                || requestCode == REQUEST_EDIT_CONTENT)
                && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra == null) {
                return;
            }

            trigger = (TriggerInfo) extra.getSerializable(ArgumentKey.TRIGGER);

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            // Every fragment that is a TriggerFragment gets the returned trigger, so the edit
            // screen shows the child's changes.
            for (Fragment f : fragments) {
                if (f instanceof TriggerFragment) {
                    ((TriggerFragment) f).updateTrigger(trigger);
                }
            }
        }
    }

    @Override
    public void update(Observable observable, final Object o) {
        // Notifications that carry no ModelEvent are ignored.
        if (!(o instanceof ModelEvent)) {
            return;
        }

        final ModelEvent event = (ModelEvent) o;

        if (observable instanceof TriggerModel) {
            // Only a successful add, delete or modify closes the screen. Failures and other
            // codes leave it open.
            if ((event.getFunction() == TriggerModel.TRIGGER_ADD
                    || event.getFunction() == TriggerModel.TRIGGER_DEL
                    || event.getFunction() == TriggerModel.TRIGGER_MOD)
                    && event.isSuccess()) {
                // The Handler was created on the main thread when the activity was constructed, so
                // finish runs there whichever thread notified the observer.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TriggerActivity.this.finish();
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen without saving and still passes the key to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The observer is removed before unbinding, and the connection is cleared afterwards so no
        // later call can use it.
        ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER).deleteObserver(this);
        ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER).unbindService(connection);
        connection = null;
        super.onDestroy();
    }
}
