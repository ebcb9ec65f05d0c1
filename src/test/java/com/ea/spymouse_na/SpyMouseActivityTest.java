/*
 * Robolectric tests of how the activity starts and of the static calls on Query and
 * SpyMouseActivity that the native side uses. ShadowDeviceActivityManager gives each process a
 * memory use derived from its pid, so the memory total can be worked out by hand. No content
 * archive is added here, so a start is expected to show a FrameLayout with the content ready at
 * once.
 */
package com.ea.spymouse_na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.renmelor.Query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceActivityManager.class)
public class SpyMouseActivityTest {

  @Test
  public void startsAtOnceWithoutContent() throws Exception {
    SpyMouseActivity activity = SpyMouseLauncher.start();

    // Checks the window's fullscreen bit.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    assertEquals(FrameLayout.class, SpyMouseLauncher.contentView(activity).getClass());
    assertTrue(Query.isContentReady());
    // No alert on a normal start: the default memory info does not report low memory.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void warnsOnLowMemory() throws Exception {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.lowMemory = true;
    ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    // With lowMemory set, the start is expected to show an alert about low memory.
    shadowOf(am).setMemoryInfo(memory);

    SpyMouseLauncher.start();

    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("low on memory"));
  }

  @Test
  public void answersTheNativeSide() throws Exception {
    SpyMouseActivity activity = SpyMouseLauncher.start();

    assertEquals("1.0.1", Query.getVersion());

    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    // Pids 100 and 300 feed the shadow's per-process memory.
    ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("game", 100, null);
    ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("other", 300, null);
    shadowOf(am).setProcesses(Arrays.asList(game, other));
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // availMem is in bytes; the expected total counts it as 512 * 1024 kB.
    memory.availMem = 512L * 1024 * 1024;
    shadowOf(am).setMemoryInfo(memory);
    // Private dirty 100 + 300 kB, PSS 200 + 600 kB, and 512 MB available.
    assertEquals(400 + 800 + 512 * 1024, Query.getTotalMemory());

    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream image = new ByteArrayOutputStream();
    // Robolectric numbers the first insert 1.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image);
    // A 4 by 2 image filled with one opaque ARGB color.
    int[] colors = new int[4 * 2];
    Arrays.fill(colors, 0xff336699);
    Query.saveImage("shot", colors, 4, 2);

    ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
    assertEquals("shot", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    // A JPEG stream begins with the start-of-image marker 0xFF 0xD8.
    assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(image.toByteArray(), 2));
  }

  @Test
  public void billingStaysUnpaid() throws Exception {
    SpyMouseLauncher.start();
    // The game reports no paid activation here.
    assertFalse(SpyMouseActivity.CheckBillingActivity());

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The failed billing is only printed, so System.out is captured and then restored in finally
    // for later tests.
    System.setOut(new PrintStream(printed, true));
    try {
      SpyMouseActivity.DoBillingActivity();
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("Callback when billing fail"));
  }

  @Test
  public void readsBogoMIPS() {
    // Reads the host's /proc/cpuinfo; readBogoMIPS gives 0 without a BogoMIPS line, so this passes
    // only on hosts that report one.
    assertTrue(BogoMIPSReader.readBogoMIPS() > 0);
  }
}
