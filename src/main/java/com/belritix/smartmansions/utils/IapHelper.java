/*
 * Wraps one IabHelper per screen. initInAppPurchase creates it and starts the owned-purchases
 * query once set-up succeeds, onBuyTourButtonClicked starts a purchase on it, and onDestroy
 * disposes of it. Each IabHelper result becomes one IapCallback call, for success or for failure.
 */
package com.belritix.smartmansions.utils;

import android.app.Activity;

import com.belritix.smartmansions.inapppurchase.IabHelper;
import com.belritix.smartmansions.inapppurchase.Inventory;
import com.belritix.smartmansions.inapppurchase.Purchase;

/**
 * Runs the screen's in-app billing through IabHelper and reports to the IapCallback: set-up, then
 * the owned purchases; a purchase started with request code 10001; the release.
 */
public class IapHelper {
    private static final String TAG = "IapHelper";
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private final Activity activity;
    private final IapCallback iapCallback;
    /**
     * Null before initInAppPurchase and after onDestroy, when getHelper returns null too.
     * onBuyTourButtonClicked uses it without a check, so it must be set by then.
     */
    private IabHelper helper;

    public IapHelper(Activity activity, IapCallback iapCallback) {
        this.activity = activity;
        this.iapCallback = iapCallback;
    }

    /**
     * Sets up billing with the app's public key as it is, then queries what the user owns.
     */
    public void initInAppPurchase(String publicKey) {
        helper = new IabHelper(activity, publicKey);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(boolean success) {
                if (!success) {
                    FileLog.d(TAG, "billing set-up failed");
                    iapCallback.onIapInitializationFailed();
                    return;
                }
                // The query starts only after a successful set-up, so a failed set-up reports
                // onIapInitializationFailed and no query result.
                helper.queryInventory(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(boolean success, Inventory inventory) {
                        if (success) {
                            iapCallback.onIapQuerySuccess(inventory);
                        } else {
                            iapCallback.onIapQueryFailed();
                        }
                    }
                });
            }
        });
    }

    public IabHelper getHelper() {
        return helper;
    }

    public void onBuyTourButtonClicked(String sku) {
        FileLog.d(TAG, "onBuyTourButtonClicked " + sku);
        // Every purchase uses the same request code, 10001, which lets the screen's activity
        // result handling tell a purchase apart from its other requests. The last argument is an
        // empty string.
        helper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(boolean success, Purchase purchase) {
                if (success) {
                    iapCallback.onIapPurchaseSuccess(purchase);
                } else {
                    iapCallback.onIapPurchaseFailed();
                }
            }
        }, "");
    }

    public void onDestroy() {
        // The null check makes a second call, or a call before set-up, do nothing.
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }
}
