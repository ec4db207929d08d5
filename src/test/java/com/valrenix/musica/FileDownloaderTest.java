/*
 * Runs FileDownloader and AudioCacheService against a loopback HttpServer whose handler, serve,
 * picks a reply by path and counts requests, so each test can check both the traffic on the wire
 * and the local broadcasts the services send. setUp points java.io.tmpdir at a per-test temporary
 * folder, registers one receiver that appends each matching FileDownloader or AudioCache broadcast
 * to received, and starts the server on a free port. tearDown stops the server and puts tmpdir
 * back. Tests start services through ServiceHost or a Robolectric controller, poll with host.await
 * until a state or broadcast appears, and then query received through last and count.
 */
package com.valrenix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valrenix.musica.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FileDownloader and NetworkUtils, and the download jobs of AudioCacheService that rest on them,
 * against an HTTP server on 127.0.0.1. Audio paths: /fast (20000 bytes, fixed length), /slow (20
 * chunks over half a second), /endless (chunks for ten seconds); every byte is the request number.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * Prefix of the extra keys read and written by both the downloader and the cache service; FD and
   * AC below are the broadcast action prefixes of each side.
   */
  private static final String X = "com.valrenix.musica.extra.";
  private static final String FD = "com.valrenix.musica.FileDownloader.broadcast.";
  private static final String AC = "com.valrenix.musica.AudioCache.broadcast.";

  /**
   * Gives each test a fresh directory, removed after it, which setUp installs as java.io.tmpdir.
   */
  @Rule
  public final TemporaryFolder temp = new TemporaryFolder();

  /**
   * serve uses this count as the fill byte, so the first reply is all 1s and the second all 2s,
   * which lets a test tell which request wrote a file.
   */
  private final AtomicInteger hits = new AtomicInteger();
  private final List<Intent> received = new ArrayList<>();
  /**
   * Only the latest request's value survives; volatile because serve runs on executor threads
   * while the test thread reads it.
   */
  private volatile String acceptHeader;
  private ExecutorService executor;
  private HttpServer server;
  private Application app;
  private ServiceHost host;
  /**
   * Holds the JVM's java.io.tmpdir from before setUp, so tearDown can restore it for later tests.
   */
  private String tmpdir;

  @Before
  public void setUp() throws IOException {
    // AudioCacheMap keeps the cache under java.io.tmpdir (the app's cache directory on Android).
    tmpdir = System.getProperty("java.io.tmpdir");
    // Set before any service is built in a test, so cache paths resolve inside the temporary
    // folder.
    System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
    app = RuntimeEnvironment.getApplication();
    host = new ServiceHost(app);
    IntentFilter filter = new IntentFilter();
    // Each of these five names is registered under both prefixes, ten actions in all;
    // ALREADY_IN_CACHE is added only on the cache side.
    for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
      filter.addAction(FD + name);
      filter.addAction(AC + name);
    }
    filter.addAction(AC + "ALREADY_IN_CACHE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);

    // Port 0 lets the system choose a free port, which uri() reads back; backlog 0 takes the
    // system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets several slow replies stream at once, which the two-download cancel test
    // needs.
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    // One context at the root routes every path to serve.
    server.createContext("/", this::serve);
    server.start();
  }

  @After
  public void tearDown() {
    // A delay of 0 closes the server at once even with exchanges open, so an /endless reply does
    // not hold up the next test.
    server.stop(0);
    // Interrupting the workers ends the sleep in serve with InterruptedException, which serve
    // swallows.
    executor.shutdownNow();
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  private void serve(HttpExchange exchange) throws IOException {
    // Counted before the path is checked, so a 404 or HTML reply also counts as a request.
    int hit = hits.incrementAndGet();
    acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
    String path = exchange.getRequestURI().getPath();
    try (OutputStream body = exchange.getResponseBody()) {
      if (path.equals("/missing")) {
        // A length of -1 sends headers only, with no body.
        exchange.sendResponseHeaders(404, -1);
      } else if (path.equals("/page")) {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // 13 is the UTF-8 byte length of the markup written on the next line.
        exchange.sendResponseHeaders(200, 13);
        body.write("<html></html>".getBytes("UTF-8"));
      } else {
        // Any path not matched above, /nothing included, is served as audio.
        boolean fast = path.equals("/fast");
        int chunks = path.equals("/endless") ? 400 : 20;
        byte[] chunk = new byte[1000];
        Arrays.fill(chunk, (byte) hit);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A length of 0 makes the server use chunked encoding, so only /fast tells the client its
        // total of 20000 bytes, which downloaderBroadcastsCarryTheRequest reads back as
        // TOTAL_BYTES.
        exchange.sendResponseHeaders(200, fast ? 20000 : 0);
        for (int i = 0; i < chunks; i++) {
          body.write(chunk);
          // Flushing each chunk lets the client see bytes, and report progress, before the reply
          // ends.
          body.flush();
          if (!fast) {
            // Twenty sleeps of 25 ms make the half second of /slow; 400 of them make the ten
            // seconds of /endless.
            Thread.sleep(25);
          }
        }
      }
    } catch (InterruptedException | IOException ex) {
      // the client went away or the test ended
    }
  }

  private String uri(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * Scans the whole list and keeps the last match, so it returns the most recent broadcast with
   * that action, or null if none arrived.
   */
  private Intent last(String action) {
    Intent found = null;
    for (Intent intent : received) {
      if (intent.getAction().equals(action)) {
        found = intent;
      }
    }
    return found;
  }

  /**
   * Lets a test check that an action was sent exactly once even when other actions interleave.
   */
  private int count(String action) {
    int count = 0;
    for (Intent intent : received) {
      count += intent.getAction().equals(action) ? 1 : 0;
    }
    return count;
  }

  private CacheItemState state(AudioCacheService service, String uri) {
    // Reads the cache entry's state field directly; tests poll this inside host.await.
    return service.getCacheItem(uri).state;
  }

  private static int fileCount(File dir) {
    // listFiles returns null when dir does not exist yet, and that counts as 0, so a poll can
    // start before the download creates the directory.
    File[] files = dir.listFiles();
    return files == null ? 0 : files.length;
  }

  private Intent downloaderIntent(String path, File toFile) {
    Intent intent = new Intent(app, FileDownloader.class);
    intent.putExtra(X + "FROM_URI", uri(path));
    intent.putExtra(X + "TO_PATH", toFile.getPath());
    return intent;
  }

  /**
   * CANCEL names its download by FROM_URI alone, so the URI must match the one in the download
   * intent exactly.
   */
  private Intent cancelIntent(String path) {
    return new Intent("com.valrenix.musica.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
        .putExtra(X + "FROM_URI", uri(path));
  }

  // Job 1: DOWNLOAD through the started service, with progress notification and autoplay.
  @Test
  public void downloadJobFetchesIntoCacheWithProgressNotificationAndAutoplay() throws Exception {
    String uri = uri("/slow");
    // The autoplay PendingIntent wraps a plain test broadcast, so the end of the test can find it
    // among the intents the app sent.
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    Intent intent = new Intent("com.valrenix.musica.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
    intent.putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);
    AudioCacheService service = host.start(intent);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The service is in the foreground as soon as the DOWNLOAD command is handled.
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    // /slow takes half a second, which leaves time to catch the notification with progress above
    // zero before the download ends.
    host.await(() -> {
      Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
    });
    host.await(() -> last(AC + "DOWNLOADED") != null);

    File file = new File(service.getFilePath(uri));
    assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
    // 20 chunks of 1000 bytes.
    assertEquals(20000, file.length());
    assertEquals(CacheItemState.DOWNLOADED, state(service, uri));
    assertTrue(service.isCached(uri));
    assertNotNull(last(AC + "DOWNLOADING"));
    // When the download finishes, the service leaves the foreground and removes the progress
    // notification.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().equals("test.AUTOPLAY")));
  }

  // Job 2: a second DOWNLOAD is served from the cache; OVERWRITE fetches and replaces the file.
  @Test
  public void downloadAgainIsAlreadyInCacheUnlessOverwrite() throws Exception {
    // The service is created but not started, so downloads go through its public methods instead
    // of intents.
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    String uri = uri("/fast");
    assertTrue(service.download(uri));
    host.await(() -> state(service, uri) == CacheItemState.DOWNLOADED);

    // The second call returns true even though it fetches nothing.
    assertTrue(service.download(uri));
    host.pump();
    assertEquals(uri, last(AC + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
    // Still one request, since the cached copy answered.
    assertEquals(1, hits.get());

    // Called with true as its second argument it fetches again, as hits reaching 2 shows.
    assertTrue(service.startDownload(uri, true, false, null));
    host.await(() -> state(service, uri) == CacheItemState.DOWNLOADED);
    assertEquals(2, hits.get());
    byte[] content = Files.readAllBytes(new File(service.getFilePath(uri)).toPath());
    assertEquals(20000, content.length);
    // Bytes of value 2 prove the file now comes from the second request, not the first.
    assertEquals(2, content[0]);
    // The answer from the cache started no download, so the last download ends the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  // Job 3: an HTML reply and a 404 both end in ERROR, with no file.
  @Test
  public void htmlReplyOrHttpErrorEndsInErrorWithoutFile() throws Exception {
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    // /page is a 200 reply typed text/html and /missing a 404; both must end in ERROR.
    for (String path : new String[] {"/page", "/missing"}) {
      String uri = uri(path);
      assertTrue(service.download(uri));
      host.await(() -> state(service, uri) == CacheItemState.ERROR);
      assertFalse(new File(service.getFilePath(uri)).exists());
      assertFalse(service.isCached(uri));
    }
    // One ERROR per path.
    assertEquals(2, count(AC + "ERROR"));
    // The last FD ERROR belongs to /missing because it ran second, and its message names the
    // status code.
    assertTrue(last(FD + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
  }

  // Job 4: cancelDownload during a slow download.
  @Test
  public void cancelDuringDownloadEndsCancelledWithoutPartialFile() throws Exception {
    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    // /endless lasts about ten seconds, so it is still running when the cancel is sent.
    String uri = uri("/endless");
    assertTrue(service.download(uri));
    File dir = new File(service.getFilePath(uri)).getParentFile();
    // Waiting until a file exists makes the cancel land mid-download, with partial data already on
    // disk.
    host.await(() -> state(service, uri) == CacheItemState.DOWNLOADING && fileCount(dir) > 0);

    service.cancelDownload(uri);
    host.await(() -> state(service, uri) == CacheItemState.CANCELLED);
    // The partial file is deleted, not left in the cache directory.
    assertEquals(0, fileCount(dir));
    assertFalse(service.isCached(uri));
  }

  // Rule: without a network connection nothing is fetched and startDownload answers false.
  @Test
  public void noNetworkMeansNoDownload() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Robolectric's default connectivity reports a network; a disconnected Wi-Fi network and no
    // active network at all both count as unavailable.
    assertTrue(NetworkUtils.isAvailable());
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    assertFalse(NetworkUtils.isAvailable());
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertFalse(NetworkUtils.isAvailable());

    AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
    // With no network, download answers false before any request is made.
    assertFalse(service.download(uri("/fast")));
    host.pump();
    assertEquals(0, hits.get());
  }

  // Rule: the downloader's broadcasts carry what AudioCacheService and AudioCacheUpdater read.
  @Test
  public void downloaderBroadcastsCarryTheRequest() throws Exception {
    File toFile = new File(app.getCacheDir(), "items/song.mp3");
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    Intent intent = downloaderIntent("/fast", toFile);
    // AUDIO_CACHE_FILENAME is set to a value unrelated to toFile, to show it is passed through to
    // each broadcast unchanged.
    intent.putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "AUDIO_CACHE_FILENAME", "other")
        .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);
    FileDownloader downloader = host.start(intent);
    host.await(() -> last(FD + "DOWNLOADED") != null);

    // Checks only the first two broadcasts and the last one; more PROGRESS broadcasts may come in
    // between.
    assertEquals(Arrays.asList(FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED"),
        Arrays.asList(received.get(0).getAction(), received.get(1).getAction(), received.get(received.size() - 1).getAction()));
    for (Intent broadcast : received) {
      assertEquals(uri("/fast"), broadcast.getStringExtra(X + "FROM_URI"));
      assertEquals(toFile.getPath(), broadcast.getStringExtra(X + "TO_PATH"));
      assertEquals("other", broadcast.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
    }
    assertTrue(received.get(1).getLongExtra(X + "PROGRESS_BYTES", 0) > 0);
    // TOTAL_BYTES comes from /fast's fixed Content-Length.
    assertEquals(20000, received.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
    Intent downloaded = last(FD + "DOWNLOADED");
    assertTrue(downloaded.getBooleanExtra(X + "AUTOPLAY", false));
    assertEquals(autoplay, downloaded.getParcelableExtra(X + "AUTOPLAY_INTENT"));
    assertEquals("audio/*", acceptHeader);
    assertEquals(20000, toFile.length());
    // With its only download finished, the downloader stops itself.
    assertTrue(shadowOf(downloader).isStoppedBySelf());
  }

  // Rule: CANCEL stops only the download of its URI; the service stops when the last one ends.
  @Test
  public void cancelStopsOnlyItsDownloadAndServiceStopsWhenIdle() throws Exception {
    File dirA = new File(app.getCacheDir(), "a");
    File dirB = new File(app.getCacheDir(), "b");
    FileDownloader downloader = host.start(downloaderIntent("/endless", new File(dirA, "a.mp3")));
    host.start(downloaderIntent("/slow", new File(dirB, "b.mp3")));
    // Waiting for bytes in dirA ensures the endless download has begun before it is cancelled.
    host.await(() -> fileCount(dirA) > 0);

    // A cancel for a URI with no download running must leave both downloads alone.
    host.start(cancelIntent("/nothing"));
    host.start(cancelIntent("/endless"));
    host.await(() -> last(FD + "CANCELLED") != null);
    assertEquals(0, fileCount(dirA));
    // The /slow download is still running, so the service stays alive.
    assertFalse(shadowOf(downloader).isStoppedBySelf());

    host.await(() -> last(FD + "DOWNLOADED") != null);
    assertEquals(uri("/slow"), last(FD + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
    // Exactly one CANCELLED, although two cancels were sent.
    assertEquals(1, count(FD + "CANCELLED"));
    assertEquals(20000, new File(dirB, "b.mp3").length());
    assertTrue(shadowOf(downloader).isStoppedBySelf());
  }
}
