/*
 * Resolves each relative path against SmartMansion's content storage folder. exists checks that
 * path, and deleteFile removes it together with everything under it.
 */
package com.belritix.smartmansions.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belritix.smartmansions.app.SmartMansion;

import java.io.File;

/**
 * Looks up and deletes downloaded tour content, by paths relative to the content storage.
 */
public class AssetManagerUtil {

    public AssetManagerUtil(Context context) {
    }

    public boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(SmartMansion.getContentStoragePath(), path).exists();
    }

    public boolean deleteFile(String path) {
        // A null or empty path returns false without touching the disk.
        return !TextUtils.isEmpty(path) && delete(new File(SmartMansion.getContentStoragePath(), path));
    }

    private boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first, since a folder that still has entries cannot be deleted. Their
        // results are ignored, so the returned value reports only this file or folder.
        return file.delete();
    }
}
