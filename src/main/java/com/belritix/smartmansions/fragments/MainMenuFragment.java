/*
 * Inflates the sliding menu's layout as a plain fragment view with no logic of its own.
 */
package com.belritix.smartmansions.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belritix.smartmansions.R;

/**
 * The content of the sliding menu.
 */
public class MainMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_menu, container, false);
    }
}
