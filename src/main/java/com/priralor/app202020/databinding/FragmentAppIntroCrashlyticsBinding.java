/*
 * Wraps a view that was already inflated from layout/fragment_app_intro_crashlytics and looks up
 * its child views by id once, so callers read fields instead of searching. bind does no inflating.
 * The root it gets must be a LinearLayout, or the cast throws ClassCastException.
 */
package com.priralor.app202020.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.priralor.app202020.R;

/**
 * View binding for layout/fragment_app_intro_crashlytics, written by hand in the shape Android's
 * build generates.
 */
public final class FragmentAppIntroCrashlyticsBinding {
    @NonNull
    public final LinearLayout main;
    @NonNull
    public final ImageView image;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView description;
    @NonNull
    public final CheckBox checkBox;

    private FragmentAppIntroCrashlyticsBinding(@NonNull LinearLayout rootView) {
        this.main = rootView;
        this.image = rootView.findViewById(R.id.image);
        this.title = rootView.findViewById(R.id.title);
        this.description = rootView.findViewById(R.id.description);
        // The layout id check_box is exposed under the camel-case name checkBox, the way generated
        // bindings name fields.
        this.checkBox = rootView.findViewById(R.id.check_box);
    }

    @NonNull
    public static FragmentAppIntroCrashlyticsBinding bind(@NonNull View rootView) {
        return new FragmentAppIntroCrashlyticsBinding((LinearLayout) rootView);
    }
}
