/*
 * Coordinates the selection home screen: it asks the model which screen to show and with which
 * mansion and language, then tells the view which fragment to display. Selecting a mansion leads
 * to the language screen when several languages exist, and otherwise straight to the tour screen.
 * Starting a tour goes through a password check whose success is remembered per tour id in a
 * shared preferences file, so the dialog appears only until a valid password has been entered
 * once. Welcome-popup and in-app purchase calls are passed straight through to the model.
 */
package com.zalnenor.android.ui.selection.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belritix.smartmansions.utils.FileLog;
import com.belritix.smartmansions.utils.IapCallback;
import com.belritix.smartmansions.utils.SharedPreferencesManager;
import com.zalnenor.android.ui.selection.SelectionConstants;
import com.zalnenor.android.ui.selection.model.SelectionCardItem;
import com.zalnenor.android.ui.selection.model.SelectionHomeModel;
import com.zalnenor.android.ui.selection.model.SelectionHomeModelImpl;
import com.zalnenor.android.ui.selection.view.SelectionHomeViewable;

/**
 * The {@link com.zalnenor.android.ui.selection.presenter.SelectionHomePresenter
 * SelectionHomePresenter} class implements the {@link com.zalnenor.android.ui.selection.presenter
 * .SelectionHomePresentable SelectionHomePresentable} interface, which provides all of the necessary
 * logic to communicate between selectionHomeView displays and selectionHomeModel data.
 */
public class SelectionHomePresenter implements SelectionHomePresentable, SelectionConstants {
    private static final String LOG_TAG = SelectionHomePresenter.class.getSimpleName();
    private SelectionHomeViewable selectionHomeView;
    private SelectionHomeModel selectionHomeModel;
    private SharedPreferencesManager sharedPreferencesManager;

    public SelectionHomePresenter(Context context, SelectionHomeViewable selectionHomeView) {
        this.selectionHomeView = selectionHomeView;
        selectionHomeModel = new SelectionHomeModelImpl(context);
        // Same file name the model uses; this presenter stores the per-tour password flags there.
        sharedPreferencesManager = new SharedPreferencesManager(context, "smartmantionsprefsfile");
    }


    @Override
    public void initializeSelectionView() {
        // Attach the sliding menu fragment
        selectionHomeView.attachSlidingMenuFragment();

        // The landing screen and the first mansion's details are fetched up front; the language id
        // and name are non-null only when that mansion has exactly one language.
        int displayLandingScreen = selectionHomeModel.getLandingScreen();
        String mansionId = selectionHomeModel.getMansionId();
        String languageId = selectionHomeModel.getLanguageId(mansionId);
        String mansionName = selectionHomeModel.getMansionName(mansionId);
        String languageName = selectionHomeModel.getLanguageName(mansionId, languageId);
        // Not added to the back stack, so the landing fragment is the root of navigation.
        navigateToScreen(displayLandingScreen, false, mansionId, mansionName, languageId, languageName);
    }

    @Override
    public void onMansionSelected(String mansionId) {
        boolean isMultipleLanguagesSupported = selectionHomeModel.isMultipleLanguagesSupportedInMansion(mansionId);
        String languageId = selectionHomeModel.getLanguageId(mansionId);
        String mansionName = selectionHomeModel.getMansionName(mansionId);
        String languageName = selectionHomeModel.getLanguageName(mansionId, languageId);
        if (isMultipleLanguagesSupported) {
            // The language is left null because the user still has to pick it on the next screen.
            navigateToScreen(SCREEN_LANGUAGE_SELECTION, true, mansionId, mansionName, null, null);
        } else {
            // With a single language, languageId is that language; with none, it is null and the
            // tour screen gets no language.
            navigateToScreen(SCREEN_TOUR_SELECTION, true, mansionId, mansionName, languageId, languageName);
        }
    }

    @Override
    public void onLanguageSelected(String mansionId, String languageId) {
        String mansionName = selectionHomeModel.getMansionName(mansionId);
        String languageName = selectionHomeModel.getLanguageName(mansionId, languageId);
        navigateToScreen(SCREEN_TOUR_SELECTION, true, mansionId, mansionName, languageId, languageName);

    }

    @Override
    public void onTourCardSelected(SelectionCardItem selectionCardItem) {
        selectionHomeView.visitSelectedTour(selectionCardItem);
    }

    @Override
    public void onStartTourSelected(SelectionCardItem selectionCardItem) {
        // get the tour password array from model
        String[] tourPassword = selectionHomeModel.getTourPasswordArray(
                selectionCardItem.getMansionId(), selectionCardItem.getTourId());
        // The tour opens directly when it has no passwords, or when a valid password was stored
        // earlier for this tour id; only otherwise is the dialog shown with the array of accepted
        // passwords.
        if (null == tourPassword || tourPassword.length < 1 ||
                getTourPasswordEntryPreference(selectionCardItem.getTourId())) {
            // Visit selected tour
            selectionHomeView.visitSelectedTour(selectionCardItem, false);
        } else {
            // Display password popup view
            selectionHomeView.displayAuthenticationDialog(selectionCardItem, tourPassword);
        }
    }

    @Override
    public boolean isValidPassword(String passwordEntered, String[] tourPasswordArray) {
        FileLog.d(LOG_TAG, "isValidPassword called");
        boolean isValidPassword = false;
        if (null != tourPasswordArray) {
            for (String password : tourPasswordArray) {
                FileLog.d(LOG_TAG, "Comparing entered password with tour password");
                // The entered text is lowercased and compared with each stored entry as stored,
                // stopping at the first match; for example, entered "Gate" matches a stored
                // "gate", and a null array gives false.
                if (TextUtils.equals(passwordEntered.toLowerCase(), password)) {
                    isValidPassword = true;
                    break;
                }
            }
        }

        return isValidPassword;
    }

    @Override
    public void updatePasswordValidation(SelectionCardItem selectionCardItem, boolean isValidPassword) {
        // A wrong password does nothing here, and the view is left as it is.
        if (isValidPassword) {
            // Store the valid password flag
            updatePasswordEntryPreference(selectionCardItem.getTourId(), true);
            // Visit selected tour
            selectionHomeView.visitSelectedTour(selectionCardItem, false);
        }
    }

    @Override
    public boolean shouldDisplayWelcomePopup() {
        return selectionHomeModel.shouldDisplayWelcomePopup();
    }

    @Override
    public void setWelcomeMessageAcknowledged() {
        selectionHomeModel.welcomeMessageDisplayed();
    }

    /**
     * Takes one of the SCREEN_ codes. Any other value shows nothing.
     */
    private void navigateToScreen(int screenType, boolean addToBackStack, String mansionId,
                                  String mansionName, String languageId, String languageName) {
        if (SCREEN_MANSION_SELECTION == screenType) {
            selectionHomeView.displaySelectMansionFragment(addToBackStack);
        } else if (SCREEN_LANGUAGE_SELECTION == screenType) {
            selectionHomeView.displaySelectLanguageFragment(mansionId, mansionName , addToBackStack);
        } else if (SCREEN_TOUR_SELECTION == screenType) {
            selectionHomeView.displaySelectTourFragment(mansionId, mansionName, languageId,
                    languageName, addToBackStack);
        }
    }

    private boolean getTourPasswordEntryPreference(String tourId) {
        boolean isValidEntry = false;
        // The key joins the fixed prefix, PREFERENCE_NAME_SEPARATOR and the tour id, so each tour
        // has its own flag; a key that was never set reads as false.
        String prefKey = "valid_password_already_entered".concat(PREFERENCE_NAME_SEPARATOR).concat(tourId);
        if (null != sharedPreferencesManager) {
            isValidEntry = sharedPreferencesManager.getBoolean(prefKey, false);
        }

        return isValidEntry;
    }

    private void updatePasswordEntryPreference(String tourId, boolean isPasswordValidated) {
        String prefKey = "valid_password_already_entered".concat(PREFERENCE_NAME_SEPARATOR).concat(tourId);
        if (null != sharedPreferencesManager) {
            sharedPreferencesManager.putBoolean(prefKey, isPasswordValidated);
            // Committed at once so that later onStartTourSelected calls skip the dialog for this
            // tour.
            sharedPreferencesManager.commit();
        }
    }

    @Override
    public void onDestroyActivity() {
        // The model releases the purchase helper only when purchases are enabled and the helper
        // was initialized.
        selectionHomeModel.cleanUpInAppPurchase();
    }

    @Override
    public void onBuyTourSelected(String skuName) {
        selectionHomeModel.executePurchaseForSku(skuName);
    }

    @Override
    public void initializeInAppPurchase(Activity activity, IapCallback iapCallback) {
        selectionHomeModel.initializeInAppPurchase(activity, iapCallback);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on initializeInAppPurchase having run, since the model reaches the inner helper
        // without a check.
        return selectionHomeModel.handleActivityResult(requestCode, resultCode, data);
    }
}
