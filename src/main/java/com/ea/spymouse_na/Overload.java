package com.ea.spymouse_na;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Warns the player once the content is ready when the system is low on memory.
 */
public class Overload {

  public static void check(Activity activity) {
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    am.getMemoryInfo(mi);
    if (mi.lowMemory) {
      new AlertDialog.Builder(activity)
          .setMessage("Your device is low on memory. Close other applications to let the game run smoothly.")
          .setPositiveButton("Ok", null)
          .show();
    }
  }
}
