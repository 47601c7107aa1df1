/*
 * Builds the card list and the header text of one selection screen from that screen's arguments
 * Bundle.
 */
package com.zalnenor.android.ui.selection.model;

import android.os.Bundle;

import java.util.List;

public interface SelectionModel {
    List<SelectionCardItem> getSelectionCardItems(Bundle bundle);

    String getSelectionHeaderText(Bundle bundle);
}
