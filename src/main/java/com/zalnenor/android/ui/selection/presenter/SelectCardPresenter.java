/*
 * Reads card items from a SelectionModelImpl built on the given context and passes them to the
 * view together with the screen's fragment type. Showing and refreshing fetch the cards the same
 * way and differ only in which view method receives them.
 */
package com.zalnenor.android.ui.selection.presenter;

import android.content.Context;
import android.os.Bundle;

import com.zalnenor.android.ui.selection.SelectionConstants;
import com.zalnenor.android.ui.selection.model.SelectionModel;
import com.zalnenor.android.ui.selection.model.SelectionModelImpl;
import com.zalnenor.android.ui.selection.view.SelectionViewable;

/**
 * Hands the card items of one selection screen from the model to its view.
 */
public class SelectCardPresenter implements SelectCardPresentable {
    private SelectionViewable selectionView;
    private SelectionModel selectionModel;

    public SelectCardPresenter(Context context, SelectionViewable selectionView) {
        this.selectionView = selectionView;
        // The presenter always builds its own model from the context, so no other model can be
        // handed in.
        selectionModel = new SelectionModelImpl(context);
    }

    @Override
    public void initializeSelectionView(Bundle bundle) {
        selectionView.displaySelectionView(selectionModel.getSelectionCardItems(bundle), getFragmentType(bundle));
    }

    @Override
    public void updateSelectionView(Bundle bundle) {
        selectionView.updateSelectionView(selectionModel.getSelectionCardItems(bundle), getFragmentType(bundle));
    }

    @Override
    public String getHeaderText(Bundle bundle) {
        return selectionModel.getSelectionHeaderText(bundle);
    }

    /**
     * A null bundle gives type 0, and so does a bundle without the key, because getInt returns 0
     * by default.
     */
    private int getFragmentType(Bundle bundle) {
        return bundle != null ? bundle.getInt(SelectionConstants.FRAGMENT_TYPE) : 0;
    }
}
