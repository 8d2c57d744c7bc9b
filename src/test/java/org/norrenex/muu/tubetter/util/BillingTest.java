package org.norrenex.muu.tubetter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.norrenex.muu.tubetter.AppTest;
import org.norrenex.muu.tubetter.util.billing.SkuDetails;

public class BillingTest extends AppTest {

    @Test
    public void theStandInAnswersUnpaid() throws Exception {
        AdditionalFunctionManager manager = AdditionalFunctionManager.getInstance();
        assertFalse(manager.isAvailable(AdditionalFunctionManager.REMOVE_ADS));

        List<SkuDetails> products = new ArrayList<>();
        manager.bindService(products::addAll);
        assertEquals(AdditionalFunctionManager.PRODUCT_ID_LIST.size(), products.size());
        manager.preparePurchase(null, products.get(0).getSku(), 1);
        assertFalse(manager.isAvailable(products.get(0).getSku()));
        manager.unbindService();
    }
}
