/*
 * Wraps the item_phone_feed_poster layout, whose root is a CardView, and exposes its three child
 * views as fields. Callers either inflate, which creates the view and then delegates to bind, or
 * call bind on a view they already have. bind checks each child in turn and throws if any is
 * absent, so a returned holder never contains null fields.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneFeedPosterBinding {
  private final CardView rootView;

  public final TextView posterFallback;

  public final ImageView posterImage;

  public final ProgressBar posterProgress;

  private ItemPhoneFeedPosterBinding(CardView rootView,
      TextView posterFallback, ImageView posterImage,
      ProgressBar posterProgress) {
    this.rootView = rootView;
    this.posterFallback = posterFallback;
    this.posterImage = posterImage;
    this.posterProgress = posterProgress;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public CardView getRootLayout() {
    return rootView;
  }

  public static ItemPhoneFeedPosterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPhoneFeedPosterBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed only as a layout-params source; attachment happens below so that the
    // root rather than the parent is what gets bound.
    View root = inflater.inflate(R.layout.item_phone_feed_poster, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPhoneFeedPosterBinding bind(View rootView) {
    int id;
    // A break leaves this block with id naming the lookup that failed, which skips the remaining
    // lookups and the constructor. Only the first absent view is reported.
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

      id = R.id.posterProgress;
      ProgressBar posterProgress = ViewBindings.findChildViewById(rootView, id);
      if (posterProgress == null) {
        break missingId;
      }

      // An unchecked cast: a root that is not a CardView throws ClassCastException here, after all
      // children were found.
      return new ItemPhoneFeedPosterBinding((CardView) rootView, posterFallback, posterImage,
          posterProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
