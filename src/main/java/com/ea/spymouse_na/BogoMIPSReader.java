package com.ea.spymouse_na;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the processor speed that the kernel reports, for the log.
 */
public class BogoMIPSReader {

  private static final String TAG = "SpyMouse";

  /**
   * Returns the first BogoMIPS value of /proc/cpuinfo (x86 writes "bogomips", Arm "BogoMIPS"), or
   * 0 where the file or the line is missing.
   */
  public static float readBogoMIPS() {
    try {
      BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.toLowerCase().startsWith("bogomips")) {
            float value = Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
            Log.i(TAG, "BogoMIPS=" + value);
            return value;
          }
        }
      } finally {
        reader.close();
      }
    } catch(Exception e) {
      Log.w(TAG, "Cannot read /proc/cpuinfo", e);
      return 0;
    }
    Log.w(TAG, "No BogoMIPS line in /proc/cpuinfo");
    return 0;
  }
}
