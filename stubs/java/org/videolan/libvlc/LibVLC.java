// Stand-in for libVLC (the native VLC engine cannot load on the JVM): the engine handle. Its
// options are accepted and ignored; the MediaPlayers made from it play by reporting events.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
  public LibVLC(Context context, List<String> options) {}

  /** Nothing native is held, so nothing is freed. */
  public void release() {}
}
