/*
 * Switches a TextView between the default typeface and the default bold typeface.
 */
package com.belritix.smartmansions.utils.typeface;

import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceUtils {

    /**
     * @param style 0 regular, 1 bold
     */
    public static void setTypeFace(TextView textView, int style) {
        // A null view is skipped, and any style other than 1, such as 2, gives regular.
        if (textView != null) {
            textView.setTypeface(style == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }
}
