// Stand-in for libVLC (the native VLC engine cannot load on the JVM): holds the video track type
// the app reads. Nothing is decoded here, so the stand-in player never reports a video track.
package org.videolan.libvlc.interfaces;

public interface IMedia {
  class VideoTrack {
    public int frameRateNum;
    public int frameRateDen;
  }
}
