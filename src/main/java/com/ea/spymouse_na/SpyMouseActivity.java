/*
 * Hosts the game: onCreate sets up a fullscreen landscape window and the audio, browser and video
 * helpers, then loadContent chooses how content arrives. With the download config asset, a GL view
 * is shown and the renderer's onSurfaceCreated starts a DownloadActivity; with only the bundled
 * archive, it starts ContentUnzip once. With neither, content counts as ready at once. Every path
 * ends in onResult, which either swaps in the game layout and marks content ready or finishes and
 * kills the process. Static helpers check and start billing through GameInterface.
 */
package com.ea.spymouse_na;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.emagsoftware.gamebilling.api.GameInterface;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.InAppWebBrowser.BrowserAndroid;
import com.ea.VideoPlayer.PlayerAndroid;
import com.ea.blast.MainActivity;
import com.renmelor.Query;
import com.renmelor.download.DownloadActivity;
import com.renmelor.download.IDownloadActivity;

import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SpyMouseActivity extends MainActivity implements IDownloadActivity {
  
  static {
    System.loadLibrary("SpyMouse");
  }
  
  private static String TAG = "SpyMouse";
  private GLSurfaceView glSurfaceView;
  public static final String DATA_FOLDER = "/Android/data/com.ea.spymouse_na/files";
  public static final String INNER_DATA_ZIP = "data.zip";
  /**
   * Set by loadContent before the renderer exists and read in onSurfaceCreated to pick the unzip
   * path.
   */
  public static boolean UNZIP = false;
  public static final String DOWNLOAD_PROPERTIES = "downloadcontent/config.properties";
  /**
   * Megabytes of free external storage that ContentUnzip requires before it starts extracting.
   */
  public static final int UNPACK_DATA_SIZE = 180;
  private Query query = null;
  private SampleRenderer renderer;
  DownloadActivity downloadActivity = null;
  private Handler handler = null;
  
  public static boolean CheckBillingActivity() {
    // Checks the activation flag for the same code string that DoBillingActivity bills.
    boolean isPay = GameInterface.getActivateFlag("000");
    return isPay;
  }

  public static void DoBillingActivity() {
    GameInterface.BillingCallback callback = new GameInterface.BillingCallback() {
      @Override
      public void onUserOperCancel() {
        System.out.println("Callback when user cancel billing.");
      }

      @Override
      public void onBillingSuccess() {
        System.out.println("Callback when billing success, just for billing message has been sent.");
      }

      @Override
      public void onBillingFail() {
        System.out.println("Callback when billing fail, such as no available SIM card.");
      }
    };

    System.out.println("KK: Inside payBIll(). JAVA"); 
    GameInterface.doBilling(true, false, "000", callback);
    System.out.println("KK: Inside payBIll(). JAVA"); 
  }

  /**
   * Draws nothing; it only provides a GL context and the onSurfaceCreated callback that starts
   * content loading.
   */
  class SampleRenderer implements GLSurfaceView.Renderer {
    SpyMouseActivity mMainActivity;
    GL10 glContext;
    boolean firstTime = true;

    public SampleRenderer(Context context) {
      mMainActivity = (SpyMouseActivity) context;
      firstTime = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      if (UNZIP) {
        // onSurfaceCreated runs again whenever the GL context is recreated, so this guard keeps a
        // second ContentUnzip from starting.
        if (firstTime) {
          firstTime = false;
          new ContentUnzip(mMainActivity, mMainActivity, handler);
        }
      } else {
        // Relies on downloadActivity, which loadContent creates only in this branch.
        mMainActivity.startDownloadActivity(gl);
      }

      glContext = gl;
    } 
   
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {}

    public void onDrawFrame(GL10 gl) {}
  }

  public void onCreate(Bundle savedInstanceState) {
    // Created on the UI thread so that ContentUnzip's posted dialogs and results run there.
    handler = new Handler();
    Log.i(SpyMouseActivity.TAG, "Build.VERSION.RELEASE=" + Build.VERSION.RELEASE);
    Log.i(SpyMouseActivity.TAG, "Build.VERSION.SDK=" + Build.VERSION.SDK);
    Log.i(SpyMouseActivity.TAG, "Build.DEVICE=" + Build.DEVICE);

    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Window features must be requested before any content view is set, so this precedes
    // super.onCreate and loadContent.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.screenBrightness = 1.0f;
    getWindow().setAttributes(lp);

    super.onCreate(savedInstanceState);

    BogoMIPSReader.readBogoMIPS();
    
    BrowserAndroid.Init(this,mFrameLayout);

    AndroidEAAudioCore.Startup();

    PlayerAndroid.Startup(this, mFrameLayout);

    instance = this;
    query = new Query(this);

    loadContent();
    
    // 间谍鼠
    GameInterface.initializeApp(this, "间谍鼠HD", "Emag Software Beijing", "");
  }

  @Override
  protected void onDestroy() {
    PlayerAndroid.Shutdown();
    AndroidEAAudioCore.Shutdown();

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-sends focus gained when the window already has focus on resume.
    if (hasWindowFocus()) {
      onWindowFocusChanged(true);
    }
    if (downloadActivity != null) {
      downloadActivity.onResume();
    }
    if (glSurfaceView != null) {
      glSurfaceView.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (glSurfaceView != null) {
      glSurfaceView.onPause();
    }
  }

  private void loadContent() {
    // Opening and closing only probes for the asset; fis stays null only if open threw.
    InputStream fis = null;
    try {
      fis = getAssets().open(DOWNLOAD_PROPERTIES);
      fis.close();
    } catch(Exception e) {}
    if (fis == null) {
      Log.d(TAG, "'" + DOWNLOAD_PROPERTIES + "' file not found.");
      try {
        fis = getAssets().open(INNER_DATA_ZIP);
        fis.close();
      } catch(Exception e) {}
      if (fis == null) {
        Log.d(TAG, "'" + INNER_DATA_ZIP + "' resource archive don't exists in apk file.");
        // With neither source in the assets there is nothing to fetch, so content is reported
        // ready straight away.
        onResult("", RESULT_OK);
      } else {
        // Set before the GL view is created so that the renderer's first onSurfaceCreated takes
        // the unzip path.
        UNZIP = true;
        glSurfaceView = new GLSurfaceView(this);
        renderer = new SampleRenderer(SpyMouseActivity.this);
        glSurfaceView.setRenderer(renderer);
        setContentView(glSurfaceView);
      }
    } else {
      glSurfaceView = new GLSurfaceView(this);
      renderer = new SampleRenderer(SpyMouseActivity.this);
      glSurfaceView.setRenderer(renderer);
      setContentView(glSurfaceView);
      downloadActivity = new DownloadActivity(this);
      downloadActivity.setAssetPath(DATA_FOLDER, true);
    }
  }
  
  @Override
  public void onResult(String assetPath, int result) {
    Log.d(TAG, "onResult(" + assetPath + ", " + result + ", ...");
    // RESULT_OK means the content is ready: the GL view is dropped and the game layout is shown.
    // Any other value quits the process.
    if (result == RESULT_OK) {
      // downloadActivity is non-null only on the download path, and it is torn down before the
      // layout is swapped.
      if (downloadActivity != null) {
        downloadActivity.destroyDownloadActvity();
        downloadActivity = null;
        glSurfaceView = null;
        setContentView(mFrameLayout);
      } else if (UNZIP) {
        glSurfaceView = null;
        setContentView(mFrameLayout);
      }
      // Runs on either ready path, including when no content source exists.
      Overload.check(this);
      
      this.query.setContentReady(true);
    } else {
      //Game cancel
      this.finish();
      // After finish, the process is killed outright, so nothing further runs.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }
  
  public void startDownloadActivity(GL10 gl) {
    // Called from the GL thread in onSurfaceCreated, passing this activity three times along with
    // the renderer's GL context.
    downloadActivity.init(this, this, this, gl);
  }
}
