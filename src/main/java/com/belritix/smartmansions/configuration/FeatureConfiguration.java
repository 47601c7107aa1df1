/*
 * Feature switches; one so far, whether the next room's audio plays automatically.
 */
package com.belritix.smartmansions.configuration;

public interface FeatureConfiguration {
    boolean isAutoPlayNextAudioEnabled();
}
