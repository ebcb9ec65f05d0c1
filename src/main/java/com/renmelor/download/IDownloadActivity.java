package com.renmelor.download;

/**
 * Gets the outcome of the content work: Activity.RESULT_OK when the content is in place at
 * assetPath, any other value when it was given up.
 */
public interface IDownloadActivity {
  void onResult(String assetPath, int result);
}
