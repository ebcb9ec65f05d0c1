/*
 * Checks that external storage is mounted and has at least SpyMouseActivity.UNPACK_DATA_SIZE
 * megabytes free, then starts a worker thread that runs unpack and reports the outcome. unpack
 * reads a marker file holding an int version hash. A missing marker means a full install, a
 * different hash means an update pass, and a matching hash skips extraction. While entries are
 * extracted, a progress dialog created through the handler counts files, and its Back key sets the
 * shared userCancel flag that stops the loop. unpack returns null on success or an error message,
 * which run turns into an alert.
 */
package com.ea.spymouse_na;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.ea.spymouse_azn.R;
import com.renmelor.Query;
import com.renmelor.download.IDownloadActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the bundled data archive from the assets to the external data folder on a worker
 * thread, with UI work posted through the handler. Every outcome ends in
 * downloadActivity.onResult: RESULT_OK on success, or RESULT_CANCELED after an alert is dismissed.
 */
public class ContentUnzip implements Runnable {
  
  private static final String TAG = "ContentUnzip";
  
  /**
   * Maximum of the progress bar, in steps of one per extracted non-directory entry.
   */
  private static final int PACK_SIZE = 5350;

  /**
   * Marker file in the data folder, written only after a complete, uncancelled pass; it holds four
   * bytes from DataOutputStream.writeInt.
   */
  private static final String FLAG_UNPACK_DONE = "done";
  
  private Thread thr = null;
  private ProgressDialog progress = null;
  private Activity activity = null;
  private Handler handler = null;
  private IDownloadActivity downloadActivity = null;
  /**
   * Static and read by the posted alert runnable when it runs, so a later showAlert call before
   * that moment changes the text shown.
   */
  private static String errorMessage = null;
  /**
   * Volatile because the Back key sets it on the UI thread while the worker loop polls it.
   */
  private static volatile boolean userCancel = false;
  /**
   * True when the marker exists but holds a different hash; it selects the dialog message and
   * skips creating the data folder.
   */
  private static boolean checkingForUpdates = false;
  /**
   * Progress steps held back while the dialog is still null, then added in one call once it
   * exists.
   */
  private int increment;
  
  public ContentUnzip(Activity main, IDownloadActivity da, Handler hdr) {
    
    activity = main;
    downloadActivity = da;
    handler = hdr;

    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      showAlert("Storage card is not found. Please insert storage card and restart application.");
    } else {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      // Integer megabytes, e.g. 100,000 free blocks of 4096 bytes is 409,600,000 bytes, and
      // dividing by 1024 twice gives 390.
      long availableSize = availableBlocks * blockSize / 1024 / 1024;
      Log.d(TAG, "availableSize = " + availableSize);
      Log.d(TAG, "path=" + path.toString());
      Log.d(TAG, "available blocks=" + stat.getAvailableBlocks() + " total blocks=" + stat.getBlockCount() + " size=" + stat.getBlockSize());
      // If either check fails no thread starts, and the only way forward is the alert's Ok button.
      if (availableSize < SpyMouseActivity.UNPACK_DATA_SIZE) {
        showAlert("150MB is required for your game. Insert or clear space on your SD memory card.");
      } else {
        thr = new Thread(this);
        thr.start();
      }
    }
  }
  
  /**
   * Called from the constructor on the UI thread and from the worker thread; posting builds the
   * dialog on the handler's thread in both cases.
   */
  private void showAlert(String message) {
    errorMessage = message;
    
    handler.post(new Runnable() {
      
      @Override
      public void run() {
        try {
          Log.e(TAG, errorMessage);
          AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
          // Not cancelable, so Ok is the only way to close it and reach onResult.
          alt_bld.setMessage(errorMessage).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                handler.post(new Runnable() {
                  public void run() {
                    // Any result other than RESULT_OK makes the activity finish and kill the
                    // process, so dismissing an alert ends the app.
                    downloadActivity.onResult("", Activity.RESULT_CANCELED);
                  }
                });
              }
          });
          AlertDialog alert = alt_bld.create();
          alert.show();
        } catch(Exception e) {
          Log.e(TAG, "showAlert(" + errorMessage + ")", e); 
        }
      }
    });
  }
  
  @Override
  public void run() {
    
    String result = unpack();
    // Posted behind the runnable that creates progress, which may not have run yet.
    handler.post(new Runnable() {
      public void run() {
        if (progress != null) {
          progress.dismiss();
        }
      }
    });
    // Checked before result because a cancelled pass leaves the loop early and still returns null,
    // which would otherwise be reported as success.
    if (userCancel) {
      showAlert("Installation canceled by user.");
    } else if(result == null) {
      handler.post(new Runnable() {
        public void run() {
          // RESULT_OK tells onResult that the content is ready.
          downloadActivity.onResult("/sdcard" + SpyMouseActivity.DATA_FOLDER, Activity.RESULT_OK);
        }
      });
    } else {
      // If the card was removed during extraction, the storage message replaces the specific I/O
      // error.
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        result = "Storage card is not found. Please insert storage card and restart application.";
      }
      showAlert(result);
    }
    thr = null;
  }
  
  private String getOutFilePath(String fileName) {
    return "/sdcard" + SpyMouseActivity.DATA_FOLDER + "/" + fileName;
  }
  
  private String unpack() {
    File done = new File(getOutFilePath(FLAG_UNPACK_DONE));
    InputStream fis = null;
    
    // The asset is opened before the marker check, so a missing archive is an error even when
    // content is already installed.
    try {
      fis = activity.getAssets().open(SpyMouseActivity.INNER_DATA_ZIP);
    } catch(IOException e) {
      return "Cannot open file \"" + SpyMouseActivity.INNER_DATA_ZIP + "\"";
    }

    if (done.exists()) {
      int version = 0;
      FileInputStream flagStream = null;
      try {
        flagStream = new FileInputStream(done);
        DataInputStream dis = new DataInputStream(flagStream);
        version = dis.readInt();
        try {
          dis.close();
          flagStream.close();
        } catch(Exception e) {}
      } catch(Exception e) {
        try {
          if (flagStream != null) {
            flagStream.close();
          }
          fis.close();
        } catch(Exception e2) {}
        return "Cannot read version \"" + done.getName() + "\"";
      }
      // A stored value that differs from the current Query.getVersion() hash triggers an update
      // pass over the existing files.
      checkingForUpdates = (version != Query.getVersion().hashCode());
    }
    if (!done.exists() || checkingForUpdates) {
      // Posted rather than built here, so the worker keeps extracting and progress may still be
      // null for the first entries.
      handler.post(new Runnable() {
        public void run() {
          progress = new ProgressDialog(activity) {
            // Handle Back key on Android == cancel
            public void onBackPressed() {
              super.onBackPressed();
              userCancel = true;
            }
            
            // Disable search key in Android Progress Dialog
            public boolean onKeyUp (int keyCode, android.view.KeyEvent event)   {
              if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
              } else {
                return super.onKeyUp(keyCode, event);
              }
            }
          };
          progress.setCancelable(false);
          progress.setIcon(R.drawable.icon);
          progress.setTitle(R.string.app_name);
          if (!checkingForUpdates) {
            progress.setMessage("Installing...");  // TODO: Attach string to resources
          } else {
            progress.setMessage("Checking for updates...");  // TODO: Attach string to resources
          }
          progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progress.setMax(PACK_SIZE);
          progress.show();
        }
      });
      // An update pass relies on the folder left by the earlier install.
      if (!checkingForUpdates) {
        File tmp = new File("/sdcard" + SpyMouseActivity.DATA_FOLDER);
        try {
          tmp.mkdirs();
        } catch(Exception e) {
          return "Cannot create directory \"" + tmp.getName() + "\"";
        }
      }
      ZipInputStream zip = new ZipInputStream(fis);
      byte[] buf = new byte[1024];
      increment = 1;
      // Ends on a null entry at the end of the archive, or as soon as userCancel is set between
      // entries.
      while (!userCancel) {
        // Force a context switch to prioritize handling of user input over unpacking
        try { Thread.yield(); } catch (Exception e) {}
        ZipEntry entry;
        try {
          entry = zip.getNextEntry();
        } catch (IOException e1) {
          try {
            zip.close();
          } catch(Exception e) {}
          return "Error reading entry from zip";
        }
        if (entry == null) {
          break;
        }
        
        File tmp = new File(getOutFilePath(entry.getName()));
        // A file is rewritten only when it is missing or its modification time differs from the
        // entry's; setLastModified below stamps the entry time so a later update pass skips
        // unchanged files.
        if (tmp.exists() == false || entry.getTime() != tmp.lastModified()) {
          if (entry.isDirectory()) {
            try {
              tmp.mkdirs();
            } catch(Exception e) {
              return "Cannot create directory \"" + tmp.getName() + "\"";
            }
          } else {
            File p_dir = tmp.getParentFile();
            if (p_dir.exists() == false) {
              try {
                p_dir.mkdirs();
              } catch(Exception e) {
                return "Cannot create directory \"" + p_dir.getName() + "\"";
              }
            }
            OutputStream fos;
            try {
              fos = new FileOutputStream(tmp);
            } catch(Exception e) {
              return "Cannot open \"" + tmp.getName() + "\" for writing.";
            }
            int len;
            try {
              // read returns -1 at the end of the current entry, so this copies only that entry.
              while ((len = zip.read(buf)) > 0) {
                fos.write(buf, 0, len);
              }
              fos.flush();
            } catch(Exception e) {
              e.printStackTrace();
              try {
                fos.close();
                zip.close();
              } catch(Exception e2) {}
              return "Error writing file \"" + tmp.getName() + "\"";
            }
            try {
              fos.close();
            } catch(Exception e) {}
          }
          tmp.setLastModified(entry.getTime());
        }
        // Files skipped as unchanged still count. E.g. if the dialog appears on the third file,
        // increment grows 1→2→3 and one call adds 3, so all three are counted.
        if (entry.isDirectory() == false) {
          if (progress != null) {
            progress.incrementProgressBy(increment);
            increment = 1;
          } else {
            increment += 1;
          }
        }
      }
      try {
        if (zip != null) {
          zip.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch(Exception e) {}
      
      // No marker on cancel, so the next launch starts a full install again.
      if (!userCancel) {
        OutputStream fos = null;
        DataOutputStream dos;
        try {
          fos = new FileOutputStream(done);
          dos = new DataOutputStream(fos);
          dos.writeInt(Query.getVersion().hashCode());
          dos.flush();
        } catch(Exception e) {
          try {
            if (fos != null) {
              fos.close();
            }
          } catch(Exception e2) {}
          return "Error writing file \"" + done.getName()+"\"";
        }
        try {
          if (dos != null) {
            dos.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch(Exception e) {}
      }
    } else {
      try {
        fis.close();
      } catch(Exception e) {}
    }
    
    // Reached on success, on cancel, and when the marker hash already matches.
    return null;
  }
}
