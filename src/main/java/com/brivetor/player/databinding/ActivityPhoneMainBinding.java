/*
 * Binds the activity_phone_main layout to typed fields: a FrameLayout root holding text views,
 * layouts, an ImageButton, a FrameLayout container and four tiles, each paired with a count label.
 * Either inflate overload leads into bind, which looks up eighteen children by ID and passes them,
 * plus the root, to the private constructor. Any absent child stops construction with a
 * NullPointerException that names its ID. phoneRoot and the view returned by getRoot are the same
 * object.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

/**
 * Instances are immutable: the private constructor sets every field once, and only bind creates
 * instances.
 */
public final class ActivityPhoneMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout adBanner;

  @NonNull
  public final ImageButton btnDashSettings;

  @NonNull
  public final TextView dashClock;

  @NonNull
  public final LinearLayout dashClockBox;

  @NonNull
  public final TextView dashDate;

  @NonNull
  public final TextView dashGift;

  @NonNull
  public final TextView dashPlaylistName;

  @NonNull
  public final TextView dashVersionText;

  @NonNull
  public final LinearLayout dashboardView;

  /**
   * Holds the same object as rootView; it is exposed as a public field alongside getRoot.
   */
  @NonNull
  public final FrameLayout phoneRoot;

  @NonNull
  public final LinearLayout tileGrid;

  @NonNull
  public final LinearLayout tileLibrary;

  @NonNull
  public final TextView tileLibraryCount;

  @NonNull
  public final LinearLayout tileLive;

  @NonNull
  public final TextView tileLiveCount;

  @NonNull
  public final LinearLayout tileMovies;

  @NonNull
  public final TextView tileMoviesCount;

  @NonNull
  public final LinearLayout tileSeries;

  @NonNull
  public final TextView tileSeriesCount;

  /**
   * Takes rootView and phoneRoot as separate parameters, but bind passes the same view for both.
   */
  private ActivityPhoneMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout adBanner,
      @NonNull ImageButton btnDashSettings, @NonNull TextView dashClock,
      @NonNull LinearLayout dashClockBox, @NonNull TextView dashDate, @NonNull TextView dashGift,
      @NonNull TextView dashPlaylistName, @NonNull TextView dashVersionText,
      @NonNull LinearLayout dashboardView, @NonNull FrameLayout phoneRoot,
      @NonNull LinearLayout tileGrid, @NonNull LinearLayout tileLibrary,
      @NonNull TextView tileLibraryCount, @NonNull LinearLayout tileLive,
      @NonNull TextView tileLiveCount, @NonNull LinearLayout tileMovies,
      @NonNull TextView tileMoviesCount, @NonNull LinearLayout tileSeries,
      @NonNull TextView tileSeriesCount) {
    this.rootView = rootView;
    this.adBanner = adBanner;
    this.btnDashSettings = btnDashSettings;
    this.dashClock = dashClock;
    this.dashClockBox = dashClockBox;
    this.dashDate = dashDate;
    this.dashGift = dashGift;
    this.dashPlaylistName = dashPlaylistName;
    this.dashVersionText = dashVersionText;
    this.dashboardView = dashboardView;
    this.phoneRoot = phoneRoot;
    this.tileGrid = tileGrid;
    this.tileLibrary = tileLibrary;
    this.tileLibraryCount = tileLibraryCount;
    this.tileLive = tileLive;
    this.tileLiveCount = tileLiveCount;
    this.tileMovies = tileMovies;
    this.tileMoviesCount = tileMoviesCount;
    this.tileSeries = tileSeries;
    this.tileSeriesCount = tileSeriesCount;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build matching layout parameters, but never attaches here;
    // that is done below so bind always receives the layout root itself.
    View root = inflater.inflate(R.layout.activity_phone_main, parent, false);
    // parent must be non-null when attachToParent is true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.adBanner;
      FrameLayout adBanner = ViewBindings.findChildViewById(rootView, id);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.btnDashSettings;
      ImageButton btnDashSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnDashSettings == null) {
        break missingId;
      }

      id = R.id.dashClock;
      TextView dashClock = ViewBindings.findChildViewById(rootView, id);
      if (dashClock == null) {
        break missingId;
      }

      id = R.id.dashClockBox;
      LinearLayout dashClockBox = ViewBindings.findChildViewById(rootView, id);
      if (dashClockBox == null) {
        break missingId;
      }

      id = R.id.dashDate;
      TextView dashDate = ViewBindings.findChildViewById(rootView, id);
      if (dashDate == null) {
        break missingId;
      }

      id = R.id.dashGift;
      TextView dashGift = ViewBindings.findChildViewById(rootView, id);
      if (dashGift == null) {
        break missingId;
      }

      id = R.id.dashPlaylistName;
      TextView dashPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (dashPlaylistName == null) {
        break missingId;
      }

      id = R.id.dashVersionText;
      TextView dashVersionText = ViewBindings.findChildViewById(rootView, id);
      if (dashVersionText == null) {
        break missingId;
      }

      id = R.id.dashboardView;
      LinearLayout dashboardView = ViewBindings.findChildViewById(rootView, id);
      if (dashboardView == null) {
        break missingId;
      }

      // Taken directly from rootView rather than looked up, so it needs no null check and can
      // never be the ID named in the error path.
      FrameLayout phoneRoot = (FrameLayout) rootView;

      id = R.id.tileGrid;
      LinearLayout tileGrid = ViewBindings.findChildViewById(rootView, id);
      if (tileGrid == null) {
        break missingId;
      }

      id = R.id.tileLibrary;
      LinearLayout tileLibrary = ViewBindings.findChildViewById(rootView, id);
      if (tileLibrary == null) {
        break missingId;
      }

      id = R.id.tileLibraryCount;
      TextView tileLibraryCount = ViewBindings.findChildViewById(rootView, id);
      if (tileLibraryCount == null) {
        break missingId;
      }

      id = R.id.tileLive;
      LinearLayout tileLive = ViewBindings.findChildViewById(rootView, id);
      if (tileLive == null) {
        break missingId;
      }

      id = R.id.tileLiveCount;
      TextView tileLiveCount = ViewBindings.findChildViewById(rootView, id);
      if (tileLiveCount == null) {
        break missingId;
      }

      id = R.id.tileMovies;
      LinearLayout tileMovies = ViewBindings.findChildViewById(rootView, id);
      if (tileMovies == null) {
        break missingId;
      }

      id = R.id.tileMoviesCount;
      TextView tileMoviesCount = ViewBindings.findChildViewById(rootView, id);
      if (tileMoviesCount == null) {
        break missingId;
      }

      id = R.id.tileSeries;
      LinearLayout tileSeries = ViewBindings.findChildViewById(rootView, id);
      if (tileSeries == null) {
        break missingId;
      }

      id = R.id.tileSeriesCount;
      TextView tileSeriesCount = ViewBindings.findChildViewById(rootView, id);
      if (tileSeriesCount == null) {
        break missingId;
      }

      // The first argument and phoneRoot are the same view, cast to FrameLayout a second time.
      return new ActivityPhoneMainBinding((FrameLayout) rootView, adBanner, btnDashSettings,
          dashClock, dashClockBox, dashDate, dashGift, dashPlaylistName, dashVersionText,
          dashboardView, phoneRoot, tileGrid, tileLibrary, tileLibraryCount, tileLive,
          tileLiveCount, tileMovies, tileMoviesCount, tileSeries, tileSeriesCount);
    }
    // id still holds the ID whose lookup failed; for example, if every check up to tileLive passed
    // and tileLiveCount is absent, the message names tileLiveCount.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
