package com.belritix.smartmansions.inapppurchase;

/**
 * Told when a purchase the screen asked for has finished, so it can show the new licence.
 */
public interface InAppPurchaseCallback {
    void onPurchaseFinished();
}
