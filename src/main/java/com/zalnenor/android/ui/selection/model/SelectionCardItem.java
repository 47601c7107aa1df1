/*
 * Holds the data of one selection card in plain fields with a getter and a setter each, and no
 * logic or checks. The fields fall into groups: the mansion card (id, title, description, image),
 * the language card and the tour card, and a card fills the group it needs. Fields left unset keep
 * their defaults: null for strings, 0 for ints and false for the licence flag. Setters store what
 * they are given as is, so null or empty values pass through unchanged.
 */
package com.zalnenor.android.ui.selection.model;

/**
 * One card of a selection screen: a mansion, a language or a tour.
 */
public class SelectionCardItem {
    private String mansionId;
    private String cardTitle;
    private String cardDescription;
    /**
     * A resource id, 0 until set; Android never hands out 0 as a valid resource id.
     */
    private int cardImageResId;
    private String languageId;
    private String languageDisplayName;
    private String languageDescription;
    private String tourId;
    private String tourDisplayName;
    private String tourDescription;
    /**
     * A plain int whose values are not interpreted here; 0 until set.
     */
    private int tourType;
    /**
     * False until set. Nothing here derives it from tourSkuName or from any other field, so
     * whoever builds the card sets it.
     */
    private boolean licenceAvailable;
    private String tourSkuName;
    /**
     * A resource id, 0 until set.
     */
    private int licenceFeeIconId;
    /**
     * Both paths are strings stored as given; nothing here checks or resolves them.
     */
    private String contentPath;
    private String downloadPath;

    public String getMansionId() {
        return mansionId;
    }

    public void setMansionId(String mansionId) {
        this.mansionId = mansionId;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getCardDescription() {
        return cardDescription;
    }

    public void setCardDescription(String cardDescription) {
        this.cardDescription = cardDescription;
    }

    public int getCardImageResId() {
        return cardImageResId;
    }

    public void setCardImageResId(int cardImageResId) {
        this.cardImageResId = cardImageResId;
    }

    public String getLanguageId() {
        return languageId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public String getLanguageDisplayName() {
        return languageDisplayName;
    }

    public void setLanguageDisplayName(String languageDisplayName) {
        this.languageDisplayName = languageDisplayName;
    }

    public String getLanguageDescription() {
        return languageDescription;
    }

    public void setLanguageDescription(String languageDescription) {
        this.languageDescription = languageDescription;
    }

    public String getTourId() {
        return tourId;
    }

    public void setTourId(String tourId) {
        this.tourId = tourId;
    }

    public String getTourDisplayName() {
        return tourDisplayName;
    }

    public void setTourDisplayName(String tourDisplayName) {
        this.tourDisplayName = tourDisplayName;
    }

    public String getTourDescription() {
        return tourDescription;
    }

    public void setTourDescription(String tourDescription) {
        this.tourDescription = tourDescription;
    }

    public int getTourType() {
        return tourType;
    }

    public void setTourType(int tourType) {
        this.tourType = tourType;
    }

    public boolean isLicenceAvailable() {
        return licenceAvailable;
    }

    public void setLicenceAvailable(boolean licenceAvailable) {
        this.licenceAvailable = licenceAvailable;
    }

    public String getTourSkuName() {
        return tourSkuName;
    }

    public void setTourSkuName(String tourSkuName) {
        this.tourSkuName = tourSkuName;
    }

    public int getLicenceFeeIconId() {
        return licenceFeeIconId;
    }

    /**
     * Sets the value that getLicenceFeeIconId returns.
     */
    public void setLicenceFeeIcon(int licenceFeeIconId) {
        this.licenceFeeIconId = licenceFeeIconId;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
