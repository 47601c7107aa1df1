/*
 * Static helpers that both screen test classes import. start builds the launcher through its full
 * lifecycle and runs pending main-looper work. idle runs tasks posted after clicks. card finds a
 * laid-out card by its title text. download creates a tour's content folder so the app treats the
 * tour as downloaded.
 */
package com.zalnenor.android.ui.selection.view;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.app.SmartMansion;

import org.robolectric.Robolectric;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the launcher screen as Android does and finds its cards.
 */
class SelectionScreens {

    static SelectionHomeActivity start() {
        // setup runs create, start and resume; idle then lets work posted during startup finish
        // before a test looks at the screen.
        SelectionHomeActivity activity = Robolectric.buildActivity(SelectionHomeActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(SelectionHomeActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    static View card(SelectionHomeActivity activity, String title) {
        RecyclerView list = list(activity);
        // Only cards currently laid out as children of the RecyclerView are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.card_title)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + title);
    }

    static void clickCard(SelectionHomeActivity activity, String title) {
        card(activity, title).performClick();
        idle();
    }

    static String header(SelectionHomeActivity activity) {
        return ((TextView) activity.findViewById(R.id.screen_header)).getText().toString();
    }

    /** Makes a tour's content folder, as a finished download leaves it. */
    static File download(String contentPath) {
        File folder = new File(SmartMansion.getContentStoragePath(), contentPath);
        folder.mkdirs();
        return folder;
    }
}
