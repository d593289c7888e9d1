// Stand-in for libVLC (the native VLC engine cannot load on the JVM): the video surface layout, a
// plain FrameLayout. Nothing is rendered into it.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
  public VLCVideoLayout(Context context) {
    super(context);
  }
}
