/*
 * Reads and writes booleans in one private preferences file named by the caller.
 */
package com.belritix.smartmansions.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
    private final SharedPreferences preferences;
    /**
     * One editor serves the whole lifetime of the object. putBoolean only stages a value; it is
     * saved, and seen by getBoolean, once commit runs.
     */
    private final SharedPreferences.Editor editor;

    public SharedPreferencesManager(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void commit() {
        editor.commit();
    }
}
