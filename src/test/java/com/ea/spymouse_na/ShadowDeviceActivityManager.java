package com.ea.spymouse_na;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Plays a device, which reports the memory of each process; Robolectric reports none. */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

  /** Each process uses pid kB of private dirty memory and twice that of PSS. */
  @Implementation
  protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
    Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
    for (int i = 0; i < pids.length; i++) {
      infos[i] = new Debug.MemoryInfo();
      infos[i].dalvikPrivateDirty = pids[i];
      infos[i].dalvikPss = 2 * pids[i];
    }
    return infos;
  }
}
