/*
 * Runs the same load, expand and cancel checks against PlaylistManagerService and each named copy,
 * with one test instance per class name. Each instance derives its service class and action prefix
 * from the name, writes a one-track playlist to copy.json before each test, and listens for the
 * four broadcasts the service can send under that prefix. run drives a single service object
 * directly: it queues intents with startCommand, then idles the IntentService's worker looper and
 * the main looper, so both the handling and the broadcast delivery finish before the assertions.
 */
package com.valrenix.musica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LOAD, EXPAND and CANCEL through the playlist service and each of its copies, which answer under
 * their own action prefix and keep their own shared playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerCopiesTest {
  private static final String EXTRA = "com.valrenix.musica.PlaylistManager.extra.";
  private static final String FILE = "copy.json";

  /**
   * name = {0} labels each run with its class name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> services() {
    List<Object[]> services = new ArrayList<>();
    // The first entry is the real service; each other name is turned by the constructor into a
    // class name ending in _PlaylistManager.
    for (String name : Arrays.asList("PlaylistManagerService", "Audioplayer_1582645691_4d98ba6c9f",
        "Audioplayer_1582645845_30975956a2", "Audioplayer_1582645902_c992327ad6", "Audioplayer_1582646082_27f60cf2e3",
        "Audioplayer_1582646194_b707f4bbfa", "Audioplayer_1582646260_825c9060a6", "Audioplayer_1582646317_91c4856602",
        "Audioplayer_1582646412_4ddfd08f80", "Audioplayer_1582646479_b8330edb3b", "Audioplayer_1582646533_811c5e1ea8",
        "Audioplayer_1582646591_98a13a03b6", "Audioplayer_1582646641_645d82c3cd", "Audioplayer_1582646729_1fffb54b94",
        "Audioplayer_1582646769_95fc3e5f74")) {
      services.add(new Object[] {name});
    }
    return services;
  }

  private final Class<? extends IntentService> serviceClass;
  private final String prefix;
  private Application app;
  private final List<Intent> received = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public PlaylistManagerCopiesTest(String name) throws ClassNotFoundException {
    boolean real = name.equals("PlaylistManagerService");
    serviceClass = (Class<? extends IntentService>) Class.forName("com.valrenix.musica." + (real ? name : name + "_PlaylistManager"));
    // The real service supplies its own prefix; for a copy named N the prefix is
    // com.valrenix.musica.N.PlaylistManager. with a trailing dot.
    prefix = real ? PlaylistManagerService.getActionPrefix() : "com.valrenix.musica." + name + ".PlaylistManager.";
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    new ServiceHost(app);
    // Reset so the track counts checked later come only from this test's load or expand.
    AudioService.playlist = null;
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    // One track under id id9; after EXPAND the test expects three tracks and the same id.
    Playlist playlist = new Playlist("id9", "Saved");
    playlist.tracks.add(new AudioItem("/a.mp3", "A", "d", "audio/mpeg"));
    new Playlist.PlaylistLoader(playlist).write(app, FILE);
  }

  private Intent intent(String action) {
    // Every action names copy.json, the file setUp just wrote.
    return new Intent(prefix + "action." + action, null, app, serviceClass).putExtra(EXTRA + "FILENAME", FILE);
  }

  private Intent expandIntent() {
    return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  /** Hands each intent to the one instance, waits until its worker has handled them all and returns the broadcasts. */
  private List<Intent> run(ServiceController<? extends IntentService> controller, Intent... intents) {
    // Returns received itself, not a copy, so a later call clears what an earlier call returned;
    // the tests read each result before calling again.
    received.clear();
    for (Intent intent : intents) {
      // startCommand only queues the intent; nothing is handled until the worker looper is idled
      // below.
      controller.withIntent(intent).startCommand(0, 1);
    }
    // mServiceLooper is IntentService's private worker looper, reached by reflection because no
    // accessor exposes it.
    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    // Idling the worker first handles every queued intent in order; idling the main looper then
    // delivers the broadcasts they sent.
    shadowOf(worker).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return received;
  }

  private static String status(Intent broadcast) {
    return broadcast.getStringExtra(EXTRA + "STATUS");
  }

  @Test
  public void loadThenExpandHandsTheExpandedPlaylistOn() {
    ServiceController<? extends IntentService> controller = Robolectric.buildService(serviceClass).create();
    List<Intent> loaded = run(controller, intent("LOAD"));
    assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.get(0).getAction());
    assertEquals(1, AudioService.playlist.tracks.size());

    List<Intent> expanded = run(controller, expandIntent());
    assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
    assertEquals("id9", AudioService.playlist.id);
    // Three, not four: the expanded tracks come from the resource arrays, and the one loaded track
    // is not kept alongside them.
    assertEquals(3, AudioService.playlist.tracks.size());
  }

  @Test
  public void anExpandAfterACancelIsReportedOnceAsCancelled() {
    ServiceController<? extends IntentService> controller = Robolectric.buildService(serviceClass).create();
    run(controller, intent("LOAD"));
    // CANCEL and EXPAND go in one run; the CANCEL itself sends nothing, and the EXPAND that
    // follows ends as cancelled.
    List<Intent> broadcasts = run(controller, intent("CANCEL"), expandIntent());
    assertEquals(1, broadcasts.size());
    assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), status(broadcasts.get(0)));
  }
}
