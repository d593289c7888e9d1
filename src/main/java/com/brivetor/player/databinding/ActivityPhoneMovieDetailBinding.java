/*
 * Binds the activity_phone_movie_detail layout to typed fields under a FrameLayout root: sixteen
 * children, namely image views, a progress bar, a back ImageButton, text views and a FrameLayout
 * container. Callers inflate or bind; bind resolves each child in a fixed order, throws on the
 * first one missing, and only then runs the private constructor. btnPlayMovie and btnFavoriteMovie
 * are typed as TextView, so callers get only TextView methods on them, whatever subclass the
 * layout declares.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

/**
 * Final, with a private constructor, so bind is the only way to obtain an instance and every field
 * is non-null once it exists.
 */
public final class ActivityPhoneMovieDetailBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout adNative;

  @NonNull
  public final TextView btnFavoriteMovie;

  @NonNull
  public final ImageButton btnMovieBack;

  @NonNull
  public final TextView btnPlayMovie;

  @NonNull
  public final ImageView movieBackdrop;

  @NonNull
  public final TextView movieCast;

  @NonNull
  public final TextView movieDirector;

  @NonNull
  public final TextView movieDuration;

  @NonNull
  public final TextView movieError;

  @NonNull
  public final TextView movieGenre;

  @NonNull
  public final TextView moviePlot;

  @NonNull
  public final ImageView moviePoster;

  @NonNull
  public final ProgressBar movieProgress;

  @NonNull
  public final TextView movieRating;

  @NonNull
  public final TextView movieReleaseDate;

  @NonNull
  public final TextView movieTitle;

  /**
   * Only bind calls this, after every lookup has succeeded; the argument order must match the
   * field order.
   */
  private ActivityPhoneMovieDetailBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout adNative, @NonNull TextView btnFavoriteMovie,
      @NonNull ImageButton btnMovieBack, @NonNull TextView btnPlayMovie,
      @NonNull ImageView movieBackdrop, @NonNull TextView movieCast,
      @NonNull TextView movieDirector, @NonNull TextView movieDuration,
      @NonNull TextView movieError, @NonNull TextView movieGenre, @NonNull TextView moviePlot,
      @NonNull ImageView moviePoster, @NonNull ProgressBar movieProgress,
      @NonNull TextView movieRating, @NonNull TextView movieReleaseDate,
      @NonNull TextView movieTitle) {
    this.rootView = rootView;
    this.adNative = adNative;
    this.btnFavoriteMovie = btnFavoriteMovie;
    this.btnMovieBack = btnMovieBack;
    this.btnPlayMovie = btnPlayMovie;
    this.movieBackdrop = movieBackdrop;
    this.movieCast = movieCast;
    this.movieDirector = movieDirector;
    this.movieDuration = movieDuration;
    this.movieError = movieError;
    this.movieGenre = movieGenre;
    this.moviePlot = moviePlot;
    this.moviePoster = moviePoster;
    this.movieProgress = movieProgress;
    this.movieRating = movieRating;
    this.movieReleaseDate = movieReleaseDate;
    this.movieTitle = movieTitle;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root and not parent; attaching,
    // when asked for, happens in the next step.
    View root = inflater.inflate(R.layout.activity_phone_movie_detail, parent, false);
    // Requires a non-null parent when attachToParent is true, otherwise addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneMovieDetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.adNative;
      FrameLayout adNative = ViewBindings.findChildViewById(rootView, id);
      if (adNative == null) {
        break missingId;
      }

      id = R.id.btnFavoriteMovie;
      // Declared as TextView, so any TextView subclass with this ID, a Button included, passes the
      // lookup.
      TextView btnFavoriteMovie = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoriteMovie == null) {
        break missingId;
      }

      id = R.id.btnMovieBack;
      ImageButton btnMovieBack = ViewBindings.findChildViewById(rootView, id);
      if (btnMovieBack == null) {
        break missingId;
      }

      id = R.id.btnPlayMovie;
      TextView btnPlayMovie = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayMovie == null) {
        break missingId;
      }

      id = R.id.movieBackdrop;
      ImageView movieBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (movieBackdrop == null) {
        break missingId;
      }

      id = R.id.movieCast;
      TextView movieCast = ViewBindings.findChildViewById(rootView, id);
      if (movieCast == null) {
        break missingId;
      }

      id = R.id.movieDirector;
      TextView movieDirector = ViewBindings.findChildViewById(rootView, id);
      if (movieDirector == null) {
        break missingId;
      }

      id = R.id.movieDuration;
      TextView movieDuration = ViewBindings.findChildViewById(rootView, id);
      if (movieDuration == null) {
        break missingId;
      }

      id = R.id.movieError;
      TextView movieError = ViewBindings.findChildViewById(rootView, id);
      if (movieError == null) {
        break missingId;
      }

      id = R.id.movieGenre;
      TextView movieGenre = ViewBindings.findChildViewById(rootView, id);
      if (movieGenre == null) {
        break missingId;
      }

      id = R.id.moviePlot;
      TextView moviePlot = ViewBindings.findChildViewById(rootView, id);
      if (moviePlot == null) {
        break missingId;
      }

      id = R.id.moviePoster;
      ImageView moviePoster = ViewBindings.findChildViewById(rootView, id);
      if (moviePoster == null) {
        break missingId;
      }

      // A ProgressBar found under this ID is required like every other child; leaving it out of
      // the layout makes bind throw instead of returning.
      id = R.id.movieProgress;
      ProgressBar movieProgress = ViewBindings.findChildViewById(rootView, id);
      if (movieProgress == null) {
        break missingId;
      }

      id = R.id.movieRating;
      TextView movieRating = ViewBindings.findChildViewById(rootView, id);
      if (movieRating == null) {
        break missingId;
      }

      id = R.id.movieReleaseDate;
      TextView movieReleaseDate = ViewBindings.findChildViewById(rootView, id);
      if (movieReleaseDate == null) {
        break missingId;
      }

      id = R.id.movieTitle;
      TextView movieTitle = ViewBindings.findChildViewById(rootView, id);
      if (movieTitle == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned non-null views.
      return new ActivityPhoneMovieDetailBinding((FrameLayout) rootView, adNative,
          btnFavoriteMovie, btnMovieBack, btnPlayMovie, movieBackdrop, movieCast, movieDirector,
          movieDuration, movieError, movieGenre, moviePlot, moviePoster, movieProgress, movieRating,
          movieReleaseDate, movieTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name of the first failed ID, for example the ID for
    // movieTitle when it alone is absent, since that check runs last.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
