/*
 * Collects the seven required children of the forgot-password dialog layout into final fields. The
 * layout is a LinearLayout holding a title and description, an email field inside its input
 * layout, a progress bar, and cancel and send controls. The two inflate overloads build the tree
 * and hand the root to bind. bind checks each id in order and constructs the binding only when
 * every view is present; a missing one raises a NullPointerException carrying that view's resource
 * name.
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

public final class DialogForgotPasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a TextView, while btnForgotSend is a MaterialButton, so the two controls expose
   * different APIs through these fields.
   */
  @NonNull
  public final TextView btnForgotCancel;

  @NonNull
  public final MaterialButton btnForgotSend;

  @NonNull
  public final TextView dialogForgotDesc;

  @NonNull
  public final TextView dialogForgotTitle;

  /**
   * Holds the typed email text. tilForgotEmail is the Material wrapper around it and is bound
   * separately.
   */
  @NonNull
  public final TextInputEditText etForgotEmail;

  @NonNull
  public final ProgressBar pbForgot;

  @NonNull
  public final TextInputLayout tilForgotEmail;

  private DialogForgotPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnForgotCancel, @NonNull MaterialButton btnForgotSend,
      @NonNull TextView dialogForgotDesc, @NonNull TextView dialogForgotTitle,
      @NonNull TextInputEditText etForgotEmail, @NonNull ProgressBar pbForgot,
      @NonNull TextInputLayout tilForgotEmail) {
    this.rootView = rootView;
    this.btnForgotCancel = btnForgotCancel;
    this.btnForgotSend = btnForgotSend;
    this.dialogForgotDesc = dialogForgotDesc;
    this.dialogForgotTitle = dialogForgotTitle;
    this.etForgotEmail = etForgotEmail;
    this.pbForgot = pbForgot;
    this.tilForgotEmail = tilForgotEmail;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and false, so the root comes back
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_forgot_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogForgotPasswordBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // The null checks break out of this labeled block, and control falls through to the code after
    // the block only when a view was missing. For example, a layout lacking pbForgot passes the
    // first five lookups, breaks with id equal to R.id.pbForgot, and never checks tilForgotEmail.
    missingId: {
      id = R.id.btnForgotCancel;
      TextView btnForgotCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotCancel == null) {
        break missingId;
      }

      id = R.id.btnForgotSend;
      MaterialButton btnForgotSend = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotSend == null) {
        break missingId;
      }

      id = R.id.dialogForgotDesc;
      TextView dialogForgotDesc = ViewBindings.findChildViewById(rootView, id);
      if (dialogForgotDesc == null) {
        break missingId;
      }

      id = R.id.dialogForgotTitle;
      TextView dialogForgotTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogForgotTitle == null) {
        break missingId;
      }

      id = R.id.etForgotEmail;
      TextInputEditText etForgotEmail =
          ViewBindings.findChildViewById(rootView, id);
      if (etForgotEmail == null) {
        break missingId;
      }

      id = R.id.pbForgot;
      ProgressBar pbForgot = ViewBindings.findChildViewById(rootView, id);
      if (pbForgot == null) {
        break missingId;
      }

      id = R.id.tilForgotEmail;
      TextInputLayout tilForgotEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilForgotEmail == null) {
        break missingId;
      }

      // Reached only when all seven views were found. Casting the root to LinearLayout throws a
      // ClassCastException if the layout's top element is a different class.
      return new DialogForgotPasswordBinding((LinearLayout) rootView, btnForgotCancel,
          btnForgotSend, dialogForgotDesc, dialogForgotTitle, etForgotEmail, pbForgot,
          tilForgotEmail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
