package com.belritix.billingstandin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service (the app store's billing API, version 3), which
 * is not part of this build. It keeps the store's bookkeeping for this machine: which apps are
 * connected and which SKUs are owned. Billing is supported, nothing is owned, and the buy intent
 * it gives is answered unpaid. Only a test's own call (the "test only" setters below) may make a
 * SKU owned or a purchase paid. It makes no signatures and checks none.
 */
public final class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String ACTION_BUY = "com.belritix.billingstandin.BUY";
    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_SKU = "sku";
    private static final String EXTRA_PAYLOAD = "payload";

    private static final Set<String> connected = new HashSet<>();
    private static final Set<String> owned = new LinkedHashSet<>();
    private static final Set<String> paid = new HashSet<>();
    private static boolean billingSupported = true;

    private BillingStore() {
    }

    /** Binds an app to the store; true when the store's service is there. */
    public static synchronized boolean connect(String packageName) {
        connected.add(packageName);
        return true;
    }

    public static synchronized void disconnect(String packageName) {
        connected.remove(packageName);
    }

    public static synchronized boolean isConnected(String packageName) {
        return connected.contains(packageName);
    }

    public static synchronized int isBillingSupported(String packageName) {
        return billingSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** The owned purchases, as purchase data (JSON) with their signatures. */
    public static synchronized Bundle getPurchases(String packageName) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : owned) {
            data.add(purchaseData(packageName, sku, ""));
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    /** The intent of the store's buy screen for the SKU, unless it is owned already. */
    public static synchronized Bundle getBuyIntent(String packageName, String sku, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.contains(sku)) {
            bundle.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        Intent intent = new Intent(ACTION_BUY);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_PAYLOAD, developerPayload);
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        bundle.putParcelable(BUY_INTENT, intent);
        return bundle;
    }

    /**
     * The data the store's buy screen returns when it closes: unpaid, unless a test paid this
     * SKU's purchase; a paid purchase makes the SKU owned.
     */
    public static synchronized Intent answer(Intent buyIntent) {
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        Intent data = new Intent();
        if (!paid.remove(sku)) {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            return data;
        }
        owned.add(sku);
        data.putExtra(RESPONSE_CODE, RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, purchaseData(buyIntent.getStringExtra(EXTRA_PACKAGE), sku,
                buyIntent.getStringExtra(EXTRA_PAYLOAD)));
        data.putExtra(INAPP_DATA_SIGNATURE, "");
        return data;
    }

    /** Test only: the SKU is owned. */
    public static synchronized void setOwned(String sku) {
        owned.add(sku);
    }

    /** Test only: the next purchase of the SKU is paid. */
    public static synchronized void payNextPurchase(String sku) {
        paid.add(sku);
    }

    /** Test only: the store answers that billing is (not) supported. */
    public static synchronized void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    /** Test only: back to the start, nothing connected, owned or paid, billing supported. */
    public static synchronized void reset() {
        connected.clear();
        owned.clear();
        paid.clear();
        billingSupported = true;
    }

    private static String purchaseData(String packageName, String sku, String developerPayload) {
        try {
            return new JSONObject()
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
