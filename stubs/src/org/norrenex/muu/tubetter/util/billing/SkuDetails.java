/*
 * Billing stand-in: a product's details, kept as the JSON they were read from.
 */
package org.norrenex.muu.tubetter.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads only the id, title and price from the JSON; the Google sample class also reads a
 * description.
 */
public class SkuDetails {
    private final String itemType;
    private final String json;
    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        title = o.optString("title");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getJsonData() {
        return json;
    }
}
