package com.brivetor.player.player;

import callbacks.OnPreparedCallback;
import callbacks.OnErrorCallback;

/**
 * The common native video player interface.
 */
public interface NativePlayer {

    // ── Lifecycle ────────────────────────────────────────────────────────────

    void attach();

    void detach();

    void close();

    // ── Content ──────────────────────────────────────────────────────────────

    void open(String url);

    /**
     * Prepare is asynchronous, so its outcome arrives through one of the two callbacks rather than
     * a return value.
     */
    void prepareAsync(OnPreparedCallback onComplete, OnErrorCallback onError);

    // ── Transport ────────────────────────────────────────────────────────────

    void play();

    void pause();

    void stop();

    /**
     * The position is in milliseconds. Completion and failure use the same callback types as
     * prepareAsync.
     */
    void seekTo(long positionMs, OnPreparedCallback onComplete, OnErrorCallback onError);

    // ── Queries ──────────────────────────────────────────────────────────────

    long getCurrentTime();

    long getDuration();

    String getState();

    String getEngineName();

    String getTotalTrackInfoJson();

    String getCurrentStreamInfoJson();

    /** Select track [id] of [type]. */
    void setSelectTrack(String type, int id);

    void setSilentSubtitle(boolean silent);

    /**
     * Optional for implementers. DefaultImpls provides a body that ignores the value.
     */
    void setSubtitleDelay(long ms);

    /**
     * Optional like the subtitle delay, with a default that ignores the value.
     */
    void setAudioDelay(long ms);

    /** Set [name] to [value] on the underlying stream. */
    void setStreamingProperty(String name, String value);

    void setDisplayMethod(String method);

    // ── Event wiring ─────────────────────────────────────────────────────────

    void setEventListener(PlayerEventListener listener);

    /** No-op bodies of the optional delay setters. */
    final class DefaultImpls {
        /**
         * These are static, so the player is passed explicitly. Every argument is ignored.
         */
        public static void setSubtitleDelay(NativePlayer this_, long ms) {}
        public static void setAudioDelay(NativePlayer this_, long ms) {}
    }
}
