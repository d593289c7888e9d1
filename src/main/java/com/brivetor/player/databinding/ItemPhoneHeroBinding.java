/*
 * Holds the views of the item_phone_hero layout, a FrameLayout holding an image, a title, a meta
 * line and two text controls labelled play and list. inflate creates the layout, optionally adds
 * it to a parent, and always ends in bind. bind resolves the five children in a fixed order, stops
 * at the first that is absent, and otherwise builds an immutable holder whose fields are all
 * non-null.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneHeroBinding {
  private final FrameLayout rootView;

  public final ImageView heroImage;

  public final TextView heroList;

  public final TextView heroMeta;

  public final TextView heroPlay;

  public final TextView heroTitle;

  private ItemPhoneHeroBinding(FrameLayout rootView, ImageView heroImage,
      TextView heroList, TextView heroMeta, TextView heroPlay,
      TextView heroTitle) {
    this.rootView = rootView;
    this.heroImage = heroImage;
    this.heroList = heroList;
    this.heroMeta = heroMeta;
    this.heroPlay = heroPlay;
    this.heroTitle = heroTitle;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public FrameLayout getRootLayout() {
    return rootView;
  }

  public static ItemPhoneHeroBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPhoneHeroBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater size the root from the parent's layout
    // params without adding it yet.
    View root = inflater.inflate(R.layout.item_phone_hero, parent, false);
    if (attachToParent) {
      // Adding here rather than during inflation keeps the same root object flowing into bind; a
      // null parent with attachToParent true throws.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPhoneHeroBinding bind(View rootView) {
    int id;
    // Any null lookup breaks to the code after this block with id set to that lookup's ID. If
    // heroMeta is missing, for example, heroPlay and heroTitle are skipped and the message names
    // heroMeta.
    missingId: {
      id = R.id.heroImage;
      ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
      if (heroImage == null) {
        break missingId;
      }

      id = R.id.heroList;
      TextView heroList = ViewBindings.findChildViewById(rootView, id);
      if (heroList == null) {
        break missingId;
      }

      id = R.id.heroMeta;
      TextView heroMeta = ViewBindings.findChildViewById(rootView, id);
      if (heroMeta == null) {
        break missingId;
      }

      id = R.id.heroPlay;
      TextView heroPlay = ViewBindings.findChildViewById(rootView, id);
      if (heroPlay == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      // The root is cast to FrameLayout without a check, so a different root type throws
      // ClassCastException.
      return new ItemPhoneHeroBinding((FrameLayout) rootView, heroImage, heroList, heroMeta,
          heroPlay, heroTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the resolved resource name of the first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
