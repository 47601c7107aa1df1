/*
 * Tests the selection launcher's navigation and views under Robolectric: the welcome popup, the
 * sliding menu, the steps from mansion to language to tours and back, the action each tour card
 * offers, opening a tour, the password dialog and adapter updates. Screens are driven through
 * SelectionScreens helpers, which find cards by title and idle the main looper after clicks so
 * posted work runs. A tour counts as downloaded once download has created its content folder.
 * Licences are changed directly on the application's tour model.
 */
package com.zalnenor.android.ui.selection.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.TourActivity;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.fragments.MainMenuFragment;
import com.zalnenor.android.ui.selection.model.SelectionCardItem;
import com.zalnenor.android.ui.selection.utils.CardSelectionAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.zalnenor.android.ui.selection.view.SelectionScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionHomeActivityTest {

    @Test
    public void welcomePopupShowsAfterFirstStartUntilClosed() {
        SelectionHomeActivity activity = start();
        // Advances 500 ms of virtual time so a delayed popup can appear; plain idle runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertTrue(((TextView) welcome.findViewById(R.id.welcome_text)).getText().toString().contains("Smart Mansions"));

        welcome.findViewById(R.id.button_close).performClick();
        assertFalse(welcome.isShowing());
        // A second start within the same test checks that closing the popup is remembered.
        activity.finish();

        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Counts every dialog shown so far that holds welcome text; exactly one means the second
        // start showed none.
        int welcomes = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            welcomes += dialog.findViewById(R.id.welcome_text) != null ? 1 : 0;
        }
        assertEquals(1, welcomes);
    }

    @Test
    public void menuButtonTogglesTheSlidingMenu() {
        SelectionHomeActivity activity = start();
        View menuButton = activity.findViewById(R.id.action_bar_menu_button);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MainMenuFragment);

        // Two clicks test both directions of the toggle.
        menuButton.performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        menuButton.performClick();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void mansionWithSeveralLanguagesOpensItsLanguagesAndBackReturns() {
        SelectionHomeActivity activity = start();
        clickCard(activity, "Belmont Hall");
        assertEquals("Belmont Hall", header(activity));
        // Belmont Hall has two languages, so a language list appears instead of tours.
        assertEquals(2, list(activity).getChildCount());
        // card throws AssertionError when no card has the title, so these calls are assertions.
        card(activity, "English");
        card(activity, "French");

        View back = activity.findViewById(R.id.back_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // Idle after back so the mansion list is restored before the header is read.
        idle();
        assertEquals("Select a mansion", header(activity));
        card(activity, "Ashcombe Manor");
    }

    @Test
    public void mansionWithOneLanguageOpensItsToursDirectly() {
        SelectionHomeActivity activity = start();
        clickCard(activity, "Ashcombe Manor");
        // With only one language, the header joins mansion and language, and the tours appear with
        // no language step.
        assertEquals("Ashcombe Manor English", header(activity));
        card(activity, "The Garden Walk");
        card(activity, "The Garden Walk (preview)");
    }

    @Test
    public void languageListsItsToursWithTheDemoOnlyWhileTheMainTourIsUnlicensed() {
        SelectionHomeActivity activity = start();
        clickCard(activity, "Belmont Hall");
        clickCard(activity, "English");
        assertEquals("Belmont Hall", header(activity));
        assertEquals(2, list(activity).getChildCount());
        // actionOf maps the label to a string id, so ids are compared.
        assertEquals(R.string.purchase_button_text, actionOf(activity, "The Grand Tour"));
        assertEquals(R.string.download_button_text, actionOf(activity, "The Grand Tour (demo)"));

        ((SmartMansionApplication) activity.getApplication()).getSmartMansionApp()
                .getMansionTour("hall", "GrandTour").setLicenseAvailable(true);
        // After GrandTour is licensed on the model, going back and reopening English rebuilds the
        // list: the demo drops out and the main tour offers download.
        activity.onBackPressed();
        idle();
        clickCard(activity, "English");
        assertEquals(1, list(activity).getChildCount());
        assertEquals(R.string.download_button_text, actionOf(activity, "The Grand Tour"));
    }

    @Test
    public void startButtonOfADownloadedTourOpensTheTour() {
        // The demo's folder exists, so its card shows the downloaded label and a click starts the
        // tour.
        download("hall/grand_demo");
        SelectionHomeActivity activity = start();
        clickCard(activity, "Belmont Hall");
        clickCard(activity, "English");
        assertEquals(R.string.downloaded_button_text, actionOf(activity, "The Grand Tour (demo)"));
        card(activity, "The Grand Tour (demo)").findViewById(R.id.card_action).performClick();

        Intent tour = shadowOf(activity).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("hall", tour.getStringExtra("extra_mansion_id"));
        assertEquals("GrandTourDemo", tour.getStringExtra("extra_mansion_tour_name"));
        // Defaults that differ from the expected values make a missing extra fail; TourType's
        // default 0 cannot pass as 1.
        assertFalse(tour.getBooleanExtra("extra_autoplay_audio", true));
        assertEquals(1, tour.getIntExtra("TourType", 0));
    }

    @Test
    public void passwordDialogGuardsTheTourAndIsRememberedOnceRight() {
        download("manor/garden");
        SelectionHomeActivity activity = start();
        clickCard(activity, "Ashcombe Manor");
        // With manor/garden downloaded, the preview's action opens a password dialog before any
        // tour starts.
        View start = card(activity, "The Garden Walk (preview)").findViewById(R.id.card_action);
        start.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.passwordEdit);
        View ok = dialog.findViewById(R.id.enter_password_ok);
        password.setText("ros");
        // The three-letter entry leaves OK disabled; the longer entries below can be submitted.
        assertFalse(ok.isEnabled());
        password.setText("tulip");
        ok.performClick();
        // A wrong password shows the warning and starts nothing.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wrong_password_text).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The right password closes the dialog and starts GardenWalkDemo.
        password.setText("Rose");
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("GardenWalkDemo", shadowOf(activity).getNextStartedActivity()
                .getStringExtra("extra_mansion_tour_name"));

        // The latest dialog is still the old one, so no new dialog appeared: the accepted password
        // is remembered and the tour starts directly.
        start.performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void listUpdatedInPlaceKeepsItsCards() {
        CardSelectionAdapter adapter = (CardSelectionAdapter) list(start()).getAdapter();
        List<SelectionCardItem> items = new ArrayList<>();
        items.add(adapter.getSelectionCardItemForPosition(0));
        // The same list object is passed again after it grew in place, and the adapter must end
        // with both items.
        adapter.updateAdapterData(items);
        items.add(adapter.getSelectionCardItemForPosition(0));
        adapter.updateAdapterData(items);
        assertEquals(2, adapter.getItemCount());
    }

    /**
     * Checks that the action's content description matches its visible label, then maps the text
     * to one of three string ids. It returns 0 when none matches, which fails the callers' checks.
     */
    private static int actionOf(SelectionHomeActivity activity, String title) {
        View card = card(activity, title);
        CharSequence action = card.findViewById(R.id.card_action).getContentDescription();
        assertEquals(action.toString(), ((TextView) card.findViewById(R.id.card_action_text)).getText().toString());
        for (int id : new int[]{R.string.purchase_button_text, R.string.download_button_text,
                R.string.downloaded_button_text}) {
            // contentEquals compares the CharSequence directly, without calling toString.
            if (activity.getString(id).contentEquals(action)) {
                return id;
            }
        }
        return 0;
    }
}
