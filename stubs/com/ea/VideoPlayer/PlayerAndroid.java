// Stand-in for the game engine's video player, which is not part of this project. It does nothing.
package com.ea.VideoPlayer;

import android.app.Activity;
import android.widget.FrameLayout;

public class PlayerAndroid {

  public static void Startup(Activity activity, FrameLayout layout) {}

  public static void Shutdown() {}
}
