/*
 * Tour availability that SwipeController checks; only AVAILABLE rows can be swiped.
 */
package com.belritix.smartmansions.tools;

public enum TourState {
    AVAILABLE, NOT_AVAILABLE
}
