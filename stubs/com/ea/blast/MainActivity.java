// Stand-in for the game engine's base Activity, which is not part of this project. It only gives
// the game layout that the engine draws into.
package com.ea.blast;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

  public static MainActivity instance;

  protected FrameLayout mFrameLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mFrameLayout = new FrameLayout(this);
    setContentView(mFrameLayout);
  }
}
