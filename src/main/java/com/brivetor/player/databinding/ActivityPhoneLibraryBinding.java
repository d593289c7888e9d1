/*
 * Holds typed references to the views of the activity_phone_library layout. The inflate overloads
 * inflate the layout and then call bind, which checks that each required child exists. It throws a
 * NullPointerException naming the first missing view, and otherwise builds the immutable holder.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ActivityPhoneLibraryBinding {
    @NonNull
    public final ImageButton btnBack;
    @NonNull
    public final TextView libClear;
    @NonNull
    public final TextView libEmpty;
    @NonNull
    public final RecyclerView libGrid;
    @NonNull
    public final LinearLayout libTabs;
    @NonNull
    private final LinearLayout rootView;

    private ActivityPhoneLibraryBinding(@NonNull LinearLayout rootView,
                                        @NonNull ImageButton btnBack,
                                        @NonNull TextView libClear,
                                        @NonNull TextView libEmpty,
                                        @NonNull RecyclerView libGrid,
                                        @NonNull LinearLayout libTabs) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.libClear = libClear;
        this.libEmpty = libEmpty;
        this.libGrid = libGrid;
        this.libTabs = libTabs;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached with no parent.
     */
    @NonNull
    public static ActivityPhoneLibraryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPhoneLibraryBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // Uses the parent for LayoutParams only; attaching is done below, and only when requested.
        View root = inflater.inflate(R.layout.activity_phone_library, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPhoneLibraryBinding bind(@NonNull View rootView) {
        // Holds the ID of the current lookup so the failure path can name it.
        int id;
        missingId: {
            // Lookups run in this order, so the first absent view in it is the one reported.
            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.libClear;
            TextView libClear = ViewBindings.findChildViewById(rootView, id);
            if (libClear == null) {
                break missingId;
            }

            id = R.id.libEmpty;
            TextView libEmpty = ViewBindings.findChildViewById(rootView, id);
            if (libEmpty == null) {
                break missingId;
            }

            id = R.id.libGrid;
            RecyclerView libGrid = ViewBindings.findChildViewById(rootView, id);
            if (libGrid == null) {
                break missingId;
            }

            id = R.id.libTabs;
            LinearLayout libTabs = ViewBindings.findChildViewById(rootView, id);
            if (libTabs == null) {
                break missingId;
            }

            // Reached only when all five children exist; the cast requires a LinearLayout root.
            return new ActivityPhoneLibraryBinding((LinearLayout) rootView,
                    btnBack,
                    libClear,
                    libEmpty,
                    libGrid,
                    libTabs);
        }

        // Turns the failed ID into its full resource name for the exception message.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
