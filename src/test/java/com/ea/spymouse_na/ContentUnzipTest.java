/*
 * Robolectric tests of how the game unpacks its bundled archive into the data folder on the card.
 * Each test starts with the folder deleted, a card with 1 GB free and an asset archive holding
 * "a.txt" and "sub/b.txt". The tests cover a first start, a flag that matches the version, a flag
 * that does not, and a card that is missing or too small.
 */
package com.ea.spymouse_na;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Process;
import android.widget.FrameLayout;

import com.renmelor.Query;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ContentUnzipTest {

  /**
   * The folder where the tests look for the unpacked files and the "done" flag.
   */
  private static final File FOLDER = new File("/sdcard" + SpyMouseActivity.DATA_FOLDER);

  @Before
  public void setUp() throws Exception {
    // A new process starts with these static fields unset.
    for (String name : new String[] {"userCancel", "checkingForUpdates"}) {
      // The fields are static, so null is passed as the target, and setAccessible reaches them
      // whatever their access.
      Field field = ContentUnzip.class.getDeclaredField(name);
      field.setAccessible(true);
      field.setBoolean(null, false);
    }
    delete(FOLDER);
    SpyMouseLauncher.mountCard(1024L * 1024 * 1024);
    // Two entries, one in a subfolder, so unpacking must also create the folder "sub".
    TestContent.addAsset(SpyMouseActivity.INNER_DATA_ZIP, TestContent.zip("a.txt", "alpha", "sub/b.txt", "beta"));
  }

  @After
  public void tearDown() throws IOException {
    delete(FOLDER);
  }

  @Test
  public void firstStartExtractsTheArchive() throws Exception {
    SpyMouseActivity activity = SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(Query::isContentReady);

    // progress() fails the test if no progress dialog was ever shown.
    ProgressDialog progress = progress();
    assertEquals("Installing...", shadowOf(progress).getMessage().toString());
    assertFalse(progress.isShowing());
    assertEquals("alpha", TestContent.read(FOLDER, "a.txt"));
    assertEquals("beta", TestContent.read(FOLDER, "sub/b.txt"));
    // The file takes the entry's time, which TestContent keeps on an even second so that the zip
    // stores it exactly.
    assertEquals(TestContent.TIME, new File(FOLDER, "sub/b.txt").lastModified());
    assertEquals(Query.getVersion().hashCode(), TestContent.readFlag(FOLDER));
    assertEquals(FrameLayout.class, SpyMouseLauncher.contentView(activity).getClass());
    assertTrue(Query.isContentReady());
  }

  @Test
  public void currentFlagExtractsNothing() throws Exception {
    // "1.0.1" is the version that answersTheNativeSide expects, so this flag counts as current.
    TestContent.writeFlag(FOLDER, "1.0.1".hashCode());

    SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(Query::isContentReady);

    assertTrue(Query.isContentReady());
    assertFalse(new File(FOLDER, "a.txt").exists());
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }

  @Test
  public void otherVersionRewritesChangedFilesOnly() throws Exception {
    // "a.txt" has the entry's time but other text and size, while "sub/b.txt" is two seconds
    // older, and the flag value 1 does not match the version.
    writeFile("a.txt", "kept", TestContent.TIME);
    writeFile("sub/b.txt", "old", TestContent.TIME - 2000);
    TestContent.writeFlag(FOLDER, 1);

    SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(Query::isContentReady);

    assertEquals("Checking for updates...", shadowOf(progress()).getMessage().toString());
    // The file whose time matches is left as it was, although its size differs; only the older
    // file is rewritten.
    assertEquals("kept", TestContent.read(FOLDER, "a.txt"));
    assertEquals("beta", TestContent.read(FOLDER, "sub/b.txt"));
    assertEquals(Query.getVersion().hashCode(), TestContent.readFlag(FOLDER));
  }

  @Test
  public void storageErrorsEndTheGame() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    SpyMouseActivity activity = SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Storage card is not found. Please insert storage card and restart application.", shadowOf(alert).getMessage().toString());
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    SpyMouseLauncher.idleUntil(activity::isFinishing);
    assertTrue(activity.isFinishing());
    // Ok finishes the activity and kills the process.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));

    // One megabyte less than UNPACK_DATA_SIZE megabytes, given in bytes.
    SpyMouseLauncher.mountCard((SpyMouseActivity.UNPACK_DATA_SIZE - 1) * 1024L * 1024);
    SpyMouseLauncher.start();
    // Waits for a new alert, since the first one is still the latest until then.
    SpyMouseLauncher.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != alert);

    assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("150MB is required"));
    assertFalse(new File(FOLDER, "a.txt").exists());
  }

  private static ProgressDialog progress() {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof ProgressDialog) {
        return (ProgressDialog) dialog;
      }
    }
    throw new AssertionError("no progress dialog was shown");
  }

  private static void writeFile(String name, String text, long time) throws IOException {
    File file = new File(FOLDER, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(UTF_8));
    // Set after the write, which gives the file the current time.
    file.setLastModified(time);
  }

  private static void delete(File folder) throws IOException {
    if (folder.exists()) {
      try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
        // Reverse order puts each child path before its parent, so every folder is already empty
        // when it is deleted.
        paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    }
  }
}
