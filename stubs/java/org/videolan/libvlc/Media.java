// Stand-in for libVLC (the native VLC engine cannot load on the JVM): a media to play, known only
// by its address. Decoder and input options are accepted and ignored.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
  final Uri uri;

  public Media(LibVLC libVlc, Uri uri) {
    this.uri = uri;
  }

  public void setHWDecoderEnabled(boolean enabled, boolean force) {}

  public void addOption(String option) {}

  /** Nothing native is held, so nothing is freed; a player that was given this media keeps it. */
  public void release() {}
}
