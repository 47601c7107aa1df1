/*
 * Shows or refreshes a selection screen's card list; fragmentType says which kind of screen the
 * cards belong to.
 */
package com.zalnenor.android.ui.selection.view;

import com.zalnenor.android.ui.selection.model.SelectionCardItem;

import java.util.List;

public interface SelectionViewable {
    void displaySelectionView(List<SelectionCardItem> cardItems, int fragmentType);

    void updateSelectionView(List<SelectionCardItem> cardItems, int fragmentType);
}
