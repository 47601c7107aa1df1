/*
 * Builds the card lists and header text for the mansion, language and tour selection screens from
 * a Bundle that carries the screen type and the chosen mansion and language. The mansion data is
 * read once from the application at construction and reused on every call, and icon names are
 * turned into drawable ids through a resource helper. getSelectionCardItems dispatches on the
 * screen type to one builder per screen. The language builder collapses runs of tours that share a
 * language, and the tour builder filters tours by their main tour's licence before
 * createTourCardItem maps each tour onto a card.
 */
package com.zalnenor.android.ui.selection.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.data.TMansion;
import com.belritix.smartmansions.data.TTour;
import com.belritix.smartmansions.data.json.Mansions;
import com.belritix.smartmansions.utils.IconResourceHelper;
import com.zalnenor.android.ui.selection.SelectionConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the {@link SelectionModel SelectionModel} interface, to provide access
 * to the underlying application data.
 */
public class SelectionModelImpl implements SelectionModel, SelectionConstants {

    private static final String LOG_TAG = SelectionModelImpl.class.getSimpleName();
    private Context context;
    private IconResourceHelper iconResourceHelper;
    /**
     * Reference taken in the constructor; a null value makes getSelectionCardItems return null for
     * every screen.
     */
    private Mansions mansions;

    public SelectionModelImpl(Context context) {
        this.context = context;
        iconResourceHelper = new IconResourceHelper(context.getResources(), context.getPackageName());
        mansions = ((SmartMansionApplication)context.getApplicationContext()).
                getSmartMansionApp().getMansions();
    }

    @Override
    public List<SelectionCardItem> getSelectionCardItems(Bundle bundle) {
        // Null, not an empty list, when there is no mansion data, no bundle or an unknown screen
        // type; the language and tour builders instead return an empty list when the mansion can't
        // be found.
        if (null == mansions || null == mansions.getMansionMap() || 0 == mansions.getMansionMap().size()) {
            return null;
        }

        if (null == bundle) {
            return null;
        }

        // Fragment types are the presenter's SCREEN_ codes.
        int fragmentType = bundle.getInt(FRAGMENT_TYPE);
        switch (fragmentType) {
            case SCREEN_MANSION_SELECTION:
                return getMansionCardItems();
            case SCREEN_LANGUAGE_SELECTION:
                return getLanguageCardItems(bundle);
            case SCREEN_TOUR_SELECTION:
                return getTourCardItems(bundle);
            default:
                break;
        }

        return null;
    }

    @Override
    public String getSelectionHeaderText(Bundle bundle) {
        String headerText = null;
        if (null == bundle) {
            return headerText;
        }

        int fragmentType = bundle.getInt(FRAGMENT_TYPE);
        switch (fragmentType) {
            // This branch covers the mansion screen as well as any other or missing type.
            default:
                headerText = context.getResources().getString(R.string.select_mansion);
                break;
            case SCREEN_LANGUAGE_SELECTION:
                // The mansion name from the bundle is used when present; the generic prompt
                // appears only when it is absent or empty.
                headerText = bundle.getString(MANSION_NAME);
                if (TextUtils.isEmpty(headerText)) {
                    headerText = context.getResources().getString(R.string.select_language);
                }
                break;
            case SCREEN_TOUR_SELECTION:
                headerText = bundle.getString(MANSION_NAME);
                if (TextUtils.isEmpty(headerText)) {
                    headerText = context.getResources().getString(R.string.select_tour);
                } else {
                    final Resources resources = context.getResources();
                    // The language suffix is added only when this resource flag is on and a
                    // language name was passed; for example, mansion "Castle" with language
                    // "English" gives "Castle English".
                    boolean enableLanguageText = resources.getBoolean(R.bool.enable_language_text_in_tour_screen_header);
                    if (enableLanguageText) {
                        String languageName = bundle.getString(LANGUAGE_NAME);
                        if (!TextUtils.isEmpty(languageName)) {
                            headerText = headerText.concat(" ").concat(languageName);
                        }
                    }
                }

                break;
        }

        return headerText;
    }

    private List<SelectionCardItem> getMansionCardItems() {

        List<SelectionCardItem> selectionCardItemList = new ArrayList<>();
        SelectionCardItem selectionCardItem;
        Collection<TMansion> mansionsCollection = mansions.getMansionMap().values();
        // Cards follow the iteration order of the mansion map's values, one card per mansion, with
        // the image id resolved from the mansion's image name.
        List<TMansion> mansionsList = new ArrayList<>(mansionsCollection);
        for (TMansion mansion : mansionsList) {
            selectionCardItem = new SelectionCardItem();
            selectionCardItem.setMansionId(mansion.getMansionId());
            selectionCardItem.setCardTitle(mansion.getName());
            selectionCardItem.setCardDescription(mansion.getIntroduction());
            selectionCardItem.setCardImageResId(iconResourceHelper.getDrawableIdentifier(mansion.getImageId()));
            selectionCardItemList.add(selectionCardItem);
        }

        return selectionCardItemList;
    }

    private List<SelectionCardItem> getLanguageCardItems(Bundle bundle) {
        List<SelectionCardItem> selectionCardItemList = new ArrayList<>();
        TMansion selectedMansion = null;
        SelectionCardItem selectionCardItem;
        String mansionId = bundle.getString(MANSION_ID);
        if (!TextUtils.isEmpty(mansionId)) {
            // A missing or empty id, or an id that isn't found, yields an empty list rather than
            // null.
            selectedMansion = mansions.find(mansionId);
        }

        if (null == selectedMansion) {
            return selectionCardItemList;
        }

        List<TTour> tourList = selectedMansion.getTourList();
        // With this empty starting value, the first tour makes a card unless its own language is
        // empty; tours in en, en, fr, en give three cards (en, fr, en), because only adjacent
        // repeats collapse.
        String compareLanguageName = "";
        for (TTour tTour : tourList) {
            // card item is created only when the language differs from the previous tour's
            if (!TextUtils.equals(tTour.getLanguage(), compareLanguageName)) {
                selectionCardItem = new SelectionCardItem();
                selectionCardItem.setMansionId(tTour.getMansionId());
                selectionCardItem.setCardTitle(tTour.getLanguage());
                // Title and language id are both the raw language value; the display name,
                // description and icon come from the tour that opened the run.
                selectionCardItem.setLanguageId(tTour.getLanguage());
                selectionCardItem.setLanguageDisplayName(tTour.getLanguageDisplayName());
                selectionCardItem.setLanguageDescription(tTour.getLanguageDescription());
                selectionCardItem.setCardDescription(tTour.getLanguageDescription());
                selectionCardItem.setCardImageResId(iconResourceHelper.getDrawableIdentifier(tTour.getLanguageIconName()));
                selectionCardItemList.add(selectionCardItem);
            }
            compareLanguageName = tTour.getLanguage();
        }

        return selectionCardItemList;
    }

    private List<SelectionCardItem> getTourCardItems(Bundle bundle) {
        List<SelectionCardItem> selectionCardItemList = new ArrayList<>();
        TMansion selectedMansion = null;
        String mansionId = bundle.getString(MANSION_ID);
        String languageId = bundle.getString(LANGUAGE_ID);
        if (!TextUtils.isEmpty(mansionId)) {
            selectedMansion = mansions.find(mansionId);
        }

        if (null == selectedMansion) {
            return selectionCardItemList;
        }

        // Only tours in the chosen language are considered, with languageId passed exactly as read
        // from the bundle.
        List<TTour> tourList = selectedMansion.findToursByLanguage(languageId);
        for (TTour tTour : tourList) {
            /*
             * Tours without a main tour are always listed; other tours only while their
             * main tour exists and has no licence.
             */
            String mainTourName = tTour.getMainTourName();
            if (TextUtils.isEmpty(mainTourName)) {
                selectionCardItemList.add(createTourCardItem(tTour));
            } else if (null != selectedMansion.getTourByName(mainTourName)
                    && !selectedMansion.getTourByName(mainTourName).isLicenceAvailable()) {
                // For example, an add-on tour whose main tour is unlicensed is listed; if the main
                // tour's licence is available, or its name isn't found in the mansion, the add-on
                // is dropped.
                selectionCardItemList.add(createTourCardItem(tTour));
            }

        }

        return selectionCardItemList;
    }

    private SelectionCardItem createTourCardItem(TTour tTour) {
        // Title and tour id are both the tour name, which getTourPasswordArray later uses for its
        // lookup by name.
        SelectionCardItem selectionCardItem = new SelectionCardItem();
        selectionCardItem.setMansionId(tTour.getMansionId());
        selectionCardItem.setCardTitle(tTour.getName());
        selectionCardItem.setLanguageId(tTour.getLanguage());
        selectionCardItem.setLanguageDescription(tTour.getLanguageDescription());
        selectionCardItem.setTourDescription(tTour.getIntroduction());
        selectionCardItem.setTourDisplayName(tTour.getDisplayName());
        selectionCardItem.setTourId(tTour.getName());
        boolean isFreeTour = false;
        // Only a tour type of "demo", in any letter case, is marked free (TOUR_DEMO). Every other
        // type, including null, gives TOUR_PAID.
        if ("demo".equalsIgnoreCase(tTour.getTourType())) {
            isFreeTour = true;
        }
        selectionCardItem.setTourType(isFreeTour ? TOUR_DEMO : TOUR_PAID);
        // The licence flag and SKU name are copied from the tour as they are; icon names here and
        // below become drawable ids through the resource helper.
        selectionCardItem.setLicenceAvailable(tTour.isLicenceAvailable());
        selectionCardItem.setTourSkuName(tTour.getTourSkuName());
        selectionCardItem.setLicenceFeeIcon(iconResourceHelper.getDrawableIdentifier(tTour.getLicenseFeesIcon()));
        selectionCardItem.setCardDescription(tTour.getIntroduction());
        selectionCardItem.setCardImageResId(iconResourceHelper.getDrawableIdentifier(tTour.getIcon()));
        // Content and download paths are carried onto the card unchanged.
        selectionCardItem.setContentPath(tTour.getContentPath());
        selectionCardItem.setDownloadPath(tTour.getDownloadPath());
        return selectionCardItem;
    }
}
