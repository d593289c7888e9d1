/*
 * Wraps the views of the dialog_phone_context layout: an outer LinearLayout with ctxActions,
 * ctxLogo and ctxTitle beneath it. Both inflate methods end in bind, which looks up each view once
 * and stores it in a final field, so callers read fields instead of searching the tree again.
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

public final class DialogPhoneContextBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout ctxActions;

  @NonNull
  public final ImageView ctxLogo;

  @NonNull
  public final LinearLayout ctxRoot;

  @NonNull
  public final TextView ctxTitle;

  private DialogPhoneContextBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout ctxActions, @NonNull ImageView ctxLogo, @NonNull LinearLayout ctxRoot,
      @NonNull TextView ctxTitle) {
    this.rootView = rootView;
    this.ctxActions = ctxActions;
    this.ctxLogo = ctxLogo;
    this.ctxRoot = ctxRoot;
    this.ctxTitle = ctxTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhoneContextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhoneContextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout params from it, while false leaves attaching
    // to the flag below; attachToParent true with a null parent throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.dialog_phone_context, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhoneContextBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.ctxActions;
      LinearLayout ctxActions = ViewBindings.findChildViewById(rootView, id);
      if (ctxActions == null) {
        break missingId;
      }

      id = R.id.ctxLogo;
      ImageView ctxLogo = ViewBindings.findChildViewById(rootView, id);
      if (ctxLogo == null) {
        break missingId;
      }

      // The lookups search the views below rootView, not rootView itself, so ctxRoot is the root
      // cast directly; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout ctxRoot = (LinearLayout) rootView;

      id = R.id.ctxTitle;
      TextView ctxTitle = ViewBindings.findChildViewById(rootView, id);
      if (ctxTitle == null) {
        break missingId;
      }

      return new DialogPhoneContextBinding((LinearLayout) rootView, ctxActions, ctxLogo, ctxRoot,
          ctxTitle);
    }
    // Reached only through a break, so id names the first view not found in lookup order; with
    // ctxActions present but ctxLogo absent, the message ends with ctxLogo's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
