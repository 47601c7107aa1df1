/*
 * Declares what the selection home screen needs from its data and purchase layer: which screen to
 * land on, lookups of mansions, languages and tour passwords by id, a welcome-popup flag that can
 * be marked as shown, and the in-app purchase steps from setup through buying a SKU, handling the
 * activity result and cleaning up.
 */
package com.zalnenor.android.ui.selection.model;

import android.app.Activity;
import android.content.Intent;

import com.belritix.smartmansions.utils.IapCallback;

public interface SelectionHomeModel {
    int getLandingScreen();

    String getMansionId();

    String getMansionName(String mansionId);

    boolean isMultipleLanguagesSupportedInMansion(String mansionId);

    String getLanguageId(String mansionId);

    String getLanguageName(String mansionId, String languageId);

    String[] getTourPasswordArray(String mansionId, String tourName);

    boolean shouldDisplayWelcomePopup();

    void welcomeMessageDisplayed();

    void initializeInAppPurchase(Activity activity, IapCallback iapCallback);

    boolean isInAppPurchaseInitialized();

    void cleanUpInAppPurchase();

    void executePurchaseForSku(String sku);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
