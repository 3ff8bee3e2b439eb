/*
 * Wraps an already-inflated layout/fragment_main view and keeps only its app-tour button. Because
 * the root itself is not stored, bind accepts any View type and casts nothing.
 */
package com.priralor.app202020.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.priralor.app202020.R;

/**
 * View binding for layout/fragment_main, written by hand in the shape Android's build generates.
 */
public final class FragmentMainBinding {
    @NonNull
    public final Button btAppTour;

    private FragmentMainBinding(@NonNull View rootView) {
        this.btAppTour = rootView.findViewById(R.id.bt_app_tour);
    }

    @NonNull
    public static FragmentMainBinding bind(@NonNull View rootView) {
        return new FragmentMainBinding(rootView);
    }
}
