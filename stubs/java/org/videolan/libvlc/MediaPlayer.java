// Stand-in for libVLC (the native VLC engine cannot load on the JVM): a player that decodes
// nothing and plays by reporting the events its listener waits for, on the main thread. play()
// reports Buffering 0 and 100, Playing (and Vout once views are attached), then TimeChanged every
// 500 ms as the clock runs; pause()/stop() report Paused/Stopped; setTime() moves the clock. A
// media without a scheme reports EncounteredError. The length is unknown (0, as for a live
// stream), so EndReached never comes. Tracks: one default audio track, no subtitles.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
  private static final long TICK_MS = 500;
  private static final TrackDescription[] AUDIO_TRACKS = {
    new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")
  };

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = this::tick;
  private EventListener listener;
  private Media media;
  private VLCVideoLayout layout;
  private ScaleType videoScale = ScaleType.SURFACE_BEST_FIT;
  private boolean started;
  private boolean playing;
  private long timeMs;
  private long clockAt;
  private int audioTrack = -1;
  private int spuTrack = -1;

  public MediaPlayer(LibVLC libVlc) {}

  public synchronized void setEventListener(EventListener listener) {
    this.listener = listener;
  }

  public synchronized Media getMedia() {
    return media;
  }

  public synchronized void setMedia(Media media) {
    this.media = media;
  }

  public synchronized void attachViews(VLCVideoLayout layout, Object displayManager,
      boolean subtitles, boolean textureView) {
    this.layout = layout;
  }

  public synchronized void detachViews() {
    layout = null;
  }

  public synchronized ScaleType getVideoScale() {
    return videoScale;
  }

  public synchronized void setVideoScale(ScaleType scale) {
    videoScale = scale;
  }

  public synchronized void play() {
    if (media == null || playing) return;
    if (!started) {
      String scheme = media.uri.getScheme();
      if (scheme == null || scheme.isEmpty()) {
        report(new Event(Event.EncounteredError, 0, 0));
        return;
      }
      started = true;
      timeMs = 0;
      audioTrack = 1;
      report(new Event(Event.Buffering, 0, 0));
      report(new Event(Event.Buffering, 100, 0));
    }
    playing = true;
    clockAt = SystemClock.uptimeMillis();
    report(new Event(Event.Playing, 0, 0));
    if (layout != null) report(new Event(Event.Vout, 0, 0));
    handler.post(tick);
  }

  public synchronized void pause() {
    if (!playing) return;
    timeMs = getTime();
    playing = false;
    handler.removeCallbacks(tick);
    report(new Event(Event.Paused, 0, 0));
  }

  public synchronized void stop() {
    if (!started) return;
    started = false;
    playing = false;
    timeMs = 0;
    audioTrack = -1;
    spuTrack = -1;
    handler.removeCallbacks(tick);
    report(new Event(Event.Stopped, 0, 0));
  }

  public synchronized void release() {
    handler.removeCallbacks(tick);
    started = false;
    playing = false;
    listener = null;
    media = null;
    layout = null;
  }

  public synchronized long getTime() {
    return playing ? timeMs + SystemClock.uptimeMillis() - clockAt : timeMs;
  }

  /** Seeks within a started media; a stopped player has no position to move. */
  public synchronized void setTime(long time) {
    if (!started) return;
    timeMs = Math.max(0, time);
    clockAt = SystemClock.uptimeMillis();
    report(new Event(Event.TimeChanged, 0, timeMs));
  }

  /** Nothing is demuxed, so the length stays unknown. */
  public long getLength() {
    return 0;
  }

  public IMedia.VideoTrack getCurrentVideoTrack() {
    return null;
  }

  public synchronized TrackDescription[] getAudioTracks() {
    return started ? AUDIO_TRACKS.clone() : null;
  }

  public TrackDescription[] getSpuTracks() {
    return null;
  }

  public synchronized int getAudioTrack() {
    return audioTrack;
  }

  /** Selects a listed track by id; an id that is not listed changes nothing. */
  public synchronized void setAudioTrack(int id) {
    if (!started) return;
    for (TrackDescription t : AUDIO_TRACKS) {
      if (t.id == id) audioTrack = id;
    }
  }

  public synchronized int getSpuTrack() {
    return spuTrack;
  }

  /** There are no subtitle tracks, so only -1 (off) can be selected. */
  public synchronized void setSpuTrack(int id) {
    if (id == -1) spuTrack = -1;
  }

  public void setAudioDelay(long delayUs) {}

  public void setSpuDelay(long delayUs) {}

  private synchronized void tick() {
    if (!playing) return;
    report(new Event(Event.TimeChanged, 0, getTime()));
    handler.postDelayed(tick, TICK_MS);
  }

  /** As in libVLC, an event goes to the listener set when it is raised, on the main thread. */
  private synchronized void report(Event event) {
    EventListener l = listener;
    if (l != null) handler.post(() -> l.onEvent(event));
  }

  public interface EventListener {
    void onEvent(Event event);
  }

  public static class Event {
    public static final int Playing = 1;
    public static final int Paused = 2;
    public static final int Stopped = 3;
    public static final int EndReached = 4;
    public static final int EncounteredError = 5;
    public static final int Buffering = 6;
    public static final int TimeChanged = 7;
    public static final int LengthChanged = 8;
    public static final int Vout = 9;

    public final int type;
    public final float buffering;
    public final long timeChanged;
    /** The length is never known here, so no LengthChanged carries one. */
    public final long lengthChanged = 0;

    Event(int type, float buffering, long timeChanged) {
      this.type = type;
      this.buffering = buffering;
      this.timeChanged = timeChanged;
    }
  }

  public static class TrackDescription {
    public final int id;
    public final String name;

    TrackDescription(int id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  public enum ScaleType {
    SURFACE_BEST_FIT,
    SURFACE_FIT_SCREEN,
    SURFACE_FILL
  }
}
