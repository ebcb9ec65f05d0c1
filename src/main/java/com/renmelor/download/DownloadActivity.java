/*
 * Downloads a zip archive from the address in an asset properties file and unpacks it into a
 * folder on a worker thread, then writes a "done" flag holding the hashCode of Query.getVersion().
 * setAssetPath must run before init, because init checks that flag and either reports RESULT_OK at
 * once or starts the worker. The worker posts its dialogs and its result through a Handler created
 * in the constructor. The field thr names the live worker: clearing it ends the unpack loop at its
 * next check and drops that worker's result.
 */
package com.renmelor.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ea.spymouse_azn.R;
import com.renmelor.Query;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Downloads the content archive named by the assets' download config and unpacks it to the asset
 * folder on a worker thread, with UI work posted through the handler. Every outcome ends in
 * downloadActivity.onResult: RESULT_OK on success, or RESULT_CANCELED after an alert is dismissed.
 */
public class DownloadActivity implements Runnable {

  private static final String TAG = "DownloadActivity";

  private static final String DOWNLOAD_PROPERTIES = "downloadcontent/config.properties";

  /**
   * Written last, with the hashCode of the version string, as ContentUnzip writes its flag.
   */
  private static final String FLAG_DOWNLOAD_DONE = "done";

  /**
   * The live worker, or null when none runs; the unpack loop and the posted result compare it to
   * their own thread, so a worker that destroyDownloadActvity has cleared stops and reports
   * nothing.
   */
  private volatile Thread thr = null;
  /**
   * Volatile because the worker reads it in the counting stream while the handler thread assigns
   * it; it stays null until the posted showProgress runnable runs, and bytes read before then are
   * not counted.
   */
  private volatile ProgressDialog progress = null;
  /**
   * Only showAlert assigns it and nothing clears it, so once an alert has been shown onResume
   * starts no new download.
   */
  private AlertDialog alert = null;
  private Activity activity = null;
  private Context context = null;
  /**
   * Bound to the looper of the thread that runs the constructor, so every post here runs on that
   * thread.
   */
  private Handler handler = null;
  private IDownloadActivity downloadActivity = null;
  private File folder = null;
  /**
   * Set by the progress dialog's back key on the UI thread and polled by the unpack loop.
   */
  private volatile boolean userCancel = false;

  public DownloadActivity(Activity main) {
    activity = main;
    handler = new Handler();
  }

  public void setAssetPath(String path, boolean external) {
    // With external set, the path is resolved under the external storage directory; otherwise it
    // is used as given.
    folder = external ? new File(Environment.getExternalStorageDirectory(), path) : new File(path);
  }

  /**
   * Called on the GL thread each time a surface is created.
   */
  public void init(Activity main, Context ctx, IDownloadActivity da, GL10 gl) {
    activity = main;
    context = ctx;
    downloadActivity = da;
    // The result is posted rather than called here, so the listener runs on the handler thread
    // instead of the GL thread.
    if (isCurrent()) {
      handler.post(new Runnable() {
        public void run() {
          downloadActivity.onResult(folder.getPath(), Activity.RESULT_OK);
        }
      });
    } else if (thr == null) {
      start();
    }
  }

  public void onResume() {
    // Restarts the download only after init has supplied a listener, with no worker running, no
    // alert shown and no current flag, as after destroyDownloadActvity has stopped a worker.
    if (downloadActivity != null && thr == null && alert == null && !isCurrent()) {
      start();
    }
  }

  public void destroyDownloadActvity() {
    if (progress != null) {
      progress.dismiss();
    }
    // thr is cleared before the interrupt, so the worker sees it is no longer the live one at its
    // next loop check.
    Thread worker = thr;
    thr = null;
    if (worker != null) {
      worker.interrupt();
    }
  }

  private void start() {
    thr = new Thread(this);
    thr.start();
  }

  private boolean isCurrent() {
    try {
      // The flag is a single int, the hashCode of the version string.
      DataInputStream dis = new DataInputStream(new FileInputStream(new File(folder, FLAG_DOWNLOAD_DONE)));
      try {
        return dis.readInt() == Query.getVersion().hashCode();
      } finally {
        dis.close();
      }
    } catch(IOException e) {
      // A missing flag, or one shorter than four bytes (EOFException), counts as not current.
      return false;
    }
  }

  @Override
  public void run() {
    // Captured here so the posted runnable can check whether this worker is still the live one.
    final Thread worker = Thread.currentThread();
    final String result = download();
    handler.post(new Runnable() {
      public void run() {
        // destroyDownloadActvity has stopped this worker: nothing is reported.
        if (thr != worker) {
          return;
        }
        thr = null;
        if (progress != null) {
          progress.dismiss();
        }
        // Checked before result, because unpack returns null when cancelled as well as on success.
        if (userCancel) {
          showAlert("Download canceled by user.");
        } else if (result == null) {
          downloadActivity.onResult(folder.getPath(), Activity.RESULT_OK);
        } else {
          showAlert(result);
        }
      }
    });
  }

  private void showAlert(String message) {
    Log.e(TAG, message);
    // Not cancelable, so only Ok closes the alert, and it reports RESULT_CANCELED with an empty
    // path.
    alert = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          downloadActivity.onResult("", Activity.RESULT_CANCELED);
        }
    }).create();
    alert.show();
  }

  private void showProgress(final int length) {
    handler.post(new Runnable() {
      public void run() {
        // Skipped when the worker was stopped before this ran, so no progress dialog is left
        // showing.
        if (thr == null) {
          return;
        }
        progress = new ProgressDialog(activity) {
          // Handle Back key on Android == cancel
          public void onBackPressed() {
            // Back only raises the flag; the dialog stays up until the worker's posted result
            // dismisses it.
            userCancel = true;
          }
        };
        progress.setCancelable(false);
        progress.setIcon(R.drawable.icon);
        progress.setTitle(R.string.app_name);
        progress.setMessage("Downloading...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // getContentLength gives -1 when the server sends no length; the bar then keeps its
        // default maximum.
        if (length > 0) {
          progress.setMax(length);
        }
        progress.show();
      }
    });
  }

  /**
   * Returns null on success, or when stopped or cancelled. Otherwise it returns a message for the
   * alert.
   */
  private String download() {
    String url = null;
    try {
      InputStream in = context.getAssets().open(DOWNLOAD_PROPERTIES);
      Properties config = new Properties();
      config.load(in);
      in.close();
      url = config.getProperty("url");
    } catch(IOException e) {}
    // A missing asset, a read error and a missing "url" key all end in this message.
    if (url == null) {
      return "No download address in \"" + DOWNLOAD_PROPERTIES + "\"";
    }

    HttpURLConnection conn;
    InputStream in;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        conn.disconnect();
        return "Download failed: the server answered HTTP " + code + ".";
      }
      in = conn.getInputStream();
    } catch(IOException e) {
      return "Cannot connect to the download server.";
    }
    showProgress(conn.getContentLength());
    // Counts the archive's bytes as they arrive.
    ZipInputStream zip = new ZipInputStream(new FilterInputStream(in) {
      // Counts compressed bytes as they are read, so the total matches the Content-Length set as
      // the bar's maximum: a 3000-byte archive fills a bar of 3000.
      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && progress != null) {
          progress.incrementProgressBy(n);
        }
        return n;
      }
    });
    try {
      return unpack(zip);
    } finally {
      // Runs whatever unpack returns, including when it is stopped or cancelled.
      conn.disconnect();
    }
  }

  private String unpack(ZipInputStream zip) {
    folder.mkdirs();
    byte[] buf = new byte[8192];
    int entries = 0;
    // Cancellation and stopping are checked only between entries, so the entry being written is
    // finished first.
    while (!userCancel && thr == Thread.currentThread()) {
      ZipEntry entry;
      try {
        entry = zip.getNextEntry();
      } catch(IOException e) {
        return "Broken archive: cannot read its entries.";
      }
      if (entry == null) {
        // ZipInputStream reads anything that is not a zip as an empty archive.
        if (entries == 0) {
          return "Broken archive: it holds no entries.";
        }
        break;
      }
      entries++;
      // Names resolve under folder: "sub/b.txt" becomes folder/sub/b.txt.
      File tmp = new File(folder, entry.getName());
      if (entry.isDirectory()) {
        tmp.mkdirs();
        continue;
      }
      // The archive may hold no directory entry for a file's parent, as with "sub/b.txt".
      tmp.getParentFile().mkdirs();
      OutputStream fos;
      try {
        fos = new FileOutputStream(tmp);
      } catch(IOException e) {
        return "Cannot open \"" + tmp.getName() + "\" for writing.";
      }
      try {
        try {
          int len;
          while ((len = zip.read(buf)) > 0) {
            fos.write(buf, 0, len);
          }
        } finally {
          fos.close();
        }
      } catch(IOException e) {
        return "Error unpacking \"" + tmp.getName() + "\"";
      }
    }
    // A stopped or cancelled run returns null and writes no flag; the posted runnable tells these
    // cases apart by userCancel and thr.
    if (userCancel || thr != Thread.currentThread()) {
      return null;
    }

    // The flag is written only after the whole archive, so a failed run downloads again.
    try {
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(folder, FLAG_DOWNLOAD_DONE)));
      try {
        // A version whose string hashes differently makes isCurrent false, so the next start
        // downloads again.
        dos.writeInt(Query.getVersion().hashCode());
      } finally {
        dos.close();
      }
    } catch(IOException e) {
      return "Error writing file \"" + FLAG_DOWNLOAD_DONE + "\"";
    }
    return null;
  }
}
