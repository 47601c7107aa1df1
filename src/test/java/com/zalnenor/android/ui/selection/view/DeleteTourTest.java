/*
 * Tests swipe-to-delete on the tour list. openTours marks Belmont Hall's Grand Tour as licensed
 * and goes to its English tours. swipeAndTapDelete drags the first card left with synthetic touch
 * events and taps where the delete button is drawn. The tests then check the confirmation popup,
 * the removal of the tour's content folder and the card's return to its download state. start,
 * clickCard, card, list, download and idle come from SelectionScreens.
 */
package com.zalnenor.android.ui.selection.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.tools.TourState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.zalnenor.android.ui.selection.view.SelectionScreens.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeleteTourTest {

    /** Opens Belmont Hall's English tours with the Grand Tour bought and downloaded. */
    private SelectionHomeActivity openTours() {
        SelectionHomeActivity activity = start();
        ((SmartMansionApplication) activity.getApplication()).getSmartMansionApp()
                .getMansionTour("hall", "GrandTour").setLicenseAvailable(true);
        // The licence is set on the application's tour object before navigating, so the tour list
        // is built with the tour already owned.
        clickCard(activity, "Belmont Hall");
        clickCard(activity, "English");
        return activity;
    }

    private static void touch(RecyclerView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event uses the same down time and event time, with meta state 0, and the list
        // handles it synchronously before recycle returns it to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // The list is drawn onto a throwaway bitmap after each event so drawing that depends on
        // the swipe runs as on a device; posted work is then idled.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    /** Swipes the first card to the left, past the delete button, then taps where the button is drawn. */
    private static Dialog swipeAndTapDelete(SelectionHomeActivity activity) {
        RecyclerView list = list(activity);
        View card = list.getChildAt(0);
        // The gesture starts 4 px inside the card's right edge, at its vertical centre.
        float y = card.getTop() + card.getHeight() / 2f;
        float right = card.getRight() - 4;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        // Ten moves of 30 px each carry the finger 300 px left, and the release lands at that same
        // point, right - 300.
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, right - step * 30, y);
        }
        touch(list, MotionEvent.ACTION_UP, right - 300, y);
        // The second down and up, 10 px inside the right edge, form the tap on the revealed delete
        // button.
        touch(list, MotionEvent.ACTION_DOWN, right - 10, y);
        touch(list, MotionEvent.ACTION_UP, right - 10, y);
        // If no popup opened, this returns whatever dialog was shown before; the demo test
        // compares against that.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void swipingADownloadedTourOffersDeleteAndDeleteRemovesIt() {
        // The returned file is the tour's content folder; whether it still exists is how delete
        // and cancel are judged.
        File content = download("hall/grand");
        SelectionHomeActivity activity = openTours();

        Dialog popup = swipeAndTapDelete(activity);
        assertTrue(popup.isShowing());
        assertEquals("Delete the tour The Grand Tour?",
                ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        // switch_on confirms the delete. The idle lets the deletion and the card refresh finish
        // before the checks.
        popup.findViewById(R.id.switch_on).performClick();
        idle();

        assertFalse(popup.isShowing());
        assertFalse(content.exists());
        // After deletion the card's action is described with the download text again.
        assertEquals(activity.getString(R.string.download_button_text),
                card(activity, "The Grand Tour").findViewById(R.id.card_action).getContentDescription());
    }

    @Test
    public void cancelKeepsTheTour() {
        File content = download("hall/grand");
        SelectionHomeActivity activity = openTours();

        Dialog popup = swipeAndTapDelete(activity);
        // switch_off cancels and closes the popup at once, leaving the tour's files in place.
        popup.findViewById(R.id.switch_off).performClick();
        assertFalse(popup.isShowing());
        assertTrue(content.exists());
    }

    @Test
    public void demoOrMissingToursOfferNoDelete() {
        // Only the demo's content is downloaded and the Grand Tour keeps no licence, so neither
        // tour counts as available.
        download("hall/grand_demo");
        SelectionHomeActivity activity = start();
        clickCard(activity, "Belmont Hall");
        clickCard(activity, "English");
        SelectionFragment fragment = (SelectionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        assertEquals(TourState.NOT_AVAILABLE, fragment.getTourAvailableStatus(0));
        assertEquals(TourState.NOT_AVAILABLE, fragment.getTourAvailableStatus(1));
        Dialog before = ShadowDialog.getLatestDialog();
        // assertSame shows that the swipe and tap opened no new dialog.
        assertSame(before, swipeAndTapDelete(activity));
    }
}
