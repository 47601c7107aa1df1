/*
 * Lists the navigation steps the selection home screen carries out for its presenter: attaching
 * the sliding menu, showing the mansion, language or tour list with or without a back-stack entry,
 * asking for a tour's password, and opening a tour with or without audio autoplay.
 */
package com.zalnenor.android.ui.selection.view;

import com.zalnenor.android.ui.selection.model.SelectionCardItem;

public interface SelectionHomeViewable {
    void attachSlidingMenuFragment();

    void displaySelectMansionFragment(boolean addToBackStack);

    void displaySelectLanguageFragment(String mansionId, String mansionName, boolean addToBackStack);

    void displaySelectTourFragment(String mansionId, String mansionName, String languageId, String languageName,
                                   boolean addToBackStack);

    void displayAuthenticationDialog(SelectionCardItem cardItem, String[] passwords);

    void visitSelectedTour(SelectionCardItem cardItem, boolean autoPlayAudio);

    void visitSelectedTour(SelectionCardItem cardItem);
}
