/*
 * Billing stand-in (Google Play billing can't be had here). It answers unpaid: setup succeeds,
 * every inventory holds no purchase, a purchase flow ends in a failure result, and
 * handleActivityResult answers false. It lists details for the products asked for.
 */
package org.norrenex.muu.tubetter.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each billing call at once, on the calling thread, as unpaid, unlike the Google sample
 * helper, which binds to Play billing first and reads real purchases and prices; queryInventory
 * makes up details for the asked products, with the id as title and "-" as price.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory());
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws JSONException {
        Inventory inventory = new Inventory();
        if (querySkuDetails) {
            for (String sku : moreSkus) {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("type", ITEM_TYPE_INAPP)
                        .put("title", sku)
                        .put("price", "-");
                inventory.skuMap.put(sku, new SkuDetails(ITEM_TYPE_INAPP, json.toString()));
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available here."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
