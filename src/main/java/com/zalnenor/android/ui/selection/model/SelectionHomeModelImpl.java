/*
 * Answers the selection screens' questions about mansions, languages, tour passwords, the welcome
 * popup and in-app purchase, reading mansion data from the application object and the landing
 * screen from a resource. Every mansion lookup casts the stored context straight to
 * SmartMansionApplication, so the context passed in must be that application instance. The welcome
 * acknowledgement is a boolean kept in the same preferences file name the presenter uses for its
 * password flags. The purchase helper exists only after initializeInAppPurchase has run, and
 * executePurchaseForSku and handleActivityResult use it without a check, so that call must come
 * first.
 */
package com.zalnenor.android.ui.selection.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.data.TMansion;
import com.belritix.smartmansions.data.TTour;
import com.belritix.smartmansions.utils.IapCallback;
import com.belritix.smartmansions.utils.IapHelper;
import com.belritix.smartmansions.utils.SharedPreferencesManager;
import com.zalnenor.android.ui.selection.SelectionConstants;

import java.util.List;

/**
 * Implements the {@link com.zalnenor.android.ui.selection.model.SelectionHomeModel SelectionHomeModel}
 * interface, to provide access to the underlying application data.
 */
public class SelectionHomeModelImpl implements SelectionHomeModel, SelectionConstants {

    private static final String LOG_TAG = SelectionHomeModel.class.getSimpleName();
    /**
     * Null until initializeInAppPurchase runs; each call to that method replaces it with a new
     * helper bound to the given activity.
     */
    private IapHelper iapHelper;
    private SharedPreferencesManager sharedPreferencesManager;
    private Context context;

    public SelectionHomeModelImpl(Context context) {
        this.context = context;
        // Same file name as the presenter's preferences, so the welcome flag and the per-tour
        // password flags share one store.
        sharedPreferencesManager = new SharedPreferencesManager(context, "smartmantionsprefsfile");
    }


    /**
     * Always one of the SCREEN_ codes the presenter's navigateToScreen understands.
     */
    @Override
    public int getLandingScreen() {
        return getLandingScreenValueFromResource();
    }

    @Override
    public String getMansionId() {
        // Takes the first mansion in the application's list; with a null or empty list the id
        // stays null, and the presenter passes that null on into its other lookups.
        String mansionId = null;
        SmartMansionApplication smartMansionApplication = (SmartMansionApplication)context;
        List<TMansion> mansionArrayList = smartMansionApplication.getSmartMansionApp().getMansionArray();
        if (null != mansionArrayList && !mansionArrayList.isEmpty()) {
            mansionId = mansionArrayList.get(0).getMansionId();
        }

        return mansionId;
    }

    @Override
    public String getMansionName(String mansionId) {
        // Null when no mansion matches the id.
        String mansionName = null;
        SmartMansionApplication smartMansionApplication = (SmartMansionApplication)context;
        TMansion tMansion = smartMansionApplication.getSmartMansionApp().getMansion(mansionId);
        if (null != tMansion) {
            mansionName = tMansion.getName();
        }

        return mansionName;
    }

    @Override
    public boolean isMultipleLanguagesSupportedInMansion(String mansionId) {
        boolean multipleLanguages = false;
        SmartMansionApplication smartMansionApplication = (SmartMansionApplication)context;
        TMansion tMansion = smartMansionApplication.getSmartMansionApp().getMansion(mansionId);
        if (null != tMansion) {
            List<String> tourLanguagesList = tMansion.getTourLanguagesList();
            if (null != tourLanguagesList && !tourLanguagesList.isEmpty()) {
                // True only with two or more tour languages; for example ["en", "fr"] gives true,
                // while ["en"], an empty list or a null list gives false.
                if (tourLanguagesList.size() > 1) {
                    multipleLanguages = true;
                }
            }
        }

        return multipleLanguages;
    }

    @Override
    public String getLanguageId(String mansionId) {
        // A null or empty id returns null before any lookup is made.
        if(TextUtils.isEmpty(mansionId)) {
            return null;
        }
        String languageId = null;
        SmartMansionApplication smartMansionApplication = (SmartMansionApplication)context;
        TMansion tMansion = smartMansionApplication.getSmartMansionApp().getMansion(mansionId);
        if (null != tMansion) {
            List<String> tourLanguagesList = tMansion.getTourLanguagesList();
            if (null != tourLanguagesList && !tourLanguagesList.isEmpty()) {
                // A language id comes back only when exactly one exists, which lets the presenter
                // skip the language screen; ["en", "fr"] returns null here, matching a true result
                // from isMultipleLanguagesSupportedInMansion.
                if (tourLanguagesList.size() == 1) {
                    languageId = tourLanguagesList.get(0);
                }
            }
        }

        return languageId;
    }

    @Override
    public String getLanguageName(String mansionId, String languageId) {
        if(TextUtils.isEmpty(mansionId)) {
            return null;
        }
        String languageName = null;
        SmartMansionApplication smartMansionApplication = (SmartMansionApplication)context;
        TMansion tMansion = smartMansionApplication.getSmartMansionApp().getMansion(mansionId);
        if (null != tMansion) {
            List<String> tourLanguageDisplayNameList = tMansion.getTourLanguageDisplayNameList();
            if (null != tourLanguageDisplayNameList && !tourLanguageDisplayNameList.isEmpty()) {
                // The name is taken from the mansion's display-name list alone, and only when that
                // list holds exactly one entry.
                if (tourLanguageDisplayNameList.size() == 1) {
                    languageName = tourLanguageDisplayNameList.get(0);
                }
            }
        }

        return languageName;
    }

    @Override
    public String[] getTourPasswordArray(String mansionId, String tourName) {
        SmartMansionApplication smartMansionApplication = (SmartMansionApplication)context;
        TMansion tMansion = smartMansionApplication.getSmartMansionApp().getMansion(mansionId);
        if (null != tMansion) {
            // The lookup is by tour name; the presenter passes the card's tour id, which the
            // selection model fills with the tour name.
            TTour tTour = tMansion.findTourByName(tourName);
            if (null != tTour) {
                return tTour.getTourPassword();
            }
        }

        // Null when the mansion or the tour is not found; the presenter treats null or an empty
        // array as no password required.
        return null;
    }

    private int getLandingScreenValueFromResource() {
        // Resource values other than a SCREEN_ code fall back to the mansion screen.
        int displayLandingScreen = SCREEN_MANSION_SELECTION;
        // For example, a resource value equal to SCREEN_LANGUAGE_SELECTION makes the language
        // screen the landing screen.
        int landingScreenValueInt = context.getResources().getInteger(R.integer.mansion_selection_landing_screen);
        switch (landingScreenValueInt) {
            case SCREEN_TOUR_SELECTION:
                displayLandingScreen = SCREEN_TOUR_SELECTION;
                break;
            case SCREEN_LANGUAGE_SELECTION:
                displayLandingScreen = SCREEN_LANGUAGE_SELECTION;
                break;
            case SCREEN_MANSION_SELECTION:
                displayLandingScreen = SCREEN_MANSION_SELECTION;
                break;
            default:
                break;
        }

        return displayLandingScreen;
    }

    @Override
    public boolean shouldDisplayWelcomePopup() {
        boolean shouldDisplayWelcomePopup = false;
        String welcomeMessage = context.getResources().getString(R.string.welcome_message_text);
        // An empty welcome text turns the popup off entirely; otherwise it is shown until the
        // acknowledgement flag has been stored.
        if (!TextUtils.isEmpty(welcomeMessage)) {
            shouldDisplayWelcomePopup = !getWelcomeMessageAcknowledgePrefs();
        }

        return shouldDisplayWelcomePopup;
    }

    @Override
    public void welcomeMessageDisplayed() {
        setWelcomeMessageAcknowledgePrefs();

    }

    private void setWelcomeMessageAcknowledgePrefs() {
        if (null != sharedPreferencesManager) {
            // The commit after the put makes the flag persist, so later shouldDisplayWelcomePopup
            // calls return false.
            sharedPreferencesManager.putBoolean("isWelcomeAcknowledged", true);
            sharedPreferencesManager.commit();
        }
    }

    private boolean getWelcomeMessageAcknowledgePrefs() {
        boolean isWelcomeMessageAcknowledged = false;
        if (null != sharedPreferencesManager) {
            // Defaults to false, so a fresh install shows the popup whenever a welcome text
            // exists.
            isWelcomeMessageAcknowledged = sharedPreferencesManager.getBoolean("isWelcomeAcknowledged", false);
        }

        return isWelcomeMessageAcknowledged;
    }

    @Override
    public void initializeInAppPurchase(Activity activity, IapCallback iapCallback) {
        iapHelper = new IapHelper(activity, iapCallback);
        // The public key is read from the activity's resources and handed to the helper's setup.
        iapHelper.initInAppPurchase(activity.getResources().getString(R.string.app_public_key));

    }

    @Override
    public boolean isInAppPurchaseInitialized() {
        // Counts as initialized only once both the wrapper and its inner helper exist;
        // handleActivityResult goes straight to that inner helper.
        return null != iapHelper && null != iapHelper.getHelper();
    }


    @Override
    public void cleanUpInAppPurchase() {
        // Cleanup runs only when purchases are enabled by resource and the helper was set up, so
        // calling it before initializeInAppPurchase does nothing.
        if (context.getResources().getBoolean(R.bool.iap_enabled)) {
            if (isInAppPurchaseInitialized()) {
                iapHelper.onDestroy();
            }
        }
    }

    @Override
    public void executePurchaseForSku(String sku) {
        // Requires a prior initializeInAppPurchase, because iapHelper is used here without a null
        // check.
        iapHelper.onBuyTourButtonClicked(sku);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns the inner helper's answer on whether it handled this activity result; this also
        // needs a completed initializeInAppPurchase.
        return iapHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
    }
}
