/*
 * Extends SkuDetails with an ownership flag that callers set separately from the product's JSON.
 */
package org.norrenex.muu.tubetter.util;

import org.norrenex.muu.tubetter.util.billing.SkuDetails;
import org.json.JSONException;

public class ProductItem extends SkuDetails {
	private boolean isOwned;

	public ProductItem(String jsonSkuDetails) throws JSONException {
		// Defaults the item type to "inapp" when only JSON is given.
		this("inapp", jsonSkuDetails);
	}

	public ProductItem(String itemType, String jsonSkuDetails) throws JSONException {
		super(itemType, jsonSkuDetails);
	}

	public ProductItem(SkuDetails skuDetails, boolean isOwned) throws JSONException {
		// Rebuilds from the other object's type and JSON, then records ownership.
		super(skuDetails.getType(), skuDetails.getJsonData());
		this.isOwned = isOwned;
	}

	public boolean isOwned() {
		return this.isOwned;
	}

	public void setOwned(boolean owned) {
		isOwned = owned;
	}
}
