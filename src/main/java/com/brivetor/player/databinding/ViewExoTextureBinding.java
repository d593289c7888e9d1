/*
 * Wraps the view_exo_texture layout, whose root is itself a media3 PlayerView, so the holder has
 * no child fields and exposes only the root. inflate creates the view, optionally adds it to a
 * parent, and passes it to bind.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import com.brivetor.player.R;

public final class ViewExoTextureBinding {
  private final PlayerView rootView;

  private ViewExoTextureBinding(PlayerView rootView) {
    this.rootView = rootView;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public PlayerView getRootLayout() {
    return rootView;
  }

  public static ViewExoTextureBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ViewExoTextureBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_exo_texture, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static ViewExoTextureBinding bind(View rootView) {
    // With no children to look up, a null root is the only missing-view case bind checks.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a PlayerView throws ClassCastException here.
    return new ViewExoTextureBinding((PlayerView) rootView);
  }
}
