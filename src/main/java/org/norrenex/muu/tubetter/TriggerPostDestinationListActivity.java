/*
 * Lists a trigger's post destinations in a TriggerPostDestinationListFragment. It opens
 * EditPostMessageActivity to add a destination (MODE_NEW true) or to edit a selected
 * PostDestination (MODE_NEW false). The edited TriggerInfo returned from that screen replaces the
 * held copy and is pushed into every TriggerFragment. The OK button, back and the up arrow each
 * return the current trigger with RESULT_OK before closing.
 */
package org.norrenex.muu.tubetter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.fragment.TriggerFragment;
import org.norrenex.muu.tubetter.fragment.TriggerPostDestinationListFragment;

public class TriggerPostDestinationListActivity extends AppCompatActivity implements TriggerPostDestinationListFragment.Listener{

    private TriggerInfo trigger;

    private static final int REQUEST_EDIT_POST_MESSAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_post_destination_list);

        Intent intent = getIntent();
        if (intent != null) {
            trigger = (TriggerInfo) intent.getSerializableExtra(ArgumentKey.TRIGGER);
        }

        // Shows the up arrow, which onOptionsItemSelected handles like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added, not replaced, under the tag "DestinationList".
        getSupportFragmentManager().beginTransaction().add(R.id.container,
                TriggerPostDestinationListFragment.newInstance(trigger), "DestinationList").commit();
    }

    @Override
    public void onPostDestinationListAddButtonClicked() {
        Intent intent = new Intent(TriggerPostDestinationListActivity.this, EditPostMessageActivity.class);
        intent.putExtra(ArgumentKey.MODE_NEW, true);
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        // Add and edit share one request code, since onActivityResult handles both results alike.
        startActivityForResult(intent, REQUEST_EDIT_POST_MESSAGE);
    }

    @Override
    public void onPostDestinationSelected(PostDestination postDestination) {
        Intent intent = new Intent(TriggerPostDestinationListActivity.this, EditPostMessageActivity.class);
        intent.putExtra(ArgumentKey.MODE_NEW, false);
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        intent.putExtra(ArgumentKey.TRIGGER_DESTINATION, postDestination);
        startActivityForResult(intent, REQUEST_EDIT_POST_MESSAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the editor changes the held trigger; a cancelled edit leaves it
        // untouched.
        if (requestCode == REQUEST_EDIT_POST_MESSAGE && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra == null) {
                return;
            }

            // The editor's trigger replaces the held one, so the next setResult returns it.
            trigger = (TriggerInfo) extra.getSerializable(ArgumentKey.TRIGGER);

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof TriggerFragment) {
                    ((TriggerFragment) f).updateTrigger(trigger);
                }
            }
        }
    }

    public void onClickOk(View view) {
        setResult();
        finish();
    }

    /**
     * Overloads Activity.setResult and always reports RESULT_OK with the current trigger, even
     * when nothing was changed.
     */
    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Setting the result before finish lets the caller see the edits when the user leaves
            // with back.
            setResult();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
