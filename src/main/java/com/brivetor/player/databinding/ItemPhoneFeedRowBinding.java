/*
 * Binds the item_phone_feed_row layout: a header with a title and a see-all label, above a
 * RecyclerView list. inflate builds the row and hands its root to bind, while bind alone can wrap
 * an existing view. bind searches the four required children in the order header, list, see-all,
 * title, and stops at the first missing one with an exception naming it. The root is kept as a
 * LinearLayout.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ItemPhoneFeedRowBinding {
  private final LinearLayout rootView;

  public final LinearLayout rowHeader;

  public final RecyclerView rowList;

  public final TextView rowSeeAll;

  public final TextView rowTitle;

  private ItemPhoneFeedRowBinding(LinearLayout rootView, LinearLayout rowHeader,
      RecyclerView rowList, TextView rowSeeAll, TextView rowTitle) {
    this.rootView = rootView;
    this.rowHeader = rowHeader;
    this.rowList = rowList;
    this.rowSeeAll = rowSeeAll;
    this.rowTitle = rowTitle;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static ItemPhoneFeedRowBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPhoneFeedRowBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The root is not attached during inflation, which lets the caller decide below and keeps the
    // return value pointing at the row root.
    View root = inflater.inflate(R.layout.item_phone_feed_row, parent, false);
    // The caller must supply a non-null parent whenever this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPhoneFeedRowBinding bind(View rootView) {
    int id;
    // id is reassigned before every lookup, so after a break it identifies exactly which view was
    // not found. For example, a missing rowSeeAll leaves id as R.id.rowSeeAll and rowTitle is
    // never looked up.
    missingId: {
      id = R.id.rowHeader;
      LinearLayout rowHeader = ViewBindings.findChildViewById(rootView, id);
      if (rowHeader == null) {
        break missingId;
      }

      id = R.id.rowList;
      RecyclerView rowList = ViewBindings.findChildViewById(rootView, id);
      if (rowList == null) {
        break missingId;
      }

      id = R.id.rowSeeAll;
      TextView rowSeeAll = ViewBindings.findChildViewById(rootView, id);
      if (rowSeeAll == null) {
        break missingId;
      }

      id = R.id.rowTitle;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      return new ItemPhoneFeedRowBinding((LinearLayout) rootView, rowHeader, rowList, rowSeeAll,
          rowTitle);
    }
    // Converts the integer ID to its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
