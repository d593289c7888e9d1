/*
 * Wraps the item_category layout: a root LinearLayout, exposed both privately and as catRoot, with
 * two TextViews for badge and name. bind, reached directly or through inflate, finds both children
 * or throws, so every stored field is non-null.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemCategoryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout catRoot;

  @NonNull
  public final TextView tvCatBadge;

  @NonNull
  public final TextView tvCatName;

  private ItemCategoryBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout catRoot,
      @NonNull TextView tvCatBadge, @NonNull TextView tvCatName) {
    this.rootView = rootView;
    this.catRoot = catRoot;
    this.tvCatBadge = tvCatBadge;
    this.tvCatName = tvCatName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // catRoot is the root cast before any lookup, so a root of another type throws
      // ClassCastException before any id is checked.
      LinearLayout catRoot = (LinearLayout) rootView;

      id = R.id.tvCatBadge;
      TextView tvCatBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvCatBadge == null) {
        break missingId;
      }

      id = R.id.tvCatName;
      TextView tvCatName = ViewBindings.findChildViewById(rootView, id);
      if (tvCatName == null) {
        break missingId;
      }

      // rootView and catRoot are the same object, passed twice so getRoot and the public field
      // both reach it.
      return new ItemCategoryBinding((LinearLayout) rootView, catRoot, tvCatBadge, tvCatName);
    }
    // id is set before every break, so here it names whichever of tvCatBadge or tvCatName was
    // missing, badge first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
