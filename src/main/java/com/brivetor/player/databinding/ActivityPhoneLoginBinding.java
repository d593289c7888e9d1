/*
 * Wraps the view tree of the activity_phone_login layout in one object whose final fields point
 * straight at its child views, so callers reach inputs, buttons, panels and labels without
 * repeated lookups. Both inflate overloads lead into bind, which resolves every child by ID. Only
 * bind calls the private constructor, so an instance exists only when all twenty-six children were
 * found. The root must be a ScrollView, and getRoot returns it. Instances share no state, and
 * their fields never change after construction.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.brivetor.player.R;

/**
 * Final and created only through bind, so every public field is non-null for as long as the
 * instance lives; views are exposed as public final fields rather than through getters.
 */
public final class ActivityPhoneLoginBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout accountPanel;

  @NonNull
  public final MaterialButton btnGoogle;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final TextInputEditText etAccountPassword;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etM3uUrl;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUrl;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final LinearLayout googleSection;

  @NonNull
  public final LinearLayout m3uPanel;

  @NonNull
  public final ProgressBar pbAccount;

  @NonNull
  public final LinearLayout tabSwitcher;

  @NonNull
  public final TextInputLayout tilAccountPassword;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUrl;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvForgotPassword;

  @NonNull
  public final TextView tvLoginSubtitle;

  @NonNull
  public final TextView tvLoginTitle;

  @NonNull
  public final TextView tvManualSwitch;

  @NonNull
  public final TextView tvModeSwitch;

  @NonNull
  public final TextView tvTermsText;

  @NonNull
  public final LinearLayout xtreamPanel;

  private ActivityPhoneLoginBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accountPanel, @NonNull MaterialButton btnGoogle,
      @NonNull MaterialButton btnPrimary, @NonNull TextInputEditText etAccountPassword,
      @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etM3uUrl,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etUrl,
      @NonNull TextInputEditText etUsername, @NonNull LinearLayout googleSection,
      @NonNull LinearLayout m3uPanel, @NonNull ProgressBar pbAccount,
      @NonNull LinearLayout tabSwitcher, @NonNull TextInputLayout tilAccountPassword,
      @NonNull TextInputLayout tilEmail, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilUrl, @NonNull TextInputLayout tilUsername,
      @NonNull TextView tvAppVersion, @NonNull TextView tvForgotPassword,
      @NonNull TextView tvLoginSubtitle, @NonNull TextView tvLoginTitle,
      @NonNull TextView tvManualSwitch, @NonNull TextView tvModeSwitch,
      @NonNull TextView tvTermsText, @NonNull LinearLayout xtreamPanel) {
    this.rootView = rootView;
    this.accountPanel = accountPanel;
    this.btnGoogle = btnGoogle;
    this.btnPrimary = btnPrimary;
    this.etAccountPassword = etAccountPassword;
    this.etEmail = etEmail;
    this.etM3uUrl = etM3uUrl;
    this.etPassword = etPassword;
    this.etUrl = etUrl;
    this.etUsername = etUsername;
    this.googleSection = googleSection;
    this.m3uPanel = m3uPanel;
    this.pbAccount = pbAccount;
    this.tabSwitcher = tabSwitcher;
    this.tilAccountPassword = tilAccountPassword;
    this.tilEmail = tilEmail;
    this.tilPassword = tilPassword;
    this.tilUrl = tilUrl;
    this.tilUsername = tilUsername;
    this.tvAppVersion = tvAppVersion;
    this.tvForgotPassword = tvForgotPassword;
    this.tvLoginSubtitle = tvLoginSubtitle;
    this.tvLoginTitle = tvLoginTitle;
    this.tvManualSwitch = tvManualSwitch;
    this.tvModeSwitch = tvModeSwitch;
    this.tvTermsText = tvTermsText;
    this.xtreamPanel = xtreamPanel;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true; passing parent still
    // lets the inflater build layout parameters for it, and attaching by hand below keeps bind
    // working on the layout root rather than on parent.
    View root = inflater.inflate(R.layout.activity_phone_login, parent, false);
    // parent must be non-null whenever attachToParent is true, otherwise addView is called on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is added to parent before bind runs, so if bind throws, the view stays in parent
    // with no binding object returned.
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneLoginBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block lets any failed lookup jump past the return straight to the error path,
    // with id still holding the ID that failed; the block cannot end normally because its last
    // statement returns.
    missingId: {
      // Lookups run in this fixed order, and that order decides the report when several views are
      // missing: if both etEmail and etUrl are absent, the etEmail check fails first and only its
      // ID is named.
      id = R.id.accountPanel;
      // findChildViewById searches beneath rootView, so a matching ID anywhere in the subtree is
      // accepted, not only among direct children.
      LinearLayout accountPanel = ViewBindings.findChildViewById(rootView, id);
      if (accountPanel == null) {
        break missingId;
      }

      id = R.id.btnGoogle;
      MaterialButton btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnPrimary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.etAccountPassword;
      TextInputEditText etAccountPassword = ViewBindings.findChildViewById(rootView, id);
      if (etAccountPassword == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etM3uUrl;
      TextInputEditText etM3uUrl = ViewBindings.findChildViewById(rootView, id);
      if (etM3uUrl == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etUrl;
      TextInputEditText etUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUrl == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.googleSection;
      LinearLayout googleSection = ViewBindings.findChildViewById(rootView, id);
      if (googleSection == null) {
        break missingId;
      }

      id = R.id.m3uPanel;
      LinearLayout m3uPanel = ViewBindings.findChildViewById(rootView, id);
      if (m3uPanel == null) {
        break missingId;
      }

      id = R.id.pbAccount;
      ProgressBar pbAccount = ViewBindings.findChildViewById(rootView, id);
      if (pbAccount == null) {
        break missingId;
      }

      id = R.id.tabSwitcher;
      LinearLayout tabSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (tabSwitcher == null) {
        break missingId;
      }

      id = R.id.tilAccountPassword;
      TextInputLayout tilAccountPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilAccountPassword == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilUrl;
      TextInputLayout tilUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilUrl == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvForgotPassword;
      TextView tvForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvForgotPassword == null) {
        break missingId;
      }

      id = R.id.tvLoginSubtitle;
      TextView tvLoginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginSubtitle == null) {
        break missingId;
      }

      id = R.id.tvLoginTitle;
      TextView tvLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginTitle == null) {
        break missingId;
      }

      id = R.id.tvManualSwitch;
      TextView tvManualSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvManualSwitch == null) {
        break missingId;
      }

      id = R.id.tvModeSwitch;
      TextView tvModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tvModeSwitch == null) {
        break missingId;
      }

      id = R.id.tvTermsText;
      TextView tvTermsText = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsText == null) {
        break missingId;
      }

      // Last check; once it passes, every local holds a non-null view, which the constructor call
      // below relies on.
      id = R.id.xtreamPanel;
      LinearLayout xtreamPanel = ViewBindings.findChildViewById(rootView, id);
      if (xtreamPanel == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast requires the layout root to be a
      // ScrollView, the type of the rootView field.
      return new ActivityPhoneLoginBinding((ScrollView) rootView, accountPanel, btnGoogle,
          btnPrimary, etAccountPassword, etEmail, etM3uUrl, etPassword, etUrl, etUsername,
          googleSection, m3uPanel, pbAccount, tabSwitcher, tilAccountPassword, tilEmail, tilPassword,
          tilUrl, tilUsername, tvAppVersion, tvForgotPassword, tvLoginSubtitle, tvLoginTitle,
          tvManualSwitch, tvModeSwitch, tvTermsText, xtreamPanel);
    }
    // Converts the numeric ID into its resource name so the message names the view. For example, a
    // missing etEmail is reported as "com.brivetor.player:id/etEmail" rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is an unchecked NullPointerException, so inflate and bind declare no checked
    // exceptions, and a caller must catch this type to handle an incomplete layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
