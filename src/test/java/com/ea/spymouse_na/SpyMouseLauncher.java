package com.ea.spymouse_na;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renmelor.Query;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the game with Robolectric as its Android host, on whatever src/main/assets holds:
 * mvn -q test -Dtest=SpyMouseLauncher. The tests start the game through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class SpyMouseLauncher {

  @Test
  public void launch() throws Exception {
    mountCard(1024L * 1024 * 1024);
    final SpyMouseActivity activity = start();
    idleUntil(() -> Query.isContentReady() || activity.isFinishing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("view shown: " + contentView(activity).getClass().getName());
    System.out.println("latest dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
    System.out.println("content ready: " + Query.isContentReady());
    System.out.println("finishing: " + activity.isFinishing());
  }

  /** The SD card as Android reports it: mounted, with this many bytes free. */
  public static void mountCard(long freeBytes) {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    int blocks = (int) (freeBytes / 4096);
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
  }

  /** Creates, starts and resumes the activity, and plays the GL thread once a GL view shows. */
  public static SpyMouseActivity start() throws Exception {
    SpyMouseActivity activity = Robolectric.buildActivity(SpyMouseActivity.class).create().start().resume().get();
    if (contentView(activity) instanceof GLSurfaceView) {
      Field renderer = SpyMouseActivity.class.getDeclaredField("renderer");
      renderer.setAccessible(true);
      ((GLSurfaceView.Renderer) renderer.get(activity)).onSurfaceCreated(null, null);
    }
    return activity;
  }

  /** Runs what the workers post to the main thread until done holds, ten seconds at most. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    shadowOf(Looper.getMainLooper()).idle();
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  public static View contentView(SpyMouseActivity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }
}
