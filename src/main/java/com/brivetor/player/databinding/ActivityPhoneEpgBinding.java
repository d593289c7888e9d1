/*
 * Holds typed references to the views of the activity_phone_epg layout. Callers use inflate, which
 * delegates to bind, or call bind directly on an existing root. bind finds each required child in
 * a fixed order and throws a NullPointerException naming the first one missing. When all are
 * present, it builds the holder through the private constructor, whose fields are final and never
 * change afterwards.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ActivityPhoneEpgBinding {
    @NonNull
    public final ImageButton epgBack;
    @NonNull
    public final LinearLayout epgChannelList;
    @NonNull
    public final TextView epgEmpty;
    @NonNull
    public final HorizontalScrollView epgHScroll;
    @NonNull
    public final ProgressBar epgProgress;
    @NonNull
    public final LinearLayout epgProgressRow;
    @NonNull
    public final TextView epgProgressText;
    @NonNull
    public final ImageButton epgRefresh;
    @NonNull
    public final LinearLayout epgScrollColumn;
    @NonNull
    public final TextView epgStatusText;
    @NonNull
    public final ScrollView epgVScroll;
    @NonNull
    public final LinearLayout timeRuler;
    /**
     * Reachable only through getRoot; the binding never replaces it.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Private so that every instance passes through the null checks in bind first.
     */
    private ActivityPhoneEpgBinding(@NonNull LinearLayout rootView,
                                    @NonNull ImageButton epgBack,
                                    @NonNull LinearLayout epgChannelList,
                                    @NonNull TextView epgEmpty,
                                    @NonNull HorizontalScrollView epgHScroll,
                                    @NonNull ProgressBar epgProgress,
                                    @NonNull LinearLayout epgProgressRow,
                                    @NonNull TextView epgProgressText,
                                    @NonNull ImageButton epgRefresh,
                                    @NonNull LinearLayout epgScrollColumn,
                                    @NonNull TextView epgStatusText,
                                    @NonNull ScrollView epgVScroll,
                                    @NonNull LinearLayout timeRuler) {
        this.rootView = rootView;
        this.epgBack = epgBack;
        this.epgChannelList = epgChannelList;
        this.epgEmpty = epgEmpty;
        this.epgHScroll = epgHScroll;
        this.epgProgress = epgProgress;
        this.epgProgressRow = epgProgressRow;
        this.epgProgressText = epgProgressText;
        this.epgRefresh = epgRefresh;
        this.epgScrollColumn = epgScrollColumn;
        this.epgStatusText = epgStatusText;
        this.epgVScroll = epgVScroll;
        this.timeRuler = timeRuler;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument overload with no parent and no attachment.
     */
    @NonNull
    public static ActivityPhoneEpgBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A true attachToParent requires a non-null parent, since addView is called on it after
     * inflation.
     */
    @NonNull
    public static ActivityPhoneEpgBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // attachToRoot is false so the inflated root, not the parent, is what reaches bind; parent
        // only supplies LayoutParams.
        View root = inflater.inflate(R.layout.activity_phone_epg, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks each required child under rootView, stopping at the first absent one. The order of
     * checks decides which ID the error reports when several are missing.
     */
    @NonNull
    public static ActivityPhoneEpgBinding bind(@NonNull View rootView) {
        // Lives outside the label so the failure path after the block can read the last ID tried.
        int id;
        // Leaving this block by break is the only route to the exception below; success returns
        // from inside.
        missingId: {
            id = R.id.epgBack;
            // Returns null rather than throwing when no view under rootView has this ID.
            ImageButton epgBack = ViewBindings.findChildViewById(rootView, id);
            if (epgBack == null) {
                break missingId;
            }

            id = R.id.epgChannelList;
            LinearLayout epgChannelList = ViewBindings.findChildViewById(rootView, id);
            if (epgChannelList == null) {
                break missingId;
            }

            id = R.id.epgEmpty;
            TextView epgEmpty = ViewBindings.findChildViewById(rootView, id);
            if (epgEmpty == null) {
                break missingId;
            }

            id = R.id.epgHScroll;
            HorizontalScrollView epgHScroll = ViewBindings.findChildViewById(rootView, id);
            if (epgHScroll == null) {
                break missingId;
            }

            id = R.id.epgProgress;
            ProgressBar epgProgress = ViewBindings.findChildViewById(rootView, id);
            if (epgProgress == null) {
                break missingId;
            }

            id = R.id.epgProgressRow;
            LinearLayout epgProgressRow = ViewBindings.findChildViewById(rootView, id);
            if (epgProgressRow == null) {
                break missingId;
            }

            id = R.id.epgProgressText;
            TextView epgProgressText = ViewBindings.findChildViewById(rootView, id);
            if (epgProgressText == null) {
                break missingId;
            }

            id = R.id.epgRefresh;
            ImageButton epgRefresh = ViewBindings.findChildViewById(rootView, id);
            if (epgRefresh == null) {
                break missingId;
            }

            id = R.id.epgScrollColumn;
            LinearLayout epgScrollColumn = ViewBindings.findChildViewById(rootView, id);
            if (epgScrollColumn == null) {
                break missingId;
            }

            id = R.id.epgStatusText;
            TextView epgStatusText = ViewBindings.findChildViewById(rootView, id);
            if (epgStatusText == null) {
                break missingId;
            }

            id = R.id.epgVScroll;
            ScrollView epgVScroll = ViewBindings.findChildViewById(rootView, id);
            if (epgVScroll == null) {
                break missingId;
            }

            id = R.id.timeRuler;
            LinearLayout timeRuler = ViewBindings.findChildViewById(rootView, id);
            if (timeRuler == null) {
                break missingId;
            }

            // The LinearLayout cast throws ClassCastException for any other root type, after all
            // twelve children were found.
            return new ActivityPhoneEpgBinding((LinearLayout) rootView,
                    epgBack,
                    epgChannelList,
                    epgEmpty,
                    epgHScroll,
                    epgProgress,
                    epgProgressRow,
                    epgProgressText,
                    epgRefresh,
                    epgScrollColumn,
                    epgStatusText,
                    epgVScroll,
                    timeRuler);
        }

        // Reached only through a break. The message names the missing view, e.g.
        // "com.brivetor.player:id/timeRuler".
        String missingResourceName = rootView.getResources().getResourceName(id);
        // Failure means no binding object exists; fields are never left null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
