/*
 * Billing stand-in: the purchases and product details that a query found.
 */
package org.norrenex.muu.tubetter.util.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public List<SkuDetails> getSkuDetails() {
        return new ArrayList<>(skuMap.values());
    }
}
