/*
 * Wraps the item_phone_epg layout: a root LinearLayout, also exposed as epgRowRoot, containing
 * epgChannelBlock, epgCellsContainer, a logo ImageView and name and now TextViews. bind, reached
 * directly or through either inflate method, finds all five children or throws naming the first
 * missing one, so each field is non-null afterwards. epgCellsContainer is typed as LinearLayout,
 * so callers can add child views to it directly.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneEpgBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout epgCellsContainer;

  @NonNull
  public final LinearLayout epgChannelBlock;

  @NonNull
  public final ImageView epgChannelLogo;

  @NonNull
  public final TextView epgChannelName;

  @NonNull
  public final TextView epgChannelNow;

  /**
   * Refers to the same object as rootView, under the layout's id name.
   */
  @NonNull
  public final LinearLayout epgRowRoot;

  private ItemPhoneEpgBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout epgCellsContainer, @NonNull LinearLayout epgChannelBlock,
      @NonNull ImageView epgChannelLogo, @NonNull TextView epgChannelName,
      @NonNull TextView epgChannelNow, @NonNull LinearLayout epgRowRoot) {
    this.rootView = rootView;
    this.epgCellsContainer = epgCellsContainer;
    this.epgChannelBlock = epgChannelBlock;
    this.epgChannelLogo = epgChannelLogo;
    this.epgChannelName = epgChannelName;
    this.epgChannelNow = epgChannelNow;
    this.epgRowRoot = epgRowRoot;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneEpgBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhoneEpgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but attaching is left to attachToParent; that flag true with
    // a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.item_phone_epg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhoneEpgBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.epgCellsContainer;
      LinearLayout epgCellsContainer = ViewBindings.findChildViewById(rootView, id);
      if (epgCellsContainer == null) {
        break missingId;
      }

      id = R.id.epgChannelBlock;
      LinearLayout epgChannelBlock = ViewBindings.findChildViewById(rootView, id);
      if (epgChannelBlock == null) {
        break missingId;
      }

      id = R.id.epgChannelLogo;
      ImageView epgChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (epgChannelLogo == null) {
        break missingId;
      }

      id = R.id.epgChannelName;
      TextView epgChannelName = ViewBindings.findChildViewById(rootView, id);
      if (epgChannelName == null) {
        break missingId;
      }

      id = R.id.epgChannelNow;
      TextView epgChannelNow = ViewBindings.findChildViewById(rootView, id);
      if (epgChannelNow == null) {
        break missingId;
      }

      // Cast only after the five lookups, so a missing child is reported before a wrong root type
      // would throw ClassCastException.
      LinearLayout epgRowRoot = (LinearLayout) rootView;

      return new ItemPhoneEpgBinding((LinearLayout) rootView, epgCellsContainer, epgChannelBlock,
          epgChannelLogo, epgChannelName, epgChannelNow, epgRowRoot);
    }
    // id holds the id of the failed lookup; if epgChannelName is absent, the three earlier views
    // were found and the message names epgChannelName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
