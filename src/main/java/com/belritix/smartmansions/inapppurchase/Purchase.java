/*
 * Parses one purchase's JSON once, in the constructor, and keeps only the SKU and the developer
 * payload, which never change afterwards.
 */
package com.belritix.smartmansions.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase data (JSON) the store reports.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId is missing, so no Purchase exists without
        // a SKU.
        sku = json.getString("productId");
        // optString gives an empty string, not null, when developerPayload is absent.
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
