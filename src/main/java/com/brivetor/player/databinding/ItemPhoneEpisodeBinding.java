/*
 * Wraps the item_phone_episode layout: a root LinearLayout, also exposed as epRoot, with a
 * thumbnail and play ImageView, a ProgressBar and meta and title TextViews. Either inflate method
 * ends in bind, which checks each child once and throws if one is missing, so each field is
 * non-null and callers can set progress or text without further lookups.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneEpisodeBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView epMeta;

  @NonNull
  public final ImageView epPlay;

  @NonNull
  public final ProgressBar epProgress;

  @NonNull
  public final LinearLayout epRoot;

  @NonNull
  public final ImageView epThumb;

  @NonNull
  public final TextView epTitle;

  private ItemPhoneEpisodeBinding(@NonNull LinearLayout rootView, @NonNull TextView epMeta,
      @NonNull ImageView epPlay, @NonNull ProgressBar epProgress, @NonNull LinearLayout epRoot,
      @NonNull ImageView epThumb, @NonNull TextView epTitle) {
    this.rootView = rootView;
    this.epMeta = epMeta;
    this.epPlay = epPlay;
    this.epProgress = epProgress;
    this.epRoot = epRoot;
    this.epThumb = epThumb;
    this.epTitle = epTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhoneEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes layout params; attaching follows attachToParent, and true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_phone_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhoneEpisodeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.epMeta;
      TextView epMeta = ViewBindings.findChildViewById(rootView, id);
      if (epMeta == null) {
        break missingId;
      }

      id = R.id.epPlay;
      ImageView epPlay = ViewBindings.findChildViewById(rootView, id);
      if (epPlay == null) {
        break missingId;
      }

      id = R.id.epProgress;
      // Bound as ProgressBar, so the layout's view under this id must be a ProgressBar or a
      // subclass, otherwise ClassCastException.
      ProgressBar epProgress = ViewBindings.findChildViewById(rootView, id);
      if (epProgress == null) {
        break missingId;
      }

      // Lookups search below the root, not the root itself, so epRoot is the root cast, failing
      // with ClassCastException if it is not a LinearLayout.
      LinearLayout epRoot = (LinearLayout) rootView;

      id = R.id.epThumb;
      ImageView epThumb = ViewBindings.findChildViewById(rootView, id);
      if (epThumb == null) {
        break missingId;
      }

      id = R.id.epTitle;
      TextView epTitle = ViewBindings.findChildViewById(rootView, id);
      if (epTitle == null) {
        break missingId;
      }

      // rootView and epRoot are the same object, passed twice.
      return new ItemPhoneEpisodeBinding((LinearLayout) rootView, epMeta, epPlay, epProgress,
          epRoot, epThumb, epTitle);
    }
    // id holds the first missing id in order epMeta, epPlay, epProgress, epThumb, epTitle; if
    // epThumb is absent, the message names epThumb.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
