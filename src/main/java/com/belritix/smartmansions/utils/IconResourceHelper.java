package com.belritix.smartmansions.utils;

import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Finds a drawable by the name the shipped data gives it.
 */
public class IconResourceHelper {
    private final Resources resources;
    private final String packageName;

    public IconResourceHelper(Resources resources, String packageName) {
        this.resources = resources;
        this.packageName = packageName;
    }

    /**
     * @return the drawable's id, or 0 when the name is empty or no drawable has it
     */
    public int getDrawableIdentifier(String name) {
        return TextUtils.isEmpty(name) ? 0 : resources.getIdentifier(name, "drawable", packageName);
    }
}
