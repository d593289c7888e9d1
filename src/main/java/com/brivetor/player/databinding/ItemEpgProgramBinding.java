/*
 * Wraps the item_epg_program layout: a root LinearLayout with an ImageView for btnEpgReminder and
 * two TextViews for time and title. Either inflate method ends in bind, which finds all three
 * children once and keeps them in final fields, so list code can reuse one binding per row.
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

public final class ItemEpgProgramBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnEpgReminder;

  @NonNull
  public final TextView tvEpgTime;

  @NonNull
  public final TextView tvEpgTitle;

  private ItemEpgProgramBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnEpgReminder, @NonNull TextView tvEpgTime,
      @NonNull TextView tvEpgTitle) {
    this.rootView = rootView;
    this.btnEpgReminder = btnEpgReminder;
    this.tvEpgTime = tvEpgTime;
    this.tvEpgTitle = tvEpgTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpgProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpgProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens separately when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_epg_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpgProgramBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.btnEpgReminder;
      // btnEpgReminder is bound as an ImageView, so the layout's view under this id must be an
      // ImageView or a subclass.
      ImageView btnEpgReminder = ViewBindings.findChildViewById(rootView, id);
      if (btnEpgReminder == null) {
        break missingId;
      }

      id = R.id.tvEpgTime;
      TextView tvEpgTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTime == null) {
        break missingId;
      }

      id = R.id.tvEpgTitle;
      TextView tvEpgTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEpgTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three lookups succeed.
      return new ItemEpgProgramBinding((LinearLayout) rootView, btnEpgReminder, tvEpgTime,
          tvEpgTitle);
    }
    // The message names the first of btnEpgReminder, tvEpgTime or tvEpgTitle not found, in that
    // order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
