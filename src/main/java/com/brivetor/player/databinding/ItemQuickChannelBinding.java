/*
 * Binds the item_quick_channel layout, a LinearLayout row showing a channel logo, a name, a
 * secondary line and a playing badge. inflate creates the row and passes it to bind. Unlike the
 * child views, channelRowRoot is not searched for: bind takes it from the root itself, so
 * channelRowRoot and the root returned by getRootLayout are the same object. The remaining four
 * children are required, and the first absent one raises an exception naming it.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemQuickChannelBinding {
  private final LinearLayout rootView;

  public final LinearLayout channelRowRoot;

  public final ImageView ivQuickChannelLogo;

  public final TextView tvQuickChannelName;

  public final TextView tvQuickChannelSub;

  public final TextView tvQuickPlayingBadge;

  private ItemQuickChannelBinding(LinearLayout rootView,
      LinearLayout channelRowRoot, ImageView ivQuickChannelLogo,
      TextView tvQuickChannelName, TextView tvQuickChannelSub,
      TextView tvQuickPlayingBadge) {
    this.rootView = rootView;
    this.channelRowRoot = channelRowRoot;
    this.ivQuickChannelLogo = ivQuickChannelLogo;
    this.tvQuickChannelName = tvQuickChannelName;
    this.tvQuickChannelSub = tvQuickChannelSub;
    this.tvQuickPlayingBadge = tvQuickPlayingBadge;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static ItemQuickChannelBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemQuickChannelBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The one-argument inflate reaches here with a null parent and false, giving a detached row.
    View root = inflater.inflate(R.layout.item_quick_channel, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemQuickChannelBinding bind(View rootView) {
    int id;
    // Each break carries id out of the block; the code below reports that ID as missing.
    missingId: {
      // The root layout doubles as the channel row.
      LinearLayout channelRowRoot = (LinearLayout) rootView;

      // For example, if the logo is absent, id stays R.id.ivQuickChannelLogo and none of the text
      // views are searched.
      id = R.id.ivQuickChannelLogo;
      ImageView ivQuickChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivQuickChannelLogo == null) {
        break missingId;
      }

      id = R.id.tvQuickChannelName;
      TextView tvQuickChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickChannelName == null) {
        break missingId;
      }

      id = R.id.tvQuickChannelSub;
      TextView tvQuickChannelSub = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickChannelSub == null) {
        break missingId;
      }

      id = R.id.tvQuickPlayingBadge;
      TextView tvQuickPlayingBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickPlayingBadge == null) {
        break missingId;
      }

      // rootView is passed twice: once as the root and once, already cast above, as
      // channelRowRoot.
      return new ItemQuickChannelBinding((LinearLayout) rootView, channelRowRoot, ivQuickChannelLogo,
          tvQuickChannelName, tvQuickChannelSub, tvQuickPlayingBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the resource name of the first absent view rather than its numeric ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
