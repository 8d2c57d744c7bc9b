/*
 * Billing stand-in: the product details that a query found. It holds no purchase.
 */
package org.norrenex.muu.tubetter.util.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return null;
    }

    public List<SkuDetails> getSkuDetails() {
        return new ArrayList<>(skuMap.values());
    }
}
