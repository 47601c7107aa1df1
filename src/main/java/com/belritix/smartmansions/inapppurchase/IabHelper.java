package com.belritix.smartmansions.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belritix.billingstandin.BillingStore;
import com.belritix.smartmansions.utils.FileLog;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's billing service: set-up, the owned purchases, the purchase flow (the
 * store's buy screen, started for a result that handleActivityResult takes) and the release.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(boolean success, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean success, Purchase purchase);
    }

    private final String packageName;
    /**
     * The app's public key for the store's signatures, kept as given (it may be empty). Purchases
     * are not checked against it here.
     */
    private final String signatureBase64;
    private boolean connected;
    private boolean setupDone;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        packageName = context.getPackageName();
        signatureBase64 = base64PublicKey;
    }

    /**
     * Connects to the store and checks that it supports in-app billing.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        connected = BillingStore.connect(packageName);
        setupDone = connected && BillingStore.isBillingSupported(packageName) == BillingStore.RESULT_OK;
        FileLog.d(TAG, "startSetup done: " + setupDone);
        listener.onIabSetupFinished(setupDone);
    }

    /**
     * Asks the store which purchases the user owns.
     */
    public void queryInventory(QueryInventoryFinishedListener listener) {
        if (!setupDone) {
            listener.onQueryInventoryFinished(false, null);
            return;
        }
        Bundle owned = BillingStore.getPurchases(packageName);
        if (owned.getInt(BillingStore.RESPONSE_CODE) != BillingStore.RESULT_OK) {
            listener.onQueryInventoryFinished(false, null);
            return;
        }
        Inventory inventory = new Inventory();
        ArrayList<String> purchaseData = owned.getStringArrayList(BillingStore.INAPP_PURCHASE_DATA_LIST);
        try {
            for (String data : purchaseData) {
                inventory.addPurchase(new Purchase(data));
            }
        } catch (JSONException e) {
            FileLog.d(TAG, "queryInventory bad purchase data: " + e);
            listener.onQueryInventoryFinished(false, null);
            return;
        }
        listener.onQueryInventoryFinished(true, inventory);
    }

    /**
     * Opens the store's buy screen for the SKU, started for a result with the request code; the
     * result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (!setupDone) {
            listener.onIabPurchaseFinished(false, null);
            return;
        }
        Bundle buyIntentBundle = BillingStore.getBuyIntent(packageName, sku, developerPayload);
        if (buyIntentBundle.getInt(BillingStore.RESPONSE_CODE) != BillingStore.RESULT_OK) {
            FileLog.d(TAG, "launchPurchaseFlow no buy intent for " + sku);
            listener.onIabPurchaseFinished(false, null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent buyIntent = buyIntentBundle.getParcelable(BillingStore.BUY_INTENT);
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * Takes the store's answer to a purchase this helper started and tells its listener whether it
     * was paid.
     *
     * @return true when the result belonged to that purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        String purchaseData = data != null ? data.getStringExtra(BillingStore.INAPP_PURCHASE_DATA) : null;
        int responseCode = data != null ? data.getIntExtra(BillingStore.RESPONSE_CODE, BillingStore.RESULT_OK) : -1;
        if (resultCode != Activity.RESULT_OK || responseCode != BillingStore.RESULT_OK || purchaseData == null) {
            FileLog.d(TAG, "handleActivityResult purchase not paid, response " + responseCode);
            listener.onIabPurchaseFinished(false, null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            FileLog.d(TAG, "handleActivityResult bad purchase data: " + e);
            listener.onIabPurchaseFinished(false, null);
            return true;
        }
        listener.onIabPurchaseFinished(true, purchase);
        return true;
    }

    /**
     * Releases the connection to the store.
     */
    public void dispose() {
        if (connected) {
            BillingStore.disconnect(packageName);
        }
        connected = false;
        setupDone = false;
        purchaseListener = null;
    }
}
