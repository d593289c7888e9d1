/*
 * Wraps the views of the dialog_phone_pin layout in one object: a root LinearLayout holding a
 * title, description, error and lock text, four dot views in a row, a GridLayout keypad with ten
 * key views, and backspace and cancel views. Instances come only from bind, reached directly or
 * through either inflate method, and bind checks all 22 child ids before building the object.
 * After that every field is non-null and final, so callers can wire listeners or change text
 * without null checks or repeated lookups.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class DialogPhonePinBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pinBackspace;

  @NonNull
  public final TextView pinCancel;

  @NonNull
  public final TextView pinDesc;

  /**
   * The four dot fields are typed as plain View, so only View methods such as visibility or
   * background are reachable without a cast.
   */
  @NonNull
  public final View pinDot1;

  @NonNull
  public final View pinDot2;

  @NonNull
  public final View pinDot3;

  @NonNull
  public final View pinDot4;

  @NonNull
  public final LinearLayout pinDots;

  @NonNull
  public final TextView pinError;

  /**
   * One field per key, pinKey0 to pinKey9, each a TextView; there is no array, so code that treats
   * the keys alike must list them one by one.
   */
  @NonNull
  public final TextView pinKey0;

  @NonNull
  public final TextView pinKey1;

  @NonNull
  public final TextView pinKey2;

  @NonNull
  public final TextView pinKey3;

  @NonNull
  public final TextView pinKey4;

  @NonNull
  public final TextView pinKey5;

  @NonNull
  public final TextView pinKey6;

  @NonNull
  public final TextView pinKey7;

  @NonNull
  public final TextView pinKey8;

  @NonNull
  public final TextView pinKey9;

  /**
   * pinKeypad is typed as GridLayout, so the layout must use that exact class or a subclass for
   * the assignment in bind to succeed.
   */
  @NonNull
  public final GridLayout pinKeypad;

  @NonNull
  public final TextView pinLock;

  @NonNull
  public final TextView pinTitle;

  /**
   * Private, so the only way to get an instance is through bind, which has already confirmed every
   * argument is non-null.
   */
  private DialogPhonePinBinding(@NonNull LinearLayout rootView, @NonNull TextView pinBackspace,
      @NonNull TextView pinCancel, @NonNull TextView pinDesc, @NonNull View pinDot1,
      @NonNull View pinDot2, @NonNull View pinDot3, @NonNull View pinDot4,
      @NonNull LinearLayout pinDots, @NonNull TextView pinError, @NonNull TextView pinKey0,
      @NonNull TextView pinKey1, @NonNull TextView pinKey2, @NonNull TextView pinKey3,
      @NonNull TextView pinKey4, @NonNull TextView pinKey5, @NonNull TextView pinKey6,
      @NonNull TextView pinKey7, @NonNull TextView pinKey8, @NonNull TextView pinKey9,
      @NonNull GridLayout pinKeypad, @NonNull TextView pinLock, @NonNull TextView pinTitle) {
    this.rootView = rootView;
    this.pinBackspace = pinBackspace;
    this.pinCancel = pinCancel;
    this.pinDesc = pinDesc;
    this.pinDot1 = pinDot1;
    this.pinDot2 = pinDot2;
    this.pinDot3 = pinDot3;
    this.pinDot4 = pinDot4;
    this.pinDots = pinDots;
    this.pinError = pinError;
    this.pinKey0 = pinKey0;
    this.pinKey1 = pinKey1;
    this.pinKey2 = pinKey2;
    this.pinKey3 = pinKey3;
    this.pinKey4 = pinKey4;
    this.pinKey5 = pinKey5;
    this.pinKey6 = pinKey6;
    this.pinKey7 = pinKey7;
    this.pinKey8 = pinKey8;
    this.pinKey9 = pinKey9;
    this.pinKeypad = pinKeypad;
    this.pinLock = pinLock;
    this.pinTitle = pinTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhonePinBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhonePinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; adding it to the parent is left to
    // attachToParent, which with a null parent would throw NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_phone_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhonePinBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in the order written; the first one that returns null breaks out at once, so
    // views after it are never searched for.
    missingId: {
      id = R.id.pinBackspace;
      TextView pinBackspace = ViewBindings.findChildViewById(rootView, id);
      if (pinBackspace == null) {
        break missingId;
      }

      id = R.id.pinCancel;
      TextView pinCancel = ViewBindings.findChildViewById(rootView, id);
      if (pinCancel == null) {
        break missingId;
      }

      id = R.id.pinDesc;
      TextView pinDesc = ViewBindings.findChildViewById(rootView, id);
      if (pinDesc == null) {
        break missingId;
      }

      id = R.id.pinDot1;
      // Assigned to View, so any widget type under this id passes; the typed lookups such as
      // pinBackspace throw ClassCastException if the layout uses an incompatible class.
      View pinDot1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot1 == null) {
        break missingId;
      }

      id = R.id.pinDot2;
      View pinDot2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot2 == null) {
        break missingId;
      }

      id = R.id.pinDot3;
      View pinDot3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot3 == null) {
        break missingId;
      }

      id = R.id.pinDot4;
      View pinDot4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot4 == null) {
        break missingId;
      }

      id = R.id.pinDots;
      LinearLayout pinDots = ViewBindings.findChildViewById(rootView, id);
      if (pinDots == null) {
        break missingId;
      }

      id = R.id.pinError;
      TextView pinError = ViewBindings.findChildViewById(rootView, id);
      if (pinError == null) {
        break missingId;
      }

      id = R.id.pinKey0;
      TextView pinKey0 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey0 == null) {
        break missingId;
      }

      id = R.id.pinKey1;
      TextView pinKey1 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey1 == null) {
        break missingId;
      }

      id = R.id.pinKey2;
      TextView pinKey2 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey2 == null) {
        break missingId;
      }

      id = R.id.pinKey3;
      TextView pinKey3 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey3 == null) {
        break missingId;
      }

      id = R.id.pinKey4;
      TextView pinKey4 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey4 == null) {
        break missingId;
      }

      id = R.id.pinKey5;
      TextView pinKey5 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey5 == null) {
        break missingId;
      }

      id = R.id.pinKey6;
      TextView pinKey6 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey6 == null) {
        break missingId;
      }

      id = R.id.pinKey7;
      TextView pinKey7 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey7 == null) {
        break missingId;
      }

      id = R.id.pinKey8;
      TextView pinKey8 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey8 == null) {
        break missingId;
      }

      id = R.id.pinKey9;
      TextView pinKey9 = ViewBindings.findChildViewById(rootView, id);
      if (pinKey9 == null) {
        break missingId;
      }

      id = R.id.pinKeypad;
      GridLayout pinKeypad = ViewBindings.findChildViewById(rootView, id);
      if (pinKeypad == null) {
        break missingId;
      }

      id = R.id.pinLock;
      TextView pinLock = ViewBindings.findChildViewById(rootView, id);
      if (pinLock == null) {
        break missingId;
      }

      id = R.id.pinTitle;
      TextView pinTitle = ViewBindings.findChildViewById(rootView, id);
      if (pinTitle == null) {
        break missingId;
      }

      // rootView is cast to LinearLayout only after all 22 lookups pass, so a root of another type
      // that still holds every id fails here with ClassCastException rather than with a missing-id
      // message.
      return new DialogPhonePinBinding((LinearLayout) rootView, pinBackspace, pinCancel, pinDesc,
          pinDot1, pinDot2, pinDot3, pinDot4, pinDots, pinError, pinKey0, pinKey1, pinKey2, pinKey3,
          pinKey4, pinKey5, pinKey6, pinKey7, pinKey8, pinKey9, pinKeypad, pinLock, pinTitle);
    }
    // id still holds the value set just before the failed lookup; if pinKey5 is absent, pinKey0 to
    // pinKey4 were found and the message names pinKey5's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
