/*
 * Binds a list of SelectionCardItem objects into selection cards. The screen type given at
 * construction decides which item fields fill the title and description. The view holder is built
 * with that same type, and each bind fills the image, the texts and a click handler. Tour cards
 * also get an action button whose state comes from a licence check and a check that the downloaded
 * content exists. Card clicks and action clicks both go to one CardOnClickListener, with either
 * the screen type or an ACTION_ code. The item list is held by reference and can be swapped
 * through updateAdapterData, which rebinds every card.
 */
package com.zalnenor.android.ui.selection.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.utils.AssetManagerUtil;
import com.belritix.smartmansions.utils.FileLog;
import com.zalnenor.android.ui.selection.SelectionConstants;
import com.zalnenor.android.ui.selection.model.SelectionCardItem;

import java.util.List;

public class CardSelectionAdapter extends RecyclerView.Adapter<CardViewHolder> implements SelectionConstants {

    private static final String TAG = "CardSelectionAdapter";
    /**
     * Held by reference as passed in. Null is allowed, and the adapter then reports zero items.
     */
    private List<SelectionCardItem> selectionCardItems;
    /**
     * Screen type fixed for the adapter's life. It selects the populate method, is passed to each
     * new view holder and is reported back on every card click.
     */
    private int fragmentType;
    private Resources resources;
    private CardOnClickListener cardOnClickListener;
    /**
     * Used on each tour bind to check whether the card's content path exists.
     */
    private AssetManagerUtil assetManagerUtil;

    public CardSelectionAdapter(Context context, CardOnClickListener clickListener, int fragmentType, List<SelectionCardItem> cardItems) {
        this.cardOnClickListener = clickListener;
        this.fragmentType = fragmentType;
        this.selectionCardItems = cardItems;
        resources = context.getResources();
        assetManagerUtil = new AssetManagerUtil(context);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()), parent, fragmentType);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        // The item is picked by the holder's current adapter position rather than by the position
        // argument.
        final int adapterPosition = holder.getAdapterPosition();
        // With a null or empty list the holder is left untouched and keeps whatever it showed
        // before.
        if (selectionCardItems == null || selectionCardItems.isEmpty()) {
            return;
        }
        final SelectionCardItem cardItem = selectionCardItems.get(adapterPosition);
        if (cardItem == null) {
            return;
        }
        holder.cardImage.setImageResource(cardItem.getCardImageResId());
        populateCardProperties(holder, cardItem, fragmentType);
        // A new listener is set on every bind, so a recycled holder never keeps the previous
        // item's click target. The listener reports the item and type captured here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardOnClickListener != null) {
                    cardOnClickListener.onCardItemClick(cardItem, fragmentType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, which matches the early return in onBindViewHolder.
        return selectionCardItems != null ? selectionCardItems.size() : 0;
    }

    // any type other than tour or language selection shows the mansion selection
    private void populateCardProperties(CardViewHolder holder, SelectionCardItem cardItem, int fragmentType) {
        switch (fragmentType) {
            case SCREEN_TOUR_SELECTION:
                populateTourCard(holder, cardItem);
                break;
            case SCREEN_LANGUAGE_SELECTION:
                populateLanguageCard(holder, cardItem);
                break;
            default:
                populateMansionCard(holder, cardItem);
        }
    }

    public SelectionCardItem getSelectionCardItemForPosition(int position) {
        // Position must be within 0..size-1, or List.get throws. Only a null list yields null.
        return selectionCardItems != null ? selectionCardItems.get(position) : null;
    }

    /**
     * The new list is taken only when a list is already held. The old list object, unless it is
     * the new list itself, is cleared first, so any caller that shares it sees it emptied.
     */
    public void updateAdapterData(List<SelectionCardItem> cardItems) {
        if (selectionCardItems != null) {
            if (selectionCardItems != cardItems) {
                selectionCardItems.clear();
            }
            selectionCardItems = cardItems;
        }
        // Runs even when the held list was null and the new list was ignored, so the visible cards
        // are rebound either way.
        notifyDataSetChanged();
    }

    private void populateMansionCard(CardViewHolder holder, SelectionCardItem cardItem) {
        // Each text view is hidden when its text is null or empty, so a recycled holder shows
        // neither stale text nor an empty gap.
        if (!TextUtils.isEmpty(cardItem.getCardTitle())) {
            holder.cardTitle.setText(cardItem.getCardTitle());
            holder.cardTitle.setVisibility(View.VISIBLE);
        } else {
            holder.cardTitle.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(cardItem.getCardDescription())) {
            holder.cardDescription.setText(cardItem.getCardDescription());
            holder.cardDescription.setVisibility(View.VISIBLE);
        } else {
            holder.cardDescription.setVisibility(View.GONE);
        }
    }

    private void populateTourCard(final CardViewHolder holder, final SelectionCardItem cardItem) {
        if (!TextUtils.isEmpty(cardItem.getTourDisplayName())) {
            holder.cardTitle.setText(cardItem.getTourDisplayName());
            holder.cardTitle.setVisibility(View.VISIBLE);
        } else {
            holder.cardTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cardItem.getTourDescription())) {
            holder.cardDescription.setText(cardItem.getTourDescription());
            holder.cardDescription.setVisibility(View.VISIBLE);
        } else {
            holder.cardDescription.setVisibility(View.GONE);
        }

        // Layouts without a card_action view stop here, after the texts are set, so no action
        // label or listener is wired.
        if (holder.cardAction == null) {
            return;
        }

        // The existence check decides between start and download, but only when a licence is
        // available.
        boolean isTourExists = assetManagerUtil.exists(cardItem.getContentPath());

        // Three button states are possible. Licensed with existing content gives the start action,
        // with the demo icon for TOUR_DEMO and the start icon otherwise. Licensed without content
        // gives download. No licence shows the item's fee icon and offers purchase. For example, a
        // licensed non-demo tour whose content path is missing gets icon_download_tour and the
        // download label.
        if (cardItem.isLicenceAvailable()) {
            if (isTourExists) {
                int imageId = R.drawable.icon_start_tour;
                if (cardItem.getTourType() == TOUR_DEMO) {
                    imageId = R.drawable.icon_demo_tour;
                }
                holder.cardAction.setBackgroundResource(imageId);
                holder.cardAction.setContentDescription(resources.getString(R.string.downloaded_button_text));
            } else {
                holder.cardAction.setBackgroundResource(R.drawable.icon_download_tour);
                holder.cardAction.setContentDescription(resources.getString(R.string.download_button_text));
            }
        } else {
            holder.cardAction.setBackgroundResource(cardItem.getLicenceFeeIconId());
            holder.cardAction.setContentDescription(resources.getString(R.string.purchase_button_text));
        }
        ((TextView) holder.itemView.findViewById(R.id.card_action_text)).setText(holder.cardAction.getContentDescription());
        // the content description tells which action the button currently stands for
        holder.cardAction.setOnClickListener(new View.OnClickListener() {
            // The label set above is read back at click time and mapped to action codes:
            // downloaded starts, purchase buys and download downloads the tour. A new button state
            // needs a matching content description, or a click only logs.
            @Override
            public void onClick(View view) {
                if (TextUtils.equals(resources.getString(R.string.downloaded_button_text),
                        holder.cardAction.getContentDescription())) {
                    onActionItemClicked(cardItem, ACTION_START_TOUR);
                } else if (TextUtils.equals(resources.getString(R.string.purchase_button_text),
                        holder.cardAction.getContentDescription())) {
                    onActionItemClicked(cardItem, ACTION_BUY_TOUR);
                } else if (TextUtils.equals(resources.getString(R.string.download_button_text),
                        holder.cardAction.getContentDescription())) {
                    onActionItemClicked(cardItem, ACTION_DOWNLOAD_TOUR);
                } else {
                    FileLog.d(TAG, "cardAction button clicked but there is no available action for this click");
                }
            }
        });
    }


    /**
     * Passes the ACTION_ code to the listener. Without a listener, only the log
     * line is written.
     */
    private void onActionItemClicked(SelectionCardItem cardItem, int actionCode) {
        FileLog.d(TAG, "onActionItemClicked for action " + actionCode);
        if (cardOnClickListener != null) {
            cardOnClickListener.onCardActionItemClick(cardItem, actionCode);
        }
    }

    private void populateLanguageCard(CardViewHolder holder, SelectionCardItem cardItem) {
        // Language cards use the language id itself as the title text.
        if (!TextUtils.isEmpty(cardItem.getLanguageId())) {
            holder.cardTitle.setText(cardItem.getLanguageId());
            holder.cardTitle.setVisibility(View.VISIBLE);
        } else {
            holder.cardTitle.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(cardItem.getLanguageDescription())) {
            holder.cardDescription.setText(cardItem.getLanguageDescription());
            holder.cardDescription.setVisibility(View.VISIBLE);
        } else {
            holder.cardDescription.setVisibility(View.GONE);
        }
    }

}
