/*
 * Holds the views of one card inflated from layout_selection_card, and sets the title and
 * description typefaces once when the holder is created.
 */
package com.zalnenor.android.ui.selection.utils;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.utils.typeface.TypefaceUtils;

public class CardViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "CardViewHolder";
    ImageView cardImage;
    /**
     * Field initializers run after super() has stored the inflated view, so itemView is already
     * set when this lookup runs.
     */
    TextView cardTitle = itemView.findViewById(R.id.card_title);
    ImageView cardAction;
    TextView cardDescription;

    public CardViewHolder(LayoutInflater inflater, ViewGroup parent, int fragmentType) {
        super(inflater.inflate(R.layout.layout_selection_card, parent, false));
        if (cardTitle != null) {
            TypefaceUtils.setTypeFace(cardTitle, 0);
        }

        cardDescription = itemView.findViewById(R.id.card_description);

        if (cardDescription != null) {
            TypefaceUtils.setTypeFace(cardDescription, 0);
        }

        cardImage = itemView.findViewById(R.id.card_image);
        // Stays null when the layout has no card_action view. The adapter checks for that before
        // wiring the action button.
        cardAction = itemView.findViewById(R.id.card_action);

    }
}
