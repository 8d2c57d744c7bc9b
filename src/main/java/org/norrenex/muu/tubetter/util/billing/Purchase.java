/*
 * Billing stand-in: a purchase of a product. The stand-in records none.
 */
package org.norrenex.muu.tubetter.util.billing;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " state=" + purchaseState;
    }
}
