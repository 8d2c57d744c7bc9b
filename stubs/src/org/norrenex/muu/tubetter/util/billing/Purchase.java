/*
 * Billing stand-in: a purchase of a product. The stand-in makes none.
 */
package org.norrenex.muu.tubetter.util.billing;

public abstract class Purchase {
    public abstract String getSku();

    public abstract int getPurchaseState();
}
