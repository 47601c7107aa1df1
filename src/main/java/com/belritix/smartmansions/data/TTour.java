/*
 * A tour as read from the shipped JSON, plus transient fields Gson neither reads nor writes: the
 * owning mansion's id, stamped by SmartMansion after loading, and flags set at run time. Rooms and
 * content path locate the tour's files, and mainTourName links a demo to the tour it previews.
 */
package com.belritix.smartmansions.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A tour of a mansion, as the shipped data describes it. A "demo" tour is free; every other tour
 * is licensed only by a purchase, which SelectionHomeActivity records with setLicenseAvailable.
 */
public class TTour {
    private String name;
    private String displayName;
    private String introduction;
    private String language;
    private String languageDisplayName;
    private String languageDescription;
    private String languageIconName;
    private String tourType;
    private String mainTourName;
    private String tourSkuName;
    private String licenseFeesIcon;
    private String icon;
    private String contentPath;
    private String downloadPath;
    /**
     * Returned as stored, so a caller's changes to the array reach the tour.
     */
    private String[] tourPassword;
    private List<TMansionRoom> rooms;
    /**
     * transient so Gson skips it; SmartMansion sets it right after parsing.
     */
    private transient String mansionId;
    private transient boolean licenceAvailable;
    private transient boolean autoDownloadNow;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageDisplayName() {
        return languageDisplayName;
    }

    public String getLanguageDescription() {
        return languageDescription;
    }

    public String getLanguageIconName() {
        return languageIconName;
    }

    public String getTourType() {
        return tourType;
    }

    public String getMainTourName() {
        return mainTourName;
    }

    public String getTourSkuName() {
        return tourSkuName;
    }

    public String getLicenseFeesIcon() {
        return licenseFeesIcon;
    }

    public String getIcon() {
        return icon;
    }

    public String getContentPath() {
        return contentPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String[] getTourPassword() {
        return tourPassword;
    }

    public List<TMansionRoom> getRooms() {
        // The empty fallback is new on each call and not stored.
        return rooms != null ? rooms : new ArrayList<TMansionRoom>();
    }

    public String getMansionId() {
        return mansionId;
    }

    public void setMansionId(String mansionId) {
        this.mansionId = mansionId;
    }

    public boolean isLicenceAvailable() {
        // The type test ignores case, so "Demo" or "DEMO" returns true whatever the flag holds;
        // for any other type, null included, the flag decides.
        return "demo".equalsIgnoreCase(tourType) || licenceAvailable;
    }

    public void setLicenseAvailable(boolean licenceAvailable) {
        // Only the stored flag changes; a demo tour stays available even after false.
        this.licenceAvailable = licenceAvailable;
    }

    public void setAutoDownloadNow(boolean autoDownloadNow) {
        this.autoDownloadNow = autoDownloadNow;
    }
}
