/*
 * Builds the app's SmartMansion data and UsageTracker once in onCreate, before any activity runs;
 * screens reach both by casting getApplication().
 */
package com.belritix.smartmansions.app;

import android.app.Application;

public class SmartMansionApplication extends Application {
    private SmartMansion smartMansion;
    private UsageTracker usageTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        smartMansion = new SmartMansion(this);
        usageTracker = new UsageTracker();
    }

    public SmartMansion getSmartMansionApp() {
        return smartMansion;
    }

    public UsageTracker getInstrumentation() {
        return usageTracker;
    }
}
