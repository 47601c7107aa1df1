/*
 * Drives the tour-selection launcher through in-app purchase flows under Robolectric, with
 * BillingStore answering as the store. Tests set which SKUs are owned or paid and start the
 * screen. They feed the store's answer back through the shadow activity's receiveResult, then
 * check licence flags, dialogs, toasts and card actions. A purchase follows one order: clicking a
 * tour's action starts the buy intent for result, the test decides payment before asking
 * BillingStore.answer for the result data, and then idles the main looper so posted UI work runs.
 * BillingStore holds its state in static sets, so resetStore clears it after every test.
 */
package com.zalnenor.android.ui.selection.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.belritix.billingstandin.BillingStore;
import com.belritix.smartmansions.R;
import com.belritix.smartmansions.TourActivity;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.data.TTour;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.zalnenor.android.ui.selection.view.SelectionScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Without this reset, owned, paid or unsupported settings from one test would carry into the
     * next, since BillingStore keeps them in static fields.
     */
    @After
    public void resetStore() {
        BillingStore.reset();
    }

    @Test
    public void startSetsUpBillingAndLicensesTheOwnedToursBeforeTheLandingScreen() {
        // Set before start so getPurchases already lists this SKU when the screen queries owned
        // purchases during startup.
        BillingStore.setOwned("tour.hall.grand");
        SelectionHomeActivity activity = start();
        assertTrue(BillingStore.isConnected(activity.getPackageName()));
        assertTrue(tour(activity, "hall", "GrandTour").isLicenceAvailable());
        assertFalse(tour(activity, "hall", "VisiteGuidee").isLicenceAvailable());
        assertFalse(tour(activity, "manor", "GardenWalk").isLicenceAvailable());
        // The first dialog shown is a progress dialog, and it must already be closed once setup
        // and idling finish.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals("Select a mansion", header(activity));
    }

    @Test
    public void billingSetUpFailureComplainsThenShowsTheLandingScreen() {
        // isBillingSupported now answers RESULT_BILLING_UNAVAILABLE (3) instead of RESULT_OK.
        BillingStore.setBillingSupported(false);
        SelectionHomeActivity activity = start();
        AlertDialog complaint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(complaint.isShowing());
        // The expected message ends in a space, and the comparison is exact.
        assertEquals("Problem setting up in-app billing ", shadowOf(complaint).getMessage().toString());
        assertEquals("Select a mansion", header(activity));
    }

    @Test
    public void unpaidPurchaseAlertsAndTheTourStaysLocked() {
        SelectionHomeActivity activity = hallEnglishTours();
        Intent buy = clickBuy(activity, "The Grand Tour");
        // Nothing was paid, so answer puts RESULT_USER_CANCELED in RESPONSE_CODE even though the
        // activity result is RESULT_OK; the tour must stay locked on that response code.
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, BillingStore.answer(buy));
        // Runs posted work so the alert exists before it is read.
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.error_buy_tour), shadowOf(alert).getMessage().toString());
        assertFalse(tour(activity, "hall", "GrandTour").isLicenceAvailable());
        assertEquals(activity.getString(R.string.purchase_button_text), actionOf(activity, "The Grand Tour"));
    }

    @Test
    public void paidPurchaseThanksLicensesTheTourAndRefreshesTheList() {
        SelectionHomeActivity activity = hallEnglishTours();
        Intent buy = clickBuy(activity, "The Grand Tour");
        // Must come after the click and before answer: answer removes the SKU from paid, so the
        // payment counts once, and it adds the SKU to owned.
        BillingStore.payNextPurchase("tour.hall.grand");
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK, BillingStore.answer(buy));
        idle();
        assertEquals("Thank you for purchasing The Grand Tour!", ShadowToast.getTextOfLatestToast());
        assertTrue(tour(activity, "hall", "GrandTour").isLicenceAvailable());
        // Two cards drop to one because the demo card is listed only while the main tour is
        // unlicensed.
        assertEquals(1, list(activity).getChildCount());
        assertEquals(activity.getString(R.string.download_button_text), actionOf(activity, "The Grand Tour"));
    }

    @Test
    public void buyCommandOfADemoTourBuysItsMainTour() {
        // With the demo's content folder present, its card starts the tour instead of downloading
        // it.
        download("hall/grand_demo");
        SelectionHomeActivity activity = hallEnglishTours();
        card(activity, "The Grand Tour (demo)").findViewById(R.id.card_action).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The tour is started for result under 2001, and TourActivity's result is routed back
        // under that code.
        assertEquals(2001, started.requestCode);
        // Built from the started intent, so TourActivity receives the extras the selection screen
        // sent.
        TourActivity tourActivity = Robolectric.buildActivity(TourActivity.class, started.intent).create().get();
        // launchBuyTourFlow sets a result on TourActivity, and that code and intent are handed
        // back to the selection screen, which must then start the buy itself.
        tourActivity.launchBuyTourFlow(true);
        shadowOf(activity).receiveResult(started.intent, shadowOf(tourActivity).getResultCode(),
                shadowOf(tourActivity).getResultIntent());

        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // Buying through the demo uses the same request code as a direct purchase, and
        // tour.hall.grand is the main GrandTour's SKU.
        assertEquals(10001, buy.requestCode);
        BillingStore.payNextPurchase("tour.hall.grand");
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, BillingStore.answer(buy.intent));
        // No idle precedes this check, so the licence must be granted within receiveResult itself.
        assertTrue(tour(activity, "hall", "GrandTour").isLicenceAvailable());
    }

    @Test
    public void leavingTheScreenReleasesBilling() {
        // setup runs the lifecycle through resume, which connects billing under the app's package
        // name.
        ActivityController<SelectionHomeActivity> controller = Robolectric.buildActivity(SelectionHomeActivity.class).setup();
        String packageName = controller.get().getPackageName();
        assertTrue(BillingStore.isConnected(packageName));
        // The assertion shows only that the connection is gone after the whole teardown, not which
        // step releases it.
        controller.pause().stop().destroy();
        assertFalse(BillingStore.isConnected(packageName));
    }

    /**
     * Opens Belmont Hall, then its English card, reaching the hall's English tour list used by the
     * purchase tests.
     */
    private static SelectionHomeActivity hallEnglishTours() {
        SelectionHomeActivity activity = start();
        clickCard(activity, "Belmont Hall");
        clickCard(activity, "English");
        return activity;
    }

    /** Clicks the purchase icon of a tour card; returns the store's buy intent, started for 10001. */
    private static Intent clickBuy(SelectionHomeActivity activity, String title) {
        card(activity, title).findViewById(R.id.card_action).performClick();
        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // Fails the test if the click started something else, such as the tour itself.
        assertEquals(10001, buy.requestCode);
        return buy.intent;
    }

    /**
     * The action's content description holds its label, so the purchase and download strings tell
     * which action a card offers.
     */
    private static String actionOf(SelectionHomeActivity activity, String title) {
        return card(activity, title).findViewById(R.id.card_action).getContentDescription().toString();
    }

    /**
     * Reads the app-wide tour model, where the purchase flow records licences, rather than the
     * views.
     */
    private static TTour tour(Activity activity, String mansionId, String tourName) {
        return ((SmartMansionApplication) activity.getApplication()).getSmartMansionApp().getMansionTour(mansionId, tourName);
    }
}
