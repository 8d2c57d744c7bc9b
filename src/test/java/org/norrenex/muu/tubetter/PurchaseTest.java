/*
 * Opens the purchase screen and checks that it lists one row per id in PRODUCT_ID_LIST, that the
 * first product is not owned, and that tapping it leaves its function unavailable because the
 * purchase ends unpaid.
 */
package org.norrenex.muu.tubetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.ProductItem;
import org.robolectric.Robolectric;

public class PurchaseTest extends AppTest {

    @Test
    public void theProductsAreListedAndATapEndsUnpaid() {
        AdditionalFunctionActivity activity = Robolectric.buildActivity(AdditionalFunctionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.productList);
        long end = System.currentTimeMillis() + 5000;
        // Products load asynchronously, so the looper is idled until rows appear. The five-second
        // deadline ends the loop, and an empty list then fails the size assertion instead of
        // hanging.
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AdditionalFunctionManager.PRODUCT_ID_LIST.size(), list.getAdapter().getCount());

        ProductItem first = (ProductItem) list.getAdapter().getItem(0);
        assertFalse(first.isOwned());
        shadowOf(list).performItemClick(0);
        assertFalse(AdditionalFunctionManager.getInstance().isAvailable(first.getSku()));
    }
}
