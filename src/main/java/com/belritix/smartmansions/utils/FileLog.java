/*
 * Sends debug messages straight to Android's Log under the given tag.
 */
package com.belritix.smartmansions.utils;

import android.util.Log;

public class FileLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
