/*
 * Holds typed references to the add-playlist sheet: a title, two tab labels (M3u and Xtream), four
 * text input layouts (name, url, user, pass), a save button and a progress bar, all under a
 * LinearLayout root. inflate builds the sheet and always passes it through bind, which looks up
 * all nine children in a fixed order. Because bind throws on the first absent view, a holder that
 * exists always has every field set, including the user and pass inputs, which callers can show or
 * hide rather than null-check. The root cast is unchecked.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class SheetAddPlaylistBinding {
  private final LinearLayout rootView;

  /**
   * The save control is a MaterialButton, so bind expects that type at R.id.btnSheetSave; a
   * plainer Button with that ID would not match the declared type.
   */
  public final MaterialButton btnSheetSave;

  public final ProgressBar pbSheet;

  public final TextView sheetTitle;

  public final TextView tabSheetM3u;

  public final TextView tabSheetXtream;

  /**
   * The four TextInputLayout fields are the wrappers rather than the edit fields; callers reach
   * the typed text through each wrapper.
   */
  public final TextInputLayout tilSheetName;

  public final TextInputLayout tilSheetPass;

  public final TextInputLayout tilSheetUrl;

  public final TextInputLayout tilSheetUser;

  private SheetAddPlaylistBinding(LinearLayout rootView,
      MaterialButton btnSheetSave, ProgressBar pbSheet,
      TextView sheetTitle, TextView tabSheetM3u, TextView tabSheetXtream,
      TextInputLayout tilSheetName, TextInputLayout tilSheetPass,
      TextInputLayout tilSheetUrl, TextInputLayout tilSheetUser) {
    this.rootView = rootView;
    this.btnSheetSave = btnSheetSave;
    this.pbSheet = pbSheet;
    this.sheetTitle = sheetTitle;
    this.tabSheetM3u = tabSheetM3u;
    this.tabSheetXtream = tabSheetXtream;
    this.tilSheetName = tilSheetName;
    this.tilSheetPass = tilSheetPass;
    this.tilSheetUrl = tilSheetUrl;
    this.tilSheetUser = tilSheetUser;
  }

  public View getRoot() {
    return getRootLayout();
  }

  public LinearLayout getRootLayout() {
    return rootView;
  }

  public static SheetAddPlaylistBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static SheetAddPlaylistBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the root returned by inflate is the sheet, not the parent;
    // attachment, when asked for, happens just below.
    View root = inflater.inflate(R.layout.sheet_add_playlist, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws NullPointerException from addView.
      parent.addView(root);
    }
    return bind(root);
  }

  public static SheetAddPlaylistBinding bind(View rootView) {
    int id;
    // The labeled block acts as a single exit for all nine lookups: a null result breaks out with
    // id naming that view, and only a full pass reaches the constructor. For example, if
    // tilSheetPass is missing, id is R.id.tilSheetPass, tilSheetUrl and tilSheetUser are not
    // searched, and the message names the pass field.
    missingId: {
      id = R.id.btnSheetSave;
      MaterialButton btnSheetSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSheetSave == null) {
        break missingId;
      }

      id = R.id.pbSheet;
      ProgressBar pbSheet = ViewBindings.findChildViewById(rootView, id);
      if (pbSheet == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      id = R.id.tabSheetM3u;
      TextView tabSheetM3u = ViewBindings.findChildViewById(rootView, id);
      if (tabSheetM3u == null) {
        break missingId;
      }

      id = R.id.tabSheetXtream;
      TextView tabSheetXtream = ViewBindings.findChildViewById(rootView, id);
      if (tabSheetXtream == null) {
        break missingId;
      }

      id = R.id.tilSheetName;
      TextInputLayout tilSheetName = ViewBindings.findChildViewById(rootView, id);
      if (tilSheetName == null) {
        break missingId;
      }

      id = R.id.tilSheetPass;
      TextInputLayout tilSheetPass = ViewBindings.findChildViewById(rootView, id);
      if (tilSheetPass == null) {
        break missingId;
      }

      id = R.id.tilSheetUrl;
      TextInputLayout tilSheetUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilSheetUrl == null) {
        break missingId;
      }

      id = R.id.tilSheetUser;
      TextInputLayout tilSheetUser = ViewBindings.findChildViewById(rootView, id);
      if (tilSheetUser == null) {
        break missingId;
      }

      // Reaching this line means all nine lookups succeeded. A root that is not a LinearLayout
      // still throws ClassCastException here.
      return new SheetAddPlaylistBinding((LinearLayout) rootView, btnSheetSave, pbSheet, sheetTitle,
          tabSheetM3u, tabSheetXtream, tilSheetName, tilSheetPass, tilSheetUrl, tilSheetUser);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resolved resource name, so the failing ID is readable in a stack
    // trace.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
