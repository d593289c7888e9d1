/*
 * Gives typed access to the nine required children of the change-password dialog layout under a
 * LinearLayout root. These are the title and description text, the current and new password fields
 * with their enclosing input layouts, a progress bar, and the cancel and submit controls. inflate
 * inflates the tree and calls bind. bind resolves the nine ids in a fixed order and builds the
 * binding only once all are found; otherwise it throws a NullPointerException naming the first
 * missing id.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brivetor.player.R;

public final class DialogChangePasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound as a plain TextView rather than a button, so only TextView members are available through
   * this field. Click listeners still attach through the View API.
   */
  @NonNull
  public final TextView btnChangePwCancel;

  @NonNull
  public final MaterialButton btnChangePwSubmit;

  @NonNull
  public final TextView dialogChangePwDesc;

  @NonNull
  public final TextView dialogChangePwTitle;

  /**
   * The edit text holds the typed characters. tilCurrentPassword is the separate Material wrapper
   * around it that carries the hint and error display.
   */
  @NonNull
  public final TextInputEditText etCurrentPassword;

  @NonNull
  public final TextInputEditText etNewPassword;

  @NonNull
  public final ProgressBar pbChangePw;

  @NonNull
  public final TextInputLayout tilCurrentPassword;

  @NonNull
  public final TextInputLayout tilNewPassword;

  private DialogChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnChangePwCancel, @NonNull MaterialButton btnChangePwSubmit,
      @NonNull TextView dialogChangePwDesc, @NonNull TextView dialogChangePwTitle,
      @NonNull TextInputEditText etCurrentPassword, @NonNull TextInputEditText etNewPassword,
      @NonNull ProgressBar pbChangePw, @NonNull TextInputLayout tilCurrentPassword,
      @NonNull TextInputLayout tilNewPassword) {
    this.rootView = rootView;
    this.btnChangePwCancel = btnChangePwCancel;
    this.btnChangePwSubmit = btnChangePwSubmit;
    this.dialogChangePwDesc = dialogChangePwDesc;
    this.dialogChangePwTitle = dialogChangePwTitle;
    this.etCurrentPassword = etCurrentPassword;
    this.etNewPassword = etNewPassword;
    this.pbChangePw = pbChangePw;
    this.tilCurrentPassword = tilCurrentPassword;
    this.tilNewPassword = tilNewPassword;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand, so bind receives the dialog layout's root
    // rather than the parent.
    View root = inflater.inflate(R.layout.dialog_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangePasswordBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // Lookups run in this order. If both etNewPassword and pbChangePw are missing, the break at
    // etNewPassword fires first, id holds R.id.etNewPassword, and only that view is named.
    missingId: {
      id = R.id.btnChangePwCancel;
      TextView btnChangePwCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePwCancel == null) {
        break missingId;
      }

      id = R.id.btnChangePwSubmit;
      MaterialButton btnChangePwSubmit =
          ViewBindings.findChildViewById(rootView, id);
      if (btnChangePwSubmit == null) {
        break missingId;
      }

      id = R.id.dialogChangePwDesc;
      TextView dialogChangePwDesc = ViewBindings.findChildViewById(rootView, id);
      if (dialogChangePwDesc == null) {
        break missingId;
      }

      id = R.id.dialogChangePwTitle;
      TextView dialogChangePwTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogChangePwTitle == null) {
        break missingId;
      }

      id = R.id.etCurrentPassword;
      TextInputEditText etCurrentPassword =
          ViewBindings.findChildViewById(rootView, id);
      if (etCurrentPassword == null) {
        break missingId;
      }

      id = R.id.etNewPassword;
      TextInputEditText etNewPassword =
          ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.pbChangePw;
      ProgressBar pbChangePw = ViewBindings.findChildViewById(rootView, id);
      if (pbChangePw == null) {
        break missingId;
      }

      id = R.id.tilCurrentPassword;
      TextInputLayout tilCurrentPassword =
          ViewBindings.findChildViewById(rootView, id);
      if (tilCurrentPassword == null) {
        break missingId;
      }

      id = R.id.tilNewPassword;
      TextInputLayout tilNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilNewPassword == null) {
        break missingId;
      }

      // All nine lookups succeeded. The root must be a LinearLayout, or this cast throws a
      // ClassCastException.
      return new DialogChangePasswordBinding((LinearLayout) rootView, btnChangePwCancel,
          btnChangePwSubmit, dialogChangePwDesc, dialogChangePwTitle, etCurrentPassword,
          etNewPassword, pbChangePw, tilCurrentPassword, tilNewPassword);
    }
    // Converts the numeric id kept from the failed lookup into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
