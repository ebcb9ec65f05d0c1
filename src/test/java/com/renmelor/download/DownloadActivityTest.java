/*
 * Robolectric tests of the download path against an HTTP server on the loopback address. The
 * server serves the two-entry archive only at /content.zip and answers 404 everywhere else,
 * counting every request. Each test writes the config asset with the address to use, then starts
 * the game and waits.
 */
package com.renmelor.download;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.FrameLayout;

import com.ea.spymouse_na.SpyMouseActivity;
import com.ea.spymouse_na.SpyMouseLauncher;
import com.ea.spymouse_na.TestContent;
import com.renmelor.Query;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

  private HttpServer server;
  private final AtomicInteger requests = new AtomicInteger();
  private File folder;

  @Before
  public void setUp() throws IOException {
    // Cleared before each test, because the field is static and keeps its value between tests.
    SpyMouseActivity.UNZIP = false;
    SpyMouseLauncher.mountCard(1024L * 1024 * 1024);
    folder = new File(Environment.getExternalStorageDirectory(), SpyMouseActivity.DATA_FOLDER);
    final byte[] archive = TestContent.zip("a.txt", "alpha", "sub/b.txt", "beta");
    // Port 0 lets the system pick a free port; serveFrom reads the port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      boolean found = exchange.getRequestURI().getPath().equals("/content.zip");
      // A length of -1 sends a response with no body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? archive.length : -1);
      try (OutputStream body = exchange.getResponseBody()) {
        if (found) {
          body.write(archive);
        }
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void serveFrom(String path) throws IOException {
    String config = "url=http://127.0.0.1:" + server.getAddress().getPort() + path + "\n";
    TestContent.addAsset("downloadcontent/config.properties", config.getBytes(UTF_8));
  }

  @Test
  public void downloadsAndUnpacksTheContent() throws Exception {
    serveFrom("/content.zip");

    SpyMouseActivity activity = SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(Query::isContentReady);

    assertEquals("alpha", TestContent.read(folder, "a.txt"));
    assertEquals("beta", TestContent.read(folder, "sub/b.txt"));
    // The flag is written after the whole archive has been unpacked.
    assertEquals(Query.getVersion().hashCode(), TestContent.readFlag(folder));
    // The latest dialog is the progress dialog, which is dismissed once the result comes in.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(FrameLayout.class, SpyMouseLauncher.contentView(activity).getClass());
    assertTrue(Query.isContentReady());
  }

  @Test
  public void notFoundEndsInAlertAndFinish() throws Exception {
    serveFrom("/missing.zip");

    SpyMouseActivity activity = SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    // The alert reads "Download failed: the server answered HTTP 404."
    assertTrue(shadowOf(alert).getMessage().toString().contains("404"));
    // Ok reports RESULT_CANCELED, and the activity then finishes.
    alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    SpyMouseLauncher.idleUntil(activity::isFinishing);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void currentContentMakesNoRequest() throws Exception {
    serveFrom("/content.zip");
    // A current flag makes init report RESULT_OK at once, so no worker starts.
    TestContent.writeFlag(folder, "1.0.1".hashCode());

    SpyMouseLauncher.start();
    SpyMouseLauncher.idleUntil(Query::isContentReady);

    assertTrue(Query.isContentReady());
    // No request reached the server, so nothing was downloaded.
    assertEquals(0, requests.get());
  }
}
