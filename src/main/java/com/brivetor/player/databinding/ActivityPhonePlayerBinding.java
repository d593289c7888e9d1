/*
 * Holds typed references to the views of the activity_phone_player layout, so callers can reach
 * each view without repeated findViewById calls. Both inflate methods inflate that layout and pass
 * its root to bind. bind resolves each required id in turn, stops at the first id not found under
 * the root, and throws a NullPointerException that names it. Only when every id resolves does bind
 * call the private constructor, so a constructed instance never holds a null field. The root
 * itself must be a FrameLayout; it is stored twice, as the private rootView returned by getRoot
 * and as the public rootContainer.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

/** @noinspection ALL*/
public final class ActivityPhonePlayerBinding {
  /**
   * The root passed to bind, kept private and exposed only through getRoot; it is the same object
   * as rootContainer.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field from here on except rootContainer is a descendant of the root found by its
   * id in bind. Its declared type must match the class the layout uses for that id, or the
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final FrameLayout bottomControls;

  @NonNull
  public final TextView btnAspectRatio;

  @NonNull
  public final TextView btnAudioTracks;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnCast;

  @NonNull
  public final ImageButton btnCloseEpg;

  @NonNull
  public final ImageButton btnCloseQuickChannels;

  @NonNull
  public final TextView btnEpg;

  @NonNull
  public final ImageView btnExternalPlayer;

  @NonNull
  public final TextView btnLock;

  @NonNull
  public final TextView btnNextChannel;

  @NonNull
  public final ImageView btnPip;

  @NonNull
  public final ImageView btnPlayPause;

  @NonNull
  public final TextView btnPrevChannel;

  @NonNull
  public final ImageView btnQuickChannels;

  @NonNull
  public final ImageView btnRecall;

  /**
   * Declared as a FrameLayout rather than a button class, so the layout's view under this id must
   * be a FrameLayout or a subclass of it; the same holds for btnSeekForward.
   */
  @NonNull
  public final FrameLayout btnSeekBack;

  @NonNull
  public final FrameLayout btnSeekForward;

  @NonNull
  public final ImageView btnSendToTv;

  @NonNull
  public final ImageView btnSleep;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final ImageView btnStreamInfo;

  @NonNull
  public final TextView btnSubtitles;

  @NonNull
  public final ImageView btnUnlock;

  @NonNull
  public final TextView doubleTapSeekLeft;

  @NonNull
  public final TextView doubleTapSeekRight;

  @NonNull
  public final LinearLayout epgPanel;

  @NonNull
  public final EditText etQuickChannelSearch;

  @NonNull
  public final ImageView gestureBrightnessIcon;

  @NonNull
  public final TextView gestureBrightnessText;

  @NonNull
  public final LinearLayout gestureIndicator;

  /**
   * Typed as plain View, so any view class under this id passes the lookup; code that needs a
   * narrower type must cast it itself.
   */
  @NonNull
  public final View gestureLevelFill;

  @NonNull
  public final FrameLayout gestureLevelTrack;

  @NonNull
  public final TextView gestureSeekText;

  @NonNull
  public final ImageView gestureVolumeIcon;

  @NonNull
  public final TextView gestureVolumeText;

  /**
   * Also typed as plain View, so the lookup for this id accepts any view class.
   */
  @NonNull
  public final View lockOverlay;

  @NonNull
  public final SeekBar playerSeekBar;

  /**
   * Comes from the Media3 UI library; the layout must declare this id as that class or a subclass
   * for the cast in bind to succeed.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final LinearLayout quickChannelDrawer;

  @NonNull
  public final FrameLayout quickChannelDrawerOverlay;

  /**
   * Not looked up by id: bind sets it to the root cast to FrameLayout, so it refers to the same
   * object that getRoot returns.
   */
  @NonNull
  public final FrameLayout rootContainer;

  @NonNull
  public final RecyclerView rvEpgList;

  @NonNull
  public final RecyclerView rvQuickChannels;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvCurrentProgram;

  @NonNull
  public final TextView tvNextProgram;

  @NonNull
  public final TextView tvPlayerDuration;

  @NonNull
  public final TextView tvPlayerPosition;

  @NonNull
  public final TextView tvProgramTime;

  @NonNull
  public final TextView tvQuickChannelTitle;

  @NonNull
  public final TextView tvResBadge;

  /**
   * Only bind calls this. It stores each reference as given and does no checks of its own, so the
   * argument order must match this parameter list exactly. Many neighbouring parameters share a
   * type, so a swapped pair would still compile but would bind views to the wrong fields.
   */
  private ActivityPhonePlayerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout bottomControls, @NonNull TextView btnAspectRatio,
      @NonNull TextView btnAudioTracks, @NonNull ImageView btnBack, @NonNull ImageView btnCast,
      @NonNull ImageButton btnCloseEpg, @NonNull ImageButton btnCloseQuickChannels,
      @NonNull TextView btnEpg, @NonNull ImageView btnExternalPlayer, @NonNull TextView btnLock,
      @NonNull TextView btnNextChannel, @NonNull ImageView btnPip, @NonNull ImageView btnPlayPause,
      @NonNull TextView btnPrevChannel, @NonNull ImageView btnQuickChannels,
      @NonNull ImageView btnRecall, @NonNull FrameLayout btnSeekBack,
      @NonNull FrameLayout btnSeekForward, @NonNull ImageView btnSendToTv,
      @NonNull ImageView btnSleep, @NonNull TextView btnSpeed, @NonNull ImageView btnStreamInfo,
      @NonNull TextView btnSubtitles, @NonNull ImageView btnUnlock,
      @NonNull TextView doubleTapSeekLeft, @NonNull TextView doubleTapSeekRight,
      @NonNull LinearLayout epgPanel, @NonNull EditText etQuickChannelSearch,
      @NonNull ImageView gestureBrightnessIcon, @NonNull TextView gestureBrightnessText,
      @NonNull LinearLayout gestureIndicator, @NonNull View gestureLevelFill,
      @NonNull FrameLayout gestureLevelTrack, @NonNull TextView gestureSeekText,
      @NonNull ImageView gestureVolumeIcon, @NonNull TextView gestureVolumeText,
      @NonNull View lockOverlay, @NonNull SeekBar playerSeekBar, @NonNull PlayerView playerView,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout progressContainer,
      @NonNull LinearLayout quickChannelDrawer,
      @NonNull FrameLayout quickChannelDrawerOverlay, @NonNull FrameLayout rootContainer,
      @NonNull RecyclerView rvEpgList, @NonNull RecyclerView rvQuickChannels,
      @NonNull LinearLayout topBar, @NonNull TextView tvChannelName, @NonNull TextView tvClock,
      @NonNull TextView tvCurrentProgram, @NonNull TextView tvNextProgram,
      @NonNull TextView tvPlayerDuration, @NonNull TextView tvPlayerPosition,
      @NonNull TextView tvProgramTime, @NonNull TextView tvQuickChannelTitle,
      @NonNull TextView tvResBadge) {
    // Every field is final and set once here, so a binding's references never change; binding a
    // different view hierarchy needs a new instance from bind.
    this.rootView = rootView;
    this.bottomControls = bottomControls;
    this.btnAspectRatio = btnAspectRatio;
    this.btnAudioTracks = btnAudioTracks;
    this.btnBack = btnBack;
    this.btnCast = btnCast;
    this.btnCloseEpg = btnCloseEpg;
    this.btnCloseQuickChannels = btnCloseQuickChannels;
    this.btnEpg = btnEpg;
    this.btnExternalPlayer = btnExternalPlayer;
    this.btnLock = btnLock;
    this.btnNextChannel = btnNextChannel;
    this.btnPip = btnPip;
    this.btnPlayPause = btnPlayPause;
    this.btnPrevChannel = btnPrevChannel;
    this.btnQuickChannels = btnQuickChannels;
    this.btnRecall = btnRecall;
    this.btnSeekBack = btnSeekBack;
    this.btnSeekForward = btnSeekForward;
    this.btnSendToTv = btnSendToTv;
    this.btnSleep = btnSleep;
    this.btnSpeed = btnSpeed;
    this.btnStreamInfo = btnStreamInfo;
    this.btnSubtitles = btnSubtitles;
    this.btnUnlock = btnUnlock;
    this.doubleTapSeekLeft = doubleTapSeekLeft;
    this.doubleTapSeekRight = doubleTapSeekRight;
    this.epgPanel = epgPanel;
    this.etQuickChannelSearch = etQuickChannelSearch;
    this.gestureBrightnessIcon = gestureBrightnessIcon;
    this.gestureBrightnessText = gestureBrightnessText;
    this.gestureIndicator = gestureIndicator;
    this.gestureLevelFill = gestureLevelFill;
    this.gestureLevelTrack = gestureLevelTrack;
    this.gestureSeekText = gestureSeekText;
    this.gestureVolumeIcon = gestureVolumeIcon;
    this.gestureVolumeText = gestureVolumeText;
    this.lockOverlay = lockOverlay;
    this.playerSeekBar = playerSeekBar;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.quickChannelDrawer = quickChannelDrawer;
    this.quickChannelDrawerOverlay = quickChannelDrawerOverlay;
    this.rootContainer = rootContainer;
    this.rvEpgList = rvEpgList;
    this.rvQuickChannels = rvQuickChannels;
    this.topBar = topBar;
    this.tvChannelName = tvChannelName;
    this.tvClock = tvClock;
    this.tvCurrentProgram = tvCurrentProgram;
    this.tvNextProgram = tvNextProgram;
    this.tvPlayerDuration = tvPlayerDuration;
    this.tvPlayerPosition = tvPlayerPosition;
    this.tvProgramTime = tvProgramTime;
    this.tvQuickChannelTitle = tvQuickChannelTitle;
    this.tvResBadge = tvResBadge;
  }

  /**
   * Returns the top-level FrameLayout that contains all the bound children; callers add or display
   * this view, not the individual fields.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment. With no parent, the inflater cannot build LayoutParams for
   * the root from its layout_ attributes. A missing view still makes bind throw.
   */
  @NonNull
  public static ActivityPhonePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhonePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching, so the inflater returns the layout's own
    // root and not the parent, which bind needs. A non-null parent is still used to build the
    // root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_phone_player, parent, false);
    // If attachToParent is true and parent is null, this reaches addView on null and throws a
    // NullPointerException, so callers that attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if bind throws over a missing view, the root has already
    // been added to the parent.
    return bind(root);
  }

  /**
   * Accepts any root, not just one inflated by this class, as long as it is a FrameLayout that
   * contains every listed id.
   */
  @NonNull
  public static ActivityPhonePlayerBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one ends the lookup with its id.
    int id;
    // Each break leaves this labelled block, skips the return, and falls through to the error path
    // with id still holding the id that failed. The checks run in field-name order, so if both
    // btnCast and tvClock were absent, the message would name btnCast.
    missingId: {
      id = R.id.bottomControls;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // instead of throwing when the id is absent. The typed local causes a cast of whatever view
      // it finds.
      FrameLayout bottomControls = ViewBindings.findChildViewById(rootView, id);
      if (bottomControls == null) {
        break missingId;
      }

      id = R.id.btnAspectRatio;
      TextView btnAspectRatio = ViewBindings.findChildViewById(rootView, id);
      if (btnAspectRatio == null) {
        break missingId;
      }

      id = R.id.btnAudioTracks;
      TextView btnAudioTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTracks == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCast;
      ImageView btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btnCloseEpg;
      ImageButton btnCloseEpg = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseEpg == null) {
        break missingId;
      }

      id = R.id.btnCloseQuickChannels;
      ImageButton btnCloseQuickChannels = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseQuickChannels == null) {
        break missingId;
      }

      id = R.id.btnEpg;
      TextView btnEpg = ViewBindings.findChildViewById(rootView, id);
      if (btnEpg == null) {
        break missingId;
      }

      id = R.id.btnExternalPlayer;
      ImageView btnExternalPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnExternalPlayer == null) {
        break missingId;
      }

      id = R.id.btnLock;
      TextView btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnNextChannel;
      TextView btnNextChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnNextChannel == null) {
        break missingId;
      }

      id = R.id.btnPip;
      ImageView btnPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageView btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btnPrevChannel;
      TextView btnPrevChannel = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevChannel == null) {
        break missingId;
      }

      id = R.id.btnQuickChannels;
      ImageView btnQuickChannels = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickChannels == null) {
        break missingId;
      }

      id = R.id.btnRecall;
      ImageView btnRecall = ViewBindings.findChildViewById(rootView, id);
      if (btnRecall == null) {
        break missingId;
      }

      // Looked up as a FrameLayout, so a plain button class under this id would fail the cast at
      // this assignment, before the null check runs.
      id = R.id.btnSeekBack;
      FrameLayout btnSeekBack = ViewBindings.findChildViewById(rootView, id);
      if (btnSeekBack == null) {
        break missingId;
      }

      id = R.id.btnSeekForward;
      FrameLayout btnSeekForward = ViewBindings.findChildViewById(rootView, id);
      if (btnSeekForward == null) {
        break missingId;
      }

      id = R.id.btnSendToTv;
      ImageView btnSendToTv = ViewBindings.findChildViewById(rootView, id);
      if (btnSendToTv == null) {
        break missingId;
      }

      id = R.id.btnSleep;
      ImageView btnSleep = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btnStreamInfo;
      ImageView btnStreamInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnStreamInfo == null) {
        break missingId;
      }

      id = R.id.btnSubtitles;
      TextView btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      ImageView btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.doubleTapSeekLeft;
      TextView doubleTapSeekLeft = ViewBindings.findChildViewById(rootView, id);
      if (doubleTapSeekLeft == null) {
        break missingId;
      }

      id = R.id.doubleTapSeekRight;
      TextView doubleTapSeekRight = ViewBindings.findChildViewById(rootView, id);
      if (doubleTapSeekRight == null) {
        break missingId;
      }

      id = R.id.epgPanel;
      LinearLayout epgPanel = ViewBindings.findChildViewById(rootView, id);
      if (epgPanel == null) {
        break missingId;
      }

      id = R.id.etQuickChannelSearch;
      EditText etQuickChannelSearch = ViewBindings.findChildViewById(rootView, id);
      if (etQuickChannelSearch == null) {
        break missingId;
      }

      id = R.id.gestureBrightnessIcon;
      ImageView gestureBrightnessIcon = ViewBindings.findChildViewById(rootView, id);
      if (gestureBrightnessIcon == null) {
        break missingId;
      }

      id = R.id.gestureBrightnessText;
      TextView gestureBrightnessText = ViewBindings.findChildViewById(rootView, id);
      if (gestureBrightnessText == null) {
        break missingId;
      }

      id = R.id.gestureIndicator;
      LinearLayout gestureIndicator = ViewBindings.findChildViewById(rootView, id);
      if (gestureIndicator == null) {
        break missingId;
      }

      // The local is a plain View, so this lookup involves no narrowing cast and cannot fail on
      // the view's class, only on its absence.
      id = R.id.gestureLevelFill;
      View gestureLevelFill = ViewBindings.findChildViewById(rootView, id);
      if (gestureLevelFill == null) {
        break missingId;
      }

      id = R.id.gestureLevelTrack;
      FrameLayout gestureLevelTrack = ViewBindings.findChildViewById(rootView, id);
      if (gestureLevelTrack == null) {
        break missingId;
      }

      id = R.id.gestureSeekText;
      TextView gestureSeekText = ViewBindings.findChildViewById(rootView, id);
      if (gestureSeekText == null) {
        break missingId;
      }

      id = R.id.gestureVolumeIcon;
      ImageView gestureVolumeIcon = ViewBindings.findChildViewById(rootView, id);
      if (gestureVolumeIcon == null) {
        break missingId;
      }

      id = R.id.gestureVolumeText;
      TextView gestureVolumeText = ViewBindings.findChildViewById(rootView, id);
      if (gestureVolumeText == null) {
        break missingId;
      }

      id = R.id.lockOverlay;
      View lockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }

      id = R.id.playerSeekBar;
      SeekBar playerSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (playerSeekBar == null) {
        break missingId;
      }

      // The Media3 view is found and checked the same way as the platform widgets.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.quickChannelDrawer;
      LinearLayout quickChannelDrawer = ViewBindings.findChildViewById(rootView, id);
      if (quickChannelDrawer == null) {
        break missingId;
      }

      id = R.id.quickChannelDrawerOverlay;
      FrameLayout quickChannelDrawerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (quickChannelDrawerOverlay == null) {
        break missingId;
      }

      // No lookup is made here, because the container is the root itself and findChildViewById
      // never matches the root. The cast throws a ClassCastException if the root is not a
      // FrameLayout, which happens only after all earlier checks have passed.
      FrameLayout rootContainer = (FrameLayout) rootView;

      id = R.id.rvEpgList;
      RecyclerView rvEpgList = ViewBindings.findChildViewById(rootView, id);
      if (rvEpgList == null) {
        break missingId;
      }

      id = R.id.rvQuickChannels;
      RecyclerView rvQuickChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvQuickChannels == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvChannelName;
      TextView tvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (tvChannelName == null) {
        break missingId;
      }

      id = R.id.tvClock;
      TextView tvClock = ViewBindings.findChildViewById(rootView, id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tvCurrentProgram;
      TextView tvCurrentProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentProgram == null) {
        break missingId;
      }

      id = R.id.tvNextProgram;
      TextView tvNextProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvNextProgram == null) {
        break missingId;
      }

      id = R.id.tvPlayerDuration;
      TextView tvPlayerDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerDuration == null) {
        break missingId;
      }

      id = R.id.tvPlayerPosition;
      TextView tvPlayerPosition = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerPosition == null) {
        break missingId;
      }

      id = R.id.tvProgramTime;
      TextView tvProgramTime = ViewBindings.findChildViewById(rootView, id);
      if (tvProgramTime == null) {
        break missingId;
      }

      id = R.id.tvQuickChannelTitle;
      TextView tvQuickChannelTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickChannelTitle == null) {
        break missingId;
      }

      // This is the last check. Once it passes, control reaches the return below and the error
      // path after the block is never taken.
      id = R.id.tvResBadge;
      TextView tvResBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvResBadge == null) {
        break missingId;
      }

      // Reached only when every check above passed, so every argument is non-null. The root is
      // cast again here, so rootView and rootContainer hold the same reference.
      return new ActivityPhonePlayerBinding((FrameLayout) rootView, bottomControls, btnAspectRatio,
          btnAudioTracks, btnBack, btnCast, btnCloseEpg, btnCloseQuickChannels, btnEpg,
          btnExternalPlayer, btnLock, btnNextChannel, btnPip, btnPlayPause, btnPrevChannel,
          btnQuickChannels, btnRecall, btnSeekBack, btnSeekForward, btnSendToTv, btnSleep, btnSpeed,
          btnStreamInfo, btnSubtitles, btnUnlock, doubleTapSeekLeft, doubleTapSeekRight, epgPanel,
          etQuickChannelSearch, gestureBrightnessIcon, gestureBrightnessText, gestureIndicator,
          gestureLevelFill, gestureLevelTrack, gestureSeekText, gestureVolumeIcon,
          gestureVolumeText, lockOverlay, playerSeekBar, playerView, progressBar, progressContainer,
          quickChannelDrawer, quickChannelDrawerOverlay, rootContainer, rvEpgList, rvQuickChannels,
          topBar, tvChannelName, tvClock, tvCurrentProgram, tvNextProgram, tvPlayerDuration,
          tvPlayerPosition, tvProgramTime, tvQuickChannelTitle, tvResBadge);
    }
    // Converts the numeric id left by the failed check into its full resource name (package, type
    // and entry) so the message is readable. Control gets here only through a break.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws an unchecked exception, so callers of bind and inflate need no try block. The message
    // ends with the resource name resolved above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
