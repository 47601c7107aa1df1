/*
 * Answers the feature switches from the app's boolean resources, reading
 * R.bool.enable_auto_play_next_audio anew on each call, so resource qualifiers decide the value.
 */
package com.belritix.smartmansions.configuration;

import android.content.res.Resources;

import com.belritix.smartmansions.R;

public class FeatureConfigurationImpl implements FeatureConfiguration {
    private final Resources resources;

    public FeatureConfigurationImpl(Resources resources) {
        this.resources = resources;
    }

    @Override
    public boolean isAutoPlayNextAudioEnabled() {
        return resources.getBoolean(R.bool.enable_auto_play_next_audio);
    }
}
