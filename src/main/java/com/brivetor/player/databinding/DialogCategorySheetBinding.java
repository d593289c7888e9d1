/*
 * Binds the category sheet layout: a LinearLayout root holding close and sort buttons, a search
 * field, a title and a RecyclerView list. inflate creates the tree and calls bind. bind resolves
 * the five children in order and only then builds an instance through the private constructor, so
 * callers can use each field without null checks.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class DialogCategorySheetBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnSheetClose;

  @NonNull
  public final ImageButton btnSheetSort;

  /**
   * Only the RecyclerView itself is bound here; this class sets no adapter or layout manager on
   * it.
   */
  @NonNull
  public final RecyclerView sheetCategoryList;

  @NonNull
  public final EditText sheetSearchInput;

  @NonNull
  public final TextView sheetTitle;

  private DialogCategorySheetBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnSheetClose, @NonNull ImageButton btnSheetSort,
      @NonNull RecyclerView sheetCategoryList, @NonNull EditText sheetSearchInput,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.btnSheetClose = btnSheetClose;
    this.btnSheetSort = btnSheetSort;
    this.sheetCategoryList = sheetCategoryList;
    this.sheetSearchInput = sheetSearchInput;
    this.sheetTitle = sheetTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCategorySheetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build the root's layout params from, and
    // callers attach getRoot() themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCategorySheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_category_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCategorySheetBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // Each null result breaks here with id left on the failing lookup. For example, if
    // sheetSearchInput is missing, the three earlier lookups pass, the message names
    // sheetSearchInput, and sheetTitle is never checked.
    missingId: {
      id = R.id.btnSheetClose;
      ImageButton btnSheetClose = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetClose == null) {
        break missingId;
      }

      id = R.id.btnSheetSort;
      ImageButton btnSheetSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetSort == null) {
        break missingId;
      }

      id = R.id.sheetCategoryList;
      RecyclerView sheetCategoryList = ViewBindings.findChildViewById(rootView, id);
      if (sheetCategoryList == null) {
        break missingId;
      }

      id = R.id.sheetSearchInput;
      EditText sheetSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (sheetSearchInput == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // Runs only after all five children are found. A root that is not a LinearLayout is reported
      // as a ClassCastException at this cast, not as a missing view.
      return new DialogCategorySheetBinding((LinearLayout) rootView, btnSheetClose, btnSheetSort,
          sheetCategoryList, sheetSearchInput, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
