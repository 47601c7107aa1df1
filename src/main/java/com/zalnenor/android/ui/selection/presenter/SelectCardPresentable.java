/*
 * Lets a selection screen ask for its cards to be shown or refreshed, and for its header text,
 * given its arguments Bundle.
 */
package com.zalnenor.android.ui.selection.presenter;

import android.os.Bundle;

public interface SelectCardPresentable {
    void initializeSelectionView(Bundle bundle);

    void updateSelectionView(Bundle bundle);

    String getHeaderText(Bundle bundle);
}
