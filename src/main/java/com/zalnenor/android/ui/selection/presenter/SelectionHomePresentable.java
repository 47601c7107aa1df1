/*
 * Declares what the selection home screen passes on to its presenter: choosing a mansion, language
 * or tour card, starting a tour, checking an entered password against a tour's password list, the
 * welcome popup flag, buying a tour by SKU, cleanup when the activity is destroyed, and the in-app
 * purchase steps tied to the activity.
 */
package com.zalnenor.android.ui.selection.presenter;

import android.app.Activity;
import android.content.Intent;

import com.belritix.smartmansions.utils.IapCallback;
import com.zalnenor.android.ui.selection.model.SelectionCardItem;

public interface SelectionHomePresentable {
    void initializeSelectionView();

    void onMansionSelected(String mansionId);

    void onLanguageSelected(String mansionId, String languageId);

    void onTourCardSelected(SelectionCardItem selectionCardItem);

    void onStartTourSelected(SelectionCardItem selectionCardItem);

    boolean isValidPassword(String passwordEntered, String[] tourPasswordArray);

    void updatePasswordValidation(SelectionCardItem selectionCardItem, boolean isValidPassword);

    boolean shouldDisplayWelcomePopup();

    void setWelcomeMessageAcknowledged();

    void onDestroyActivity();

    void onBuyTourSelected(String skuName);

    void initializeInAppPurchase(Activity activity, IapCallback iapCallback);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
