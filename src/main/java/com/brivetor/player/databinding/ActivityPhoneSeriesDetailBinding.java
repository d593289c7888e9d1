/*
 * Collects the views of the phone series-detail layout into one object, so callers reach each
 * child through a typed final field instead of looking it up again. Both inflate overloads build
 * the view tree and pass its root to bind. bind finds all seventeen required children under that
 * root and then calls the private constructor. Because that constructor runs only after every
 * lookup succeeds, every instance holds non-null references. A layout missing any of the children
 * fails in bind with a NullPointerException naming the view.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ActivityPhoneSeriesDetailBinding {
  /**
   * Kept private and exposed only through getRoot. bind casts the root to FrameLayout, so a layout
   * whose top element is another class fails there with a ClassCastException instead of producing
   * an instance.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is final and set once in the constructor. findChildViewById is generic, so a
   * view with this id that is not a FrameLayout throws a ClassCastException at its assignment in
   * bind rather than returning null.
   */
  @NonNull
  public final FrameLayout adNative;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageButton btnFollow;

  @NonNull
  public final ImageView detailBackdrop;

  @NonNull
  public final TextView detailCast;

  @NonNull
  public final ScrollView detailContent;

  @NonNull
  public final TextView detailDirector;

  @NonNull
  public final TextView detailError;

  @NonNull
  public final TextView detailGenre;

  @NonNull
  public final TextView detailMeta;

  @NonNull
  public final TextView detailPlot;

  @NonNull
  public final ImageView detailPoster;

  @NonNull
  public final ProgressBar detailProgress;

  @NonNull
  public final TextView detailTitle;

  @NonNull
  public final LinearLayout episodeContainer;

  @NonNull
  public final LinearLayout seasonContainer;

  /**
   * Private, so instances come only from bind, directly or through inflate, which has already
   * checked every argument for null.
   */
  private ActivityPhoneSeriesDetailBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout adNative, @NonNull ImageButton btnBack, @NonNull ImageButton btnFavorite,
      @NonNull ImageButton btnFollow, @NonNull ImageView detailBackdrop,
      @NonNull TextView detailCast, @NonNull ScrollView detailContent,
      @NonNull TextView detailDirector, @NonNull TextView detailError,
      @NonNull TextView detailGenre, @NonNull TextView detailMeta, @NonNull TextView detailPlot,
      @NonNull ImageView detailPoster, @NonNull ProgressBar detailProgress,
      @NonNull TextView detailTitle, @NonNull LinearLayout episodeContainer,
      @NonNull LinearLayout seasonContainer) {
    this.rootView = rootView;
    this.adNative = adNative;
    this.btnBack = btnBack;
    this.btnFavorite = btnFavorite;
    this.btnFollow = btnFollow;
    this.detailBackdrop = detailBackdrop;
    this.detailCast = detailCast;
    this.detailContent = detailContent;
    this.detailDirector = detailDirector;
    this.detailError = detailError;
    this.detailGenre = detailGenre;
    this.detailMeta = detailMeta;
    this.detailPlot = detailPlot;
    this.detailPoster = detailPoster;
    this.detailProgress = detailProgress;
    this.detailTitle = detailTitle;
    this.episodeContainer = episodeContainer;
    this.seasonContainer = seasonContainer;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attach, so the returned root is detached and the caller must add
   * getRoot() itself.
   */
  @NonNull
  public static ActivityPhoneSeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneSeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching, so the inflater returns the layout's
    // own root rather than the parent and bind searches the right tree. The parent is still passed
    // so the root's layout params are built for that container.
    View root = inflater.inflate(R.layout.activity_phone_series_detail, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a failed lookup throws with the root already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneSeriesDetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by name.
    int id;
    // Each failed check breaks out of this labeled block to the shared error path below. id always
    // holds the id of the lookup that just ran. For example, if btnFavorite is absent, adNative
    // and btnBack pass, id is R.id.btnFavorite at the break, and only that name is reported even
    // when later views are also missing.
    missingId: {
      id = R.id.adNative;
      FrameLayout adNative = ViewBindings.findChildViewById(rootView, id);
      if (adNative == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btnFollow;
      ImageButton btnFollow = ViewBindings.findChildViewById(rootView, id);
      if (btnFollow == null) {
        break missingId;
      }

      id = R.id.detailBackdrop;
      ImageView detailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (detailBackdrop == null) {
        break missingId;
      }

      id = R.id.detailCast;
      TextView detailCast = ViewBindings.findChildViewById(rootView, id);
      if (detailCast == null) {
        break missingId;
      }

      id = R.id.detailContent;
      ScrollView detailContent = ViewBindings.findChildViewById(rootView, id);
      if (detailContent == null) {
        break missingId;
      }

      id = R.id.detailDirector;
      TextView detailDirector = ViewBindings.findChildViewById(rootView, id);
      if (detailDirector == null) {
        break missingId;
      }

      id = R.id.detailError;
      TextView detailError = ViewBindings.findChildViewById(rootView, id);
      if (detailError == null) {
        break missingId;
      }

      id = R.id.detailGenre;
      TextView detailGenre = ViewBindings.findChildViewById(rootView, id);
      if (detailGenre == null) {
        break missingId;
      }

      id = R.id.detailMeta;
      TextView detailMeta = ViewBindings.findChildViewById(rootView, id);
      if (detailMeta == null) {
        break missingId;
      }

      id = R.id.detailPlot;
      TextView detailPlot = ViewBindings.findChildViewById(rootView, id);
      if (detailPlot == null) {
        break missingId;
      }

      id = R.id.detailPoster;
      ImageView detailPoster = ViewBindings.findChildViewById(rootView, id);
      if (detailPoster == null) {
        break missingId;
      }

      id = R.id.detailProgress;
      ProgressBar detailProgress = ViewBindings.findChildViewById(rootView, id);
      if (detailProgress == null) {
        break missingId;
      }

      id = R.id.detailTitle;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      id = R.id.episodeContainer;
      LinearLayout episodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (episodeContainer == null) {
        break missingId;
      }

      id = R.id.seasonContainer;
      LinearLayout seasonContainer = ViewBindings.findChildViewById(rootView, id);
      if (seasonContainer == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null. A root that is not a
      // FrameLayout throws a ClassCastException at this cast.
      return new ActivityPhoneSeriesDetailBinding((FrameLayout) rootView, adNative, btnBack,
          btnFavorite, btnFollow, detailBackdrop, detailCast, detailContent, detailDirector,
          detailError, detailGenre, detailMeta, detailPlot, detailPoster, detailProgress,
          detailTitle, episodeContainer, seasonContainer);
    }
    // getResourceName turns the numeric id left from the failed lookup into a name of the form
    // package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
