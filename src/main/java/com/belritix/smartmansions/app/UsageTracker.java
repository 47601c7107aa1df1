package com.belritix.smartmansions.app;

import com.belritix.smartmansions.utils.FileLog;

/**
 * Records the screens the user visits and the events of a tour. No analytics service is used:
 * every record goes to the log.
 */
public class UsageTracker {
    private static final String TAG = "UsageTracker";

    public void visitScreen(String screenName) {
        FileLog.d(TAG, "screen " + screenName);
    }

    public void sendEvent(String category, String action, String label) {
        FileLog.d(TAG, "event " + category + " / " + action + " / " + label);
    }
}
