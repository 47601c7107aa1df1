/*
 * Receives taps on a card itself, with its screen's fragment type, or on one of the card's action
 * controls, with that action's id.
 */
package com.zalnenor.android.ui.selection.utils;

import com.zalnenor.android.ui.selection.model.SelectionCardItem;

public interface CardOnClickListener {
    void onCardItemClick(SelectionCardItem item, int fragmentType);

    void onCardActionItemClick(SelectionCardItem item, int actionId);
}
