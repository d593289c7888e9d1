/*
 * Holds typed references to the six views of the activity_phone_search layout, whose root must be
 * a LinearLayout. The inflate methods inflate the layout, optionally add it to a parent, and pass
 * the root to bind. bind looks up each id in a fixed order and throws a NullPointerException
 * naming the first one not found, so a returned instance has no null fields.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

/** @noinspection ALL*/
public final class ActivityPhoneSearchBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnCloseSearch;

  @NonNull
  public final TextView searchHint;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final RecyclerView searchResults;

  @NonNull
  public final TextView searchTabChip;

  /**
   * Called only from bind, after every lookup has succeeded; it stores the references without
   * further checks.
   */
  private ActivityPhoneSearchBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnCloseSearch, @NonNull TextView searchHint,
      @NonNull EditText searchInput, @NonNull ProgressBar searchProgress,
      @NonNull RecyclerView searchResults, @NonNull TextView searchTabChip) {
    this.rootView = rootView;
    this.btnCloseSearch = btnCloseSearch;
    this.searchHint = searchHint;
    this.searchInput = searchInput;
    this.searchProgress = searchProgress;
    this.searchResults = searchResults;
    this.searchTabChip = searchTabChip;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the inflater returns the layout root and not the
    // parent. attachToParent set to true needs a non-null parent, or addView is called on null.
    View root = inflater.inflate(R.layout.activity_phone_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneSearchBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one ends the lookup with its id.
    int id;
    // A break skips the return and leaves id at the id that failed. The checks run from
    // btnCloseSearch to searchTabChip, so the earliest missing view in that order is the one
    // named.
    missingId: {
      id = R.id.btnCloseSearch;
      ImageButton btnCloseSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSearch == null) {
        break missingId;
      }

      id = R.id.searchHint;
      TextView searchHint = ViewBindings.findChildViewById(rootView, id);
      if (searchHint == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchProgress;
      ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.searchResults;
      RecyclerView searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchTabChip;
      TextView searchTabChip = ViewBindings.findChildViewById(rootView, id);
      if (searchTabChip == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a root of another class throws a ClassCastException
      // even when all six ids were found.
      return new ActivityPhoneSearchBinding((LinearLayout) rootView, btnCloseSearch, searchHint,
          searchInput, searchProgress, searchResults, searchTabChip);
    }
    // Converts the failed numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
