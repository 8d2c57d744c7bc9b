/*
 * Lists a trigger's content entries in a TriggerContentListFragment. It opens
 * TriggerSelectContentActivity to add an entry (MODE_NEW true) or to change a selected
 * TargetContent (MODE_NEW false). The edited TriggerInfo returned from that screen replaces the
 * held one and is pushed into every TriggerFragment. Back, the up arrow and the OK button all
 * return the current trigger with RESULT_OK, so the caller gets the edits whichever way the screen
 * is left.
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
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.fragment.TriggerContentListFragment;
import org.norrenex.muu.tubetter.fragment.TriggerFragment;

public class TriggerContentListActivity extends AppCompatActivity implements TriggerContentListFragment.Listener{

    private TriggerInfo trigger;

    private static final int REQUEST_CHOICE_CONTENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_list);

        Intent intent = getIntent();
        if (intent != null) {
            trigger = (TriggerInfo) intent.getSerializableExtra(ArgumentKey.TRIGGER);
        }

        // Shows the up arrow, which onOptionsItemSelected treats like back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                TriggerContentListFragment.newInstance(trigger), "ContentList").commit();
    }

    @Override
    public void onContentListAddButtonClicked() {
        Intent intent = new Intent(TriggerContentListActivity.this, TriggerSelectContentActivity.class);
        intent.putExtra(ArgumentKey.MODE_NEW, true);
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        // Adding and editing share one request code because their results are handled the same
        // way.
        startActivityForResult(intent, REQUEST_CHOICE_CONTENT);

    }

    @Override
    public void onContentListSelectContentAccount(TargetContent targetContent) {
        Intent intent = new Intent(TriggerContentListActivity.this, TriggerSelectContentActivity.class);
        intent.putExtra(ArgumentKey.MODE_NEW, false);
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        intent.putExtra(ArgumentKey.TRIGGER_CONTENT, targetContent);

        startActivityForResult(intent, REQUEST_CHOICE_CONTENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child result leaves the held trigger unchanged.
        if (requestCode == REQUEST_CHOICE_CONTENT && resultCode == RESULT_OK) {
            Bundle extra = data.getExtras();
            if (extra == null) {
                return;
            }

            trigger = (TriggerInfo) extra.getSerializable(ArgumentKey.TRIGGER);

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof TriggerFragment) {
                    ((TriggerFragment) f).updateTrigger(trigger);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The result is set before finish so the caller receives the trigger along with
            // RESULT_OK.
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

    public void onClickOk(View view) {
        setResult();
        finish();
    }

    /**
     * Overloads Activity.setResult and packs the current trigger, edited or not, as the result.
     */
    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        setResult(RESULT_OK, intent);
    }
}
