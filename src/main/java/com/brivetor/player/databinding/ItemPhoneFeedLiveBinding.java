/*
 * Holds typed references to the views of the item_phone_feed_live layout, so callers reach them
 * without repeated lookups. Both inflate overloads build the layout, optionally add it to a
 * parent, and pass the root to bind. bind finds each required child by ID in a fixed order, then
 * casts the root to LinearLayout and stores everything in the holder.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneFeedLiveBinding {
  private final LinearLayout rootView;

  public final TextView posterFallback;

  public final ImageView posterImage;

  public final TextView posterName;

  public final ProgressBar posterProgress;

  private ItemPhoneFeedLiveBinding(LinearLayout rootView,
      TextView posterFallback, ImageView posterImage,
      TextView posterName, ProgressBar posterProgress) {
    this.rootView = rootView;
    this.posterFallback = posterFallback;
    this.posterImage = posterImage;
    this.posterName = posterName;
    this.posterProgress = posterProgress;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static ItemPhoneFeedLiveBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPhoneFeedLiveBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view by hand keeps the returned root
    // equal to the item itself. The one-argument overload passes a null parent, so no parent is
    // available to resolve the root's layout params.
    View root = inflater.inflate(R.layout.item_phone_feed_live, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or addView throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPhoneFeedLiveBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the absent view's
    // ID, so the error names the first one missing. For example, if posterImage is absent, id
    // equals R.id.posterImage and posterName is never searched.
    missingId: {
      id = R.id.posterFallback;
      TextView posterFallback = ViewBindings.findChildViewById(rootView, id);
      if (posterFallback == null) {
        break missingId;
      }

      id = R.id.posterImage;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.posterName;
      TextView posterName = ViewBindings.findChildViewById(rootView, id);
      if (posterName == null) {
        break missingId;
      }

      id = R.id.posterProgress;
      ProgressBar posterProgress = ViewBindings.findChildViewById(rootView, id);
      if (posterProgress == null) {
        break missingId;
      }

      return new ItemPhoneFeedLiveBinding((LinearLayout) rootView, posterFallback, posterImage,
          posterName, posterProgress);
    }
    // getResourceName turns the numeric ID into its readable package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
