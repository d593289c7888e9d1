package com.brivetor.player.player;

/**
 * Receives engine events once it is registered through NativePlayer.setEventListener.
 */
public interface PlayerEventListener {

    /** Subtitle text changed. */
    void onSubtitleChange(long type, String text);

    /** Current playhead advanced. */
    void onCurrentPlayTime(long timeMs);

    /** Some tracks could not be decoded. */
    void onUndecodableTracks();

    /** Stream buffering started. */
    void onBufferingStart();

    /** Buffering finished. */
    void onBufferingComplete();

    /** Engine reached end of stream. */
    void onStreamCompleted();

    /** Player error. */
    void onError(String reason);

    /** Measured video frame rate (fps). */
    void onVideoFrameRate(float fps);

    /** The active engine became [engine]. */
    void onEngineSwitched(String engine);

    /**
     * Only these two events have default bodies. An implementer must supply every other callback.
     */
    final class DefaultImpls {
        public static void onUndecodableTracks(PlayerEventListener this_) {}
        public static void onVideoFrameRate(PlayerEventListener this_, float fps) {}
    }
}
