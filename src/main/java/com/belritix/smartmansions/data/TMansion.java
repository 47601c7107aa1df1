/*
 * A mansion as read from the shipped JSON, with lookups over its tours by name and language. Every
 * lookup goes through getTourList, so a missing tour list behaves as an empty one and lookups
 * return empty lists or null.
 */
package com.belritix.smartmansions.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A mansion and its tours, in the order of the shipped data.
 */
public class TMansion {
    private String mansionId;
    private String name;
    private String introduction;
    private String imageId;
    private List<TTour> tours;

    public String getMansionId() {
        return mansionId;
    }

    public String getName() {
        return name;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getImageId() {
        return imageId;
    }

    public List<TTour> getTourList() {
        // The empty fallback is new on each call and not stored, so items added to it are lost.
        return tours != null ? tours : new ArrayList<TTour>();
    }

    public List<TTour> findToursByLanguage(String language) {
        List<TTour> found = new ArrayList<>();
        for (TTour tour : getTourList()) {
            // TextUtils.equals treats two nulls as equal, so a null language matches tours that
            // have none.
            if (TextUtils.equals(language, tour.getLanguage())) {
                found.add(tour);
            }
        }
        return found;
    }

    public TTour getTourByName(String tourName) {
        for (TTour tour : getTourList()) {
            if (TextUtils.equals(tourName, tour.getName())) {
                return tour;
            }
        }
        return null;
    }

    public TTour findTourByName(String tourName) {
        // Same result as getTourByName: the first tour of that name, or null.
        return getTourByName(tourName);
    }

    public List<String> getTourLanguagesList() {
        List<String> languages = new ArrayList<>();
        for (TTour tour : getTourList()) {
            // Distinct languages in order of first appearance: tours in en, fr, en give [en, fr].
            if (!languages.contains(tour.getLanguage())) {
                languages.add(tour.getLanguage());
            }
        }
        return languages;
    }

    public List<String> getTourLanguageDisplayNameList() {
        List<String> languages = new ArrayList<>();
        List<String> displayNames = new ArrayList<>();
        for (TTour tour : getTourList()) {
            if (!languages.contains(tour.getLanguage())) {
                languages.add(tour.getLanguage());
                // Kept parallel to the language list: each language adds the display name of its
                // first tour, so tours in en, fr, en yield two names in that order.
                displayNames.add(tour.getLanguageDisplayName());
            }
        }
        return displayNames;
    }
}
