/*
 * Checks the selection models and the home presenter directly, without any views, against the
 * application's shipped mansion data. The screen helper builds an arguments Bundle with the keys
 * the models read; in these tests type 3 is the mansion list, 2 the language list and 1 the tour
 * list.
 */
package com.zalnenor.android.ui.selection.model;

import android.app.Application;
import android.os.Bundle;

import com.zalnenor.android.ui.selection.presenter.SelectionHomePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/**
 * The rules the selection screens rest on, over the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Bundle screen(int type, String mansionId, String mansionName, String languageId, String languageName) {
        Bundle bundle = new Bundle();
        // The keys are literal strings that must match what the models read. Values left unset are
        // stored as null rather than omitted.
        bundle.putInt("fragment_type", type);
        bundle.putString("mansion_id", mansionId);
        bundle.putString("mansion_name", mansionName);
        bundle.putString("language_id", languageId);
        bundle.putString("language_name", languageName);
        return bundle;
    }

    @Test
    public void cardListsFollowTheScreenType() {
        SelectionModel model = new SelectionModelImpl(app);
        // A null bundle and a bundle without a fragment type both give null rather than an empty
        // list, so callers have to check for null.
        assertNull(model.getSelectionCardItems(null));
        assertNull(model.getSelectionCardItems(new Bundle()));

        // Mansion cards come in data order, Belmont Hall first, and each carries a non-zero image
        // resource.
        List<SelectionCardItem> mansions = model.getSelectionCardItems(screen(3, null, null, null, null));
        assertEquals("Belmont Hall", mansions.get(0).getCardTitle());
        assertEquals("Ashcombe Manor", mansions.get(1).getCardTitle());
        assertNotEquals(0, mansions.get(0).getCardImageResId());

        // The hall offers two languages. Each language card also carries the mansion id, so a tap
        // can move on to that mansion's tours.
        List<SelectionCardItem> languages = model.getSelectionCardItems(screen(2, "hall", null, null, null));
        assertEquals(2, languages.size());
        assertEquals("French", languages.get(1).getLanguageId());
        assertEquals("hall", languages.get(1).getMansionId());

        // The first tour, GrandTour, has type 0 and no licence yet, and its card has a fee icon.
        // The second tour has type 1 and is already licensed.
        List<SelectionCardItem> tours = model.getSelectionCardItems(screen(1, "hall", null, "English", null));
        assertEquals("GrandTour", tours.get(0).getTourId());
        assertEquals(0, tours.get(0).getTourType());
        assertFalse(tours.get(0).isLicenceAvailable());
        assertNotEquals(0, tours.get(0).getLicenceFeeIconId());
        assertEquals(1, tours.get(1).getTourType());
        assertTrue(tours.get(1).isLicenceAvailable());

        // An unknown mansion gives an empty list, unlike a missing bundle, which gives null.
        assertTrue(model.getSelectionCardItems(screen(1, "nowhere", null, "English", null)).isEmpty());
    }

    @Test
    public void headersNameTheScreen() {
        SelectionModel model = new SelectionModelImpl(app);
        // Without a mansion name the header is a fixed prompt for each type. With a name the
        // header is that name, followed by a space and the language name when that is also set.
        assertEquals("Select a mansion", model.getSelectionHeaderText(screen(3, null, null, null, null)));
        assertEquals("Select a language", model.getSelectionHeaderText(screen(2, "hall", null, null, null)));
        assertEquals("Select a tour", model.getSelectionHeaderText(screen(1, "hall", null, null, null)));
        assertEquals("Belmont Hall", model.getSelectionHeaderText(screen(1, "hall", "Belmont Hall", "English", null)));
        assertEquals("Ashcombe Manor English",
                model.getSelectionHeaderText(screen(1, "manor", "Ashcombe Manor", "English", "English")));
    }

    @Test
    public void landingAndLanguageRules() {
        SelectionHomeModel model = new SelectionHomeModelImpl(app);
        // The app lands on type 3, the mansion list, and the default mansion id is hall.
        assertEquals(3, model.getLandingScreen());
        assertEquals("hall", model.getMansionId());
        assertTrue(model.isMultipleLanguagesSupportedInMansion("hall"));
        assertFalse(model.isMultipleLanguagesSupportedInMansion("manor"));
        assertFalse(model.isMultipleLanguagesSupportedInMansion("nowhere"));
        // The hall has several languages and gets no default language id. The manor has one and
        // returns it. An unknown mansion counts as not having several languages.
        assertNull(model.getLanguageId("hall"));
        assertEquals("English", model.getLanguageId("manor"));
        assertEquals("English", model.getLanguageName("manor", "English"));
        // Passwords come back in stored order, and an unknown tour gives null.
        assertArrayEquals(new String[]{"gate", "rose"}, model.getTourPasswordArray("manor", "GardenWalkDemo"));
        assertNull(model.getTourPasswordArray("manor", "Nothing"));
    }

    @Test
    public void passwordsMatchOnlyStoredLowerCaseEntries() {
        // The presenter is built with a null view; these checks run without one.
        SelectionHomePresenter presenter = new SelectionHomePresenter(app, null);
        // An entry matches only a stored lower-case password: "GATE" finds "gate", "gate" misses
        // the stored "Gate", and a null list matches nothing.
        assertTrue(presenter.isValidPassword("GATE", new String[]{"rose", "gate"}));
        assertFalse(presenter.isValidPassword("gate", new String[]{"Gate"}));
        assertFalse(presenter.isValidPassword("gate", null));
    }
}
