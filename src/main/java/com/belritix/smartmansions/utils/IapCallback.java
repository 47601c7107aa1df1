package com.belritix.smartmansions.utils;

import com.belritix.smartmansions.inapppurchase.Inventory;
import com.belritix.smartmansions.inapppurchase.Purchase;

/**
 * What IapHelper reports: the set-up and the owned-purchases query, and each purchase.
 */
public interface IapCallback {
    void onIapInitializationFailed();

    void onIapQueryFailed();

    void onIapQuerySuccess(Inventory inventory);

    void onIapPurchaseFailed();

    void onIapPurchaseSuccess(Purchase purchase);
}
