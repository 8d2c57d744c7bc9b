package org.norrenex.muu.tubetter.talterel;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;
import android.widget.LinearLayout;

import java.util.concurrent.FutureTask;

import net.talterel.sdk.data.AdcAdData;

import org.junit.Test;
import org.norrenex.muu.tubetter.AppTest;
import org.norrenex.muu.tubetter.R;
import org.robolectric.RuntimeEnvironment;

/** The ad icon view, given ads through its controller as the ad SDK hands them. */
public class TalterelIconViewTest extends AppTest {
    @Test
    public void moreIconsThanTheThreeRowsHoldPlaceNine() throws Exception {
        TalterelIconView view = new TalterelIconView(RuntimeEnvironment.getApplication());
        view.setIconCount(12);
        // The view's own request at construction gets no ads; its task has to be done first.
        FutureTask<Void> earlierTasksDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(earlierTasksDone);
        earlierTasksDone.get();
        for (int i = 0; i < 12; i++) {
            AdcAdData ad = new AdcAdData();
            ad.setTitle("App " + i);
            view.getCtrl().getAdDataList().add(ad);
        }

        view.onAdcXMLRequestSucceful();

        LinearLayout lastRow = view.findViewById(R.id.row3);
        waitFor(() -> lastRow.getChildCount() > 0);
        assertEquals(3, ((LinearLayout) view.findViewById(R.id.row1)).getChildCount());
        assertEquals(3, lastRow.getChildCount());
    }
}
