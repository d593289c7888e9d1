/*
 * Wraps the item_phone_channel layout, whose root is a CardView rather than a LinearLayout. The
 * binding holds that card, an inner LinearLayout, three ImageViews (logo, favorite, more), a plain
 * View for progressTrack and four TextViews including tvLogoFallback. bind, reached directly or
 * through either inflate method, looks up each child once and throws if any is absent, so each
 * stored field is non-null. Because the root is a CardView, getRoot and cardRoot both return that
 * card, and code placing this item in a container deals with a CardView.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneChannelBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView btnCardMore;

  @NonNull
  public final LinearLayout cardInner;

  /**
   * Same object as rootView; bind passes the root in both places.
   */
  @NonNull
  public final CardView cardRoot;

  @NonNull
  public final ImageView ivChannelLogo;

  @NonNull
  public final ImageView ivFavorite;

  /**
   * Typed as plain View, so only View methods such as width, visibility or background are
   * reachable without a cast.
   */
  @NonNull
  public final View progressTrack;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvChannelType;

  @NonNull
  public final TextView tvLogoFallback;

  private ItemPhoneChannelBinding(@NonNull CardView rootView, @NonNull ImageView btnCardMore,
      @NonNull LinearLayout cardInner, @NonNull CardView cardRoot, @NonNull ImageView ivChannelLogo,
      @NonNull ImageView ivFavorite, @NonNull View progressTrack, @NonNull TextView tvBadge,
      @NonNull TextView tvChannelName, @NonNull TextView tvChannelType,
      @NonNull TextView tvLogoFallback) {
    this.rootView = rootView;
    this.btnCardMore = btnCardMore;
    this.cardInner = cardInner;
    this.cardRoot = cardRoot;
    this.ivChannelLogo = ivChannelLogo;
    this.ivFavorite = ivFavorite;
    this.progressTrack = progressTrack;
    this.tvBadge = tvBadge;
    this.tvChannelName = tvChannelName;
    this.tvChannelType = tvChannelType;
    this.tvLogoFallback = tvLogoFallback;
  }

  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhoneChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhoneChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attaching follows attachToParent, and true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_phone_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhoneChannelBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.btnCardMore;
      ImageView btnCardMore = ViewBindings.findChildViewById(rootView, id);
      if (btnCardMore == null) {
        break missingId;
      }

      id = R.id.cardInner;
      LinearLayout cardInner = ViewBindings.findChildViewById(rootView, id);
      if (cardInner == null) {
        break missingId;
      }

      // Lookups search below the root, not the root itself, so cardRoot is the root cast; a root
      // that is not a CardView throws ClassCastException here.
      CardView cardRoot = (CardView) rootView;

      id = R.id.ivChannelLogo;
      ImageView ivChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivChannelLogo == null) {
        break missingId;
      }

      id = R.id.ivFavorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.progressTrack;
      View progressTrack = ViewBindings.findChildViewById(rootView, id);
      if (progressTrack == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvChannelName;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      id = R.id.tvChannelType;
      TextView tvChannelType = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelType == null) {
        break missingId;
      }

      id = R.id.tvLogoFallback;
      TextView tvLogoFallback = ViewBindings.findChildViewById(rootView, id);
      if (tvLogoFallback == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null views, so the constructor never
      // receives null.
      return new ItemPhoneChannelBinding((CardView) rootView, btnCardMore, cardInner, cardRoot,
          ivChannelLogo, ivFavorite, progressTrack, tvBadge, tvChannelName, tvChannelType,
          tvLogoFallback);
    }
    // id holds the last id tried; with btnCardMore and cardInner present but ivChannelLogo absent,
    // the message names ivChannelLogo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
