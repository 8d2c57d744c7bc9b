/*
 * Hosts a ChoiceContentFragment for choosing content for a trigger. Once the fragment reports a
 * choice, the activity returns the updated TriggerInfo with RESULT_OK. Back on the first fragment
 * closes the screen without setting a result.
 */
package org.norrenex.muu.tubetter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.fragment.ChoiceContentFragment;

public class TriggerSelectContentActivity extends AppCompatActivity implements ChoiceContentFragment.Listener{

    private TriggerInfo trigger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trigger_select_content);

        Intent intent = getIntent();
        if (intent != null) {
            trigger = (TriggerInfo) intent.getSerializableExtra(ArgumentKey.TRIGGER);
        }

        ChoiceContentFragment fragment = ChoiceContentFragment.newInstance(trigger);

        // The first fragment is added to the back stack under the tag "FIRST", which onKeyDown
        // looks up to decide when back should close the activity.
        getSupportFragmentManager().beginTransaction().
                add(R.id.container, fragment, "FIRST").addToBackStack(null).commit();

    }

    @Override
    public void onContentSelected(TriggerInfo trigger) {
        this.trigger = trigger;

        Intent intent = new Intent();
        intent.putExtra(ArgumentKey.TRIGGER, trigger);
        // The chosen trigger goes back to the caller, which reads it under ArgumentKey.TRIGGER.
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the first fragment is showing, the activity finishes and the caller gets the
            // default RESULT_CANCELED. Otherwise the default handling pops the fragment back
            // stack.
            if (getSupportFragmentManager().findFragmentByTag("FIRST").isVisible()) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode,event);
    }
}
