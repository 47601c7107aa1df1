/*
 * Shows a list of selection cards for the tour, language or mansion screen named in the fragment
 * arguments. A presenter supplies the items and header text through the SelectionViewable
 * callbacks. The presenter is created in onCreate and asked to set up the view in onViewCreated,
 * once the views are looked up. displaySelectionView then builds the header and a new adapter,
 * while updateSelectionView and refreshFragment feed a new list into the existing adapter. Card
 * and action clicks go to the host activity. On the tour screen, swiping a downloaded tour offers
 * deletion after a confirmation dialog, and the affected card is then rebound.
 */
package com.zalnenor.android.ui.selection.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.inapppurchase.InAppPurchaseCallback;
import com.belritix.smartmansions.tools.TourState;
import com.belritix.smartmansions.ui.SwipeController;
import com.belritix.smartmansions.ui.SwipeControllerActions;
import com.belritix.smartmansions.utils.AssetManagerUtil;
import com.belritix.smartmansions.utils.FileLog;
import com.belritix.smartmansions.utils.typeface.TypefaceUtils;
import com.zalnenor.android.ui.selection.SelectionConstants;
import com.zalnenor.android.ui.selection.model.SelectionCardItem;
import com.zalnenor.android.ui.selection.presenter.SelectCardPresentable;
import com.zalnenor.android.ui.selection.presenter.SelectCardPresenter;
import com.zalnenor.android.ui.selection.utils.CardOnClickListener;
import com.zalnenor.android.ui.selection.utils.CardSelectionAdapter;

import java.util.List;

public class SelectionFragment extends Fragment implements SelectionViewable, SelectionConstants, CardOnClickListener, SwipeController.TourAvailableCallback, InAppPurchaseCallback {

    private static final String TAG = "SelectionFragment";
    private SelectCardPresentable selectCardPresentable;
    private TextView headerText;
    private TextView backButton;
    private RecyclerView recyclerView;
    private CardSelectionAdapter adapter;
    /**
     * Null when the fragment was created without arguments. The presenter and the header lookup
     * then receive null.
     */
    private Bundle arguments;
    /**
     * Captured in onCreate and may be null. Several methods check for that before using it.
     */
    private Activity activity;
    /**
     * Created only for the tour selection screen. The item decoration reads it on every draw.
     */
    private SwipeController swipeController;

    public SelectionFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_select_mansion, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            arguments = getArguments();
        }
        activity = getActivity();
        // Uses the application context when an activity is present, otherwise the fragment's own
        // context.
        Context applicationContext = activity != null ? activity.getApplicationContext() : getContext();
        selectCardPresentable = new SelectCardPresenter(applicationContext, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerText = view.findViewById(R.id.screen_header);
        if (headerText != null) {
            TypefaceUtils.setTypeFace(headerText, 0);
        }
        backButton = view.findViewById(R.id.back_button);
        if (backButton != null) {
            TypefaceUtils.setTypeFace(backButton, 1);
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        // Views are looked up before this call so that the view callbacks that follow can use
        // them.
        selectCardPresentable.initializeSelectionView(arguments);
    }

    @Override
    public void displaySelectionView(List<SelectionCardItem> cardItems, int fragmentType) {
        // For the tour screen, initScreenHeader also attaches the swipe helper and its decoration
        // to the recycler view, before the adapter is set.
        initScreenHeader(fragmentType);
        initRecyclerView(cardItems, fragmentType);
    }

    @Override
    public void updateSelectionView(List<SelectionCardItem> cardItems, int fragmentType) {
        // Without an adapter the new list is dropped, which happens when displaySelectionView has
        // not run yet.
        if (adapter != null) {
            adapter.updateAdapterData(cardItems);
        }
        // the tour selection screen draws swipe decorations
        if (arguments != null && SCREEN_TOUR_SELECTION == arguments.getInt(FRAGMENT_TYPE)) {
            recyclerView.invalidateItemDecorations();
        }
    }

    public void refreshFragment() {
        // Reloads through the presenter with the original arguments rather than changing the
        // adapter directly.
        selectCardPresentable.updateSelectionView(arguments);
    }

    private void initRecyclerView(List<SelectionCardItem> cardItems, int fragmentType) {
        // Each display replaces any earlier adapter with a new one, using the activity as its
        // context.
        adapter = new CardSelectionAdapter(activity, this, fragmentType, cardItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void initSwipeMenuItems() {
        // The right-side swipe action acts only when it receives AVAILABLE and the adapter has an
        // item at that position. This fragment is also passed in as the callback that reports each
        // position's tour state.
        swipeController = new SwipeController(activity, new SwipeControllerActions() {
            @Override
            public void onRightClicked(final int position, TourState tourState) {
                if (tourState == TourState.AVAILABLE) {
                    SelectionCardItem cardItem = adapter != null ? adapter.getSelectionCardItemForPosition(position) : null;
                    if (cardItem != null) {
                        showDeleteConfirmationPopup(cardItem, position);
                    }
                }
            }
        }, this, true);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // On each redraw of the list, the canvas is handed to the swipe controller.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });
    }

    // any type other than tour or language selection shows the mansion selection
    private void initScreenHeader(int fragmentType) {
        // Only the mansion screen hides the back button explicitly. The tour and language screens
        // make it visible unless that type is the landing screen; in that case the layout's own
        // visibility stands.
        switch (fragmentType) {
            case SCREEN_TOUR_SELECTION:
                setHeaderText();
                if (isBackButtonEnabled(SCREEN_TOUR_SELECTION)) {
                    setBackButtonVisibility(View.VISIBLE);
                }
                initSwipeMenuItems();
                break;
            case SCREEN_LANGUAGE_SELECTION:
                setHeaderText();
                if (isBackButtonEnabled(SCREEN_LANGUAGE_SELECTION)) {
                    setBackButtonVisibility(View.VISIBLE);
                }
                break;
            default:
                setHeaderText();
                setBackButtonVisibility(View.GONE);
        }
    }

    /**
     * Compares the screen type with the landing screen id from resources. For example, if that
     * integer equals SCREEN_LANGUAGE_SELECTION, the language screen gets no back button while the
     * tour screen does. Without an activity the button counts as enabled.
     */
    private boolean isBackButtonEnabled(int fragmentType) {
        if (activity == null) {
            return true;
        }
        int landingFragmentId = activity.getResources().getInteger(R.integer.mansion_selection_landing_screen);
        return fragmentType != landingFragmentId;
    }

    private void setHeaderText() {
        String headerTextString = selectCardPresentable.getHeaderText(arguments);
        // An empty or null header string leaves the text the header already shows.
        if (headerText != null && !TextUtils.isEmpty(headerTextString)) {
            headerText.setText(headerTextString);
        }
    }

    private void setBackButtonVisibility(int visibility) {
        if (backButton != null) {
            backButton.setVisibility(visibility);
            // The click listener is attached only when the button is shown. Hiding it leaves any
            // earlier listener in place.
            if (visibility == View.VISIBLE) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackButtonClick();
                    }
                });
            }
        }
    }

    private void onBackButtonClick() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onCardItemClick(SelectionCardItem item, int fragmentType) {
        // The host activity must be a SelectionHomeActivity, or this cast throws
        // ClassCastException.
        if (activity != null) {
            ((SelectionHomeActivity) activity).onCardItemClick(item, fragmentType);
        }
    }

    @Override
    public void onCardActionItemClick(SelectionCardItem item, int actionId) {
        // The fragment passes itself along, giving the activity a reference that also implements
        // InAppPurchaseCallback.
        if (activity != null) {
            ((SelectionHomeActivity) activity).onCardActionItemClick(item, actionId, this);
        }
    }

    private void showDeleteConfirmationPopup(final SelectionCardItem cardItem, final int position) {
        // Inflated without a parent because the dialog supplies the container through setView.
        ViewGroup popupLayout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_delete_tour_popup, null);
        TextView textViewTitle = popupLayout.findViewById(R.id.popup_title);
        // The delete and cancel buttons use the popup layout's switch_on and switch_off ids.
        Button deleteButton = popupLayout.findViewById(R.id.switch_on);
        Button cancelButton = popupLayout.findViewById(R.id.switch_off);

        String tourName = cardItem.getTourDisplayName();
        // A missing tour name is formatted as an empty string, so the title format still receives
        // its argument.
        if (!TextUtils.isEmpty(tourName)) {
            textViewTitle.setText(getResources().getString(R.string.popup_delete_tour_tittle_text, tourName));
        } else {
            textViewTitle.setText(getResources().getString(R.string.popup_delete_tour_tittle_text, ""));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(popupLayout);
        final Dialog deleteTourAlert = builder.create();
        // Requested before show so that the dialog appears without a title bar.
        deleteTourAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileLog.d(TAG, "On Click Delete Tour");
                // Uses the content path and the position captured when the popup was opened.
                deleteContent(cardItem.getContentPath(), position);
                deleteTourAlert.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileLog.d(TAG, "On Click cancel delete tour");
                deleteTourAlert.dismiss();
            }
        });

        // Returning true consumes every key event while the dialog is open. Back dismisses the
        // dialog here rather than through the default cancel path.
        deleteTourAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    deleteTourAlert.dismiss();
                }
                return true;
            }
        });

        deleteTourAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deleteTourAlert.dismiss();
            }
        });
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH && deleteTourAlert.getWindow() != null) {
            deleteTourAlert.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, android.R.color.transparent)));
        }
        deleteTourAlert.show();
    }

    private void deleteContent(String zipPath, int position) {
        // A null or empty path does nothing, and the card keeps its state.
        if (TextUtils.isEmpty(zipPath)) {
            return;
        }

        AssetManagerUtil assetManagerUtil = new AssetManagerUtil(activity.getApplicationContext());
        boolean isDeletionSuccess = assetManagerUtil.deleteFile(zipPath);
        if (adapter != null && isDeletionSuccess) {
            // Rebinding only this card reruns the tour populate step. With a licence, that step
            // finds the content gone and switches the button to download. A failed deletion leaves
            // the card as it was.
            adapter.notifyItemChanged(position);
        }
    }

    public boolean isContentAvailable(String contentPath) {
        // Builds a new AssetManagerUtil on each call, so activity must be non-null here.
        AssetManagerUtil assetManagerUtil = new AssetManagerUtil(activity.getApplicationContext());
        return assetManagerUtil.exists(contentPath);
    }

    @Override
    public TourState getTourAvailableStatus(int position) {
        // A missing adapter or item counts as NOT_AVAILABLE. Only a non-demo tour whose content
        // exists is AVAILABLE.
        SelectionCardItem cardItem = adapter != null ? adapter.getSelectionCardItemForPosition(position) : null;
        if (cardItem != null) {
            // the demo tour cannot be deleted
            if (cardItem.getTourType() == TOUR_DEMO) {
                return TourState.NOT_AVAILABLE;
            } else {
                return isContentAvailable(cardItem.getContentPath()) ? TourState.AVAILABLE : TourState.NOT_AVAILABLE;
            }
        } else {
            return TourState.NOT_AVAILABLE;
        }
    }

    @Override
    public void onPurchaseFinished() {
        // A finished purchase triggers the same presenter reload as refreshFragment.
        refreshFragment();
    }
}
