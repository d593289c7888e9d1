/*
 * Holds typed references to the five required children of the phone settings layout, all found
 * under a LinearLayout root. inflate builds the tree and passes it to bind. bind looks up each
 * child in a fixed order and calls the private constructor only when all of them are present, so
 * every field of an instance is non-null.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ActivityPhoneSettingsBinding {
  /**
   * The root is reachable only through getRoot, and bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnSettingsBack;

  @NonNull
  public final LinearLayout settingsContainer;

  @NonNull
  public final TextView settingsError;

  @NonNull
  public final ProgressBar settingsProgress;

  @NonNull
  public final TextView settingsTitle;

  private ActivityPhoneSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnSettingsBack, @NonNull LinearLayout settingsContainer,
      @NonNull TextView settingsError, @NonNull ProgressBar settingsProgress,
      @NonNull TextView settingsTitle) {
    this.rootView = rootView;
    this.btnSettingsBack = btnSettingsBack;
    this.settingsContainer = settingsContainer;
    this.settingsError = settingsError;
    this.settingsProgress = settingsProgress;
    this.settingsTitle = settingsTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the root layout params sized for that
    // parent while still returning the root itself for bind to search.
    View root = inflater.inflate(R.layout.activity_phone_settings, parent, false);
    // A null parent combined with attachToParent true throws here at addView, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneSettingsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // On a failed check the break skips the constructor call, and id still holds the last id
    // tried. For example, id is R.id.settingsError when btnSettingsBack and settingsContainer were
    // found but settingsError was not.
    missingId: {
      id = R.id.btnSettingsBack;
      ImageButton btnSettingsBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBack == null) {
        break missingId;
      }

      id = R.id.settingsContainer;
      LinearLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      id = R.id.settingsError;
      TextView settingsError = ViewBindings.findChildViewById(rootView, id);
      if (settingsError == null) {
        break missingId;
      }

      id = R.id.settingsProgress;
      ProgressBar settingsProgress = ViewBindings.findChildViewById(rootView, id);
      if (settingsProgress == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      // The root cast comes last, so a wrong root class surfaces as a ClassCastException and not
      // as a missing view.
      return new ActivityPhoneSettingsBinding((LinearLayout) rootView, btnSettingsBack,
          settingsContainer, settingsError, settingsProgress, settingsTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
