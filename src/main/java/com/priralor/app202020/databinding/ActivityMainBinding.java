/*
 * Inflates layout/activity_main with no parent and wraps its root, which must be a
 * CoordinatorLayout or the cast throws ClassCastException. The constructor then looks up the FAB
 * and the bottom navigation by id once, so later code reads fields instead of searching the tree
 * again. Nothing shows until the caller passes getRoot() to setContentView.
 */
package com.priralor.app202020.databinding;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.priralor.app202020.R;

/**
 * View binding for layout/activity_main, written by hand in the shape Android's build generates.
 */
public final class ActivityMainBinding {
    @NonNull
    private final CoordinatorLayout rootView;
    @NonNull
    public final CoordinatorLayout coorLayout;
    @NonNull
    public final FloatingActionButton fab;
    @NonNull
    public final BottomNavigationView navigation;

    private ActivityMainBinding(@NonNull CoordinatorLayout rootView) {
        this.rootView = rootView;
        // This is the same object as rootView, kept as its own public field.
        this.coorLayout = rootView;
        this.fab = rootView.findViewById(R.id.fab);
        this.navigation = rootView.findViewById(R.id.navigation);
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return new ActivityMainBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
