/*
 * Keeps the screen's MusicService instances in a map by key. Adding under a key that is already
 * used replaces the old service without stopping or destroying it, and removing only drops the map
 * entry.
 */
package com.belritix.smartmansions.musicplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tour screen's players, one per key (a room number, or "substop_playback").
 */
public class AudioManager {
    private final Map<String, MusicService> mServices = new HashMap<>();

    public MusicService getService(String key) {
        return mServices.get(key);
    }

    public void addService(String key, MusicService service) {
        mServices.put(key, service);
    }

    public void removeService(String key) {
        mServices.remove(key);
    }

    public List<String> getKeys() {
        // Returns a copy, so callers may add or remove services while looping over the keys.
        return new ArrayList<>(mServices.keySet());
    }
}
