/*
 * Gets a tap on the delete button, with the row's adapter position and its current tour state.
 */
package com.belritix.smartmansions.ui;

import com.belritix.smartmansions.tools.TourState;

public interface SwipeControllerActions {
    void onRightClicked(int position, TourState tourState);
}
