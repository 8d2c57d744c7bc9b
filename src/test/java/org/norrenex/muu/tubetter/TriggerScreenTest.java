package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TriggerScreenTest extends AppTest {

    @Test
    public void newTriggerOpensTheEditorWithItsSections() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TriggerActivity.class).putExtra("MODE_NEW", true);
        TriggerActivity activity = Robolectric.buildActivity(TriggerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.fa_caret_up),
                ((TextView) activity.findViewById(R.id.conditionVisibleCaret)).getText().toString());
        assertEquals(activity.getString(R.string.target_content_non),
                ((TextView) activity.findViewById(R.id.contentText)).getText().toString());
    }
}
