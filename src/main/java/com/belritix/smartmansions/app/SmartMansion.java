/*
 * Loads the shipped mansion data with Gson when constructed, stamps each tour with its mansion's
 * id, and answers lookups of mansions and tours from it. The constructor also fixes the folder
 * that content paths are relative to, kept static so GlideHelper can read it without an instance.
 */
package com.belritix.smartmansions.app;

import android.content.Context;

import com.belritix.smartmansions.data.TMansion;
import com.belritix.smartmansions.data.TTour;
import com.belritix.smartmansions.data.json.Mansions;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The application's data: the shipped mansions (assets/mansions.json), loaded once, and the folder
 * where downloaded tours live.
 */
public class SmartMansion {
    private static final String MANSIONS_ASSET = "mansions.json";
    /**
     * Static and set only by the constructor, so it is null until a SmartMansion has been built;
     * SmartMansionApplication builds one in onCreate.
     */
    private static String contentStoragePath;
    private final Mansions mansions;

    public SmartMansion(Context context) {
        File storage = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is not available, and the
        // internal files folder is used then.
        contentStoragePath = (storage != null ? storage : context.getFilesDir()).getAbsolutePath();
        try (Reader reader = new InputStreamReader(context.getAssets().open(MANSIONS_ASSET), "UTF-8")) {
            mansions = new Gson().fromJson(reader, Mansions.class);
        } catch (IOException e) {
            // A missing or unreadable asset stops start-up, as nothing can be shown without the
            // data.
            throw new IllegalStateException("Cannot read " + MANSIONS_ASSET, e);
        }
        for (TMansion mansion : getMansionArray()) {
            for (TTour tour : mansion.getTourList()) {
                // mansionId is transient in TTour, so Gson leaves it unset and it is filled in
                // here.
                tour.setMansionId(mansion.getMansionId());
            }
        }
    }

    public static String getContentStoragePath() {
        return contentStoragePath;
    }

    public Mansions getMansions() {
        return mansions;
    }

    public List<TMansion> getMansionArray() {
        // A new list on each call, in the map's insertion order, so callers may change it without
        // touching the data.
        return new ArrayList<>(mansions.getMansionMap().values());
    }

    public TMansion getMansion(String mansionId) {
        return mansions.find(mansionId);
    }

    public List<TTour> getApplicationTours() {
        List<TTour> tours = new ArrayList<>();
        for (TMansion mansion : getMansionArray()) {
            tours.addAll(mansion.getTourList());
        }
        return tours;
    }

    public TTour getMansionTour(String mansionId, String tourName) {
        TMansion mansion = getMansion(mansionId);
        // null when the mansion id is unknown or the mansion has no tour of that name.
        return mansion != null ? mansion.getTourByName(tourName) : null;
    }
}
