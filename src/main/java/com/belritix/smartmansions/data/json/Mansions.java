/*
 * Root of the parsed data, with a lookup map by mansion id built on first use.
 */
package com.belritix.smartmansions.data.json;

import com.belritix.smartmansions.data.TMansion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of the shipped mansion data (assets/mansions.json).
 */
public class Mansions {
    private List<TMansion> mansions;
    private transient Map<String, TMansion> mansionMap;

    public Map<String, TMansion> getMansionMap() {
        // Built once, on first use, from the list; insertion order is kept, a later mansion with
        // an id already seen replaces the earlier one, and a missing list gives an empty map.
        if (mansionMap == null) {
            mansionMap = new LinkedHashMap<>();
            if (mansions != null) {
                for (TMansion mansion : mansions) {
                    mansionMap.put(mansion.getMansionId(), mansion);
                }
            }
        }
        return mansionMap;
    }

    public TMansion find(String mansionId) {
        // null for an unknown id.
        return getMansionMap().get(mansionId);
    }
}
