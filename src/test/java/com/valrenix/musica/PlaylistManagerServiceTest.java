/*
 * Checks PlaylistManagerService's LOAD, EXPAND, SAVE and CANCEL actions and its stored status
 * queries, reading each outcome from the local broadcasts it sends under its action prefix. setUp
 * clears both the service's shared playlist and AudioService.playlist and registers a receiver
 * that collects every reply in received. run clears that list, starts one intent through
 * ServiceHost and waits until the given number of broadcasts has arrived. load and expand wrap run
 * for the file list.json, and writeFile plants raw file contents so that a load can be made to
 * fail or to meet the age limit.
 */
package com.valrenix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerServiceTest {
  private static final String PREFIX = PlaylistManagerService.getActionPrefix();
  private static final String EXTRA = "com.valrenix.musica.PlaylistManager.extra.";
  private static final String FILE = "list.json";

  private Application app;
  private ServiceHost host;
  private final List<Intent> received = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    host = new ServiceHost(app);
    PlaylistManagerService.setSharedPlaylist(null);
    AudioService.playlist = null;
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  /** Starts intent as the host does and returns the broadcasts it ends in. */
  private List<Intent> run(Intent intent, final int broadcasts) throws Exception {
    // The same list is cleared and returned on every call, so a result is only valid until the
    // next run.
    received.clear();
    host.start(intent);
    // Waits for at least that many replies; more may still arrive afterwards.
    host.await(() -> received.size() >= broadcasts);
    return received;
  }

  private Intent load(long maxAge) throws Exception {
    // maxAge goes into MAX_AGE_MILLISECS; 0 turns the age check off, as ageRules shows.
    return run(PlaylistManagerService.createLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), 1).get(0);
  }

  private Intent expand(boolean save) throws Exception {
    Intent intent = PlaylistManagerService.createExpandIntent(app, FILE, R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types, save);
    // With save, the expand sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, so run waits for two
    // replies and the second one is returned.
    return run(intent, save ? 2 : 1).get(save ? 1 : 0);
  }

  private static void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
    assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
    // A null status skips the STATUS check.
    if (status != null) {
      assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }
  }

  private void writeFile(String text) throws Exception {
    // Writes into the app's private files directory, the same place getFileStreamPath checks for
    // FILE.
    try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  @Test
  public void expandThenSaveThenLoadGivesTheSamePlaylist() throws Exception {
    // Expand needs a shared playlist to work on; its id and title carry into the saved file.
    PlaylistManagerService.setSharedPlaylist(new Playlist("id1", "Mine"));
    Intent saved = expand(true);
    assertBroadcast("PLAYLIST_SAVED", null, saved);
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
    Playlist expanded = PlaylistManagerService.getSharedPlaylist();
    assertEquals(3, expanded.tracks.size());
    assertEquals("River Song", expanded.tracks.get(1).title);

    // Clearing it leaves the load below as the only source of the playlist.
    PlaylistManagerService.setSharedPlaylist(null);
    Intent loaded = load(0);
    assertBroadcast("PLAYLIST_LOADED", null, loaded);
    assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
    assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = PlaylistManagerService.getSharedPlaylist();
    // The load puts one and the same object in both places.
    assertSame(playlist, AudioService.playlist);
    assertEquals("Mine", playlist.title);
    assertEquals(3, playlist.tracks.size());
    AudioItem track = playlist.tracks.get(2);
    assertEquals("/sdcard/Music/Musica/night_train.ogg", track.path);
    assertEquals("Strings at dusk", track.description);
    assertEquals("audio/ogg", track.type);
    assertEquals(PlaylistStatus.FRESH, PlaylistManagerService.readStatus(app));
  }

  @Test
  public void expandWithoutSaveLeavesNoFile() throws Exception {
    PlaylistManagerService.setSharedPlaylist(new Playlist("id1", "Mine"));
    assertBroadcast("PLAYLIST_EXPANDED", null, expand(false));
    assertEquals(1, received.size());
    // Without save, no file is written and the stored status is EXPANDED instead of SAVED.
    assertFalse(app.getFileStreamPath(FILE).exists());
    assertEquals(PlaylistStatus.EXPANDED, PlaylistManagerService.readStatus(app));
  }

  @Test
  public void loadFailuresSayWhy() throws Exception {
    // No file gives NOT_FOUND and a non-JSON file gives ERROR_LOADING; an empty file name instead
    // gets an ERROR broadcast, and no playlist is set in any of the three cases.
    assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, load(0));
    writeFile("not a playlist");
    assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, load(0));
    Intent empty = run(PlaylistManagerService.createLoadIntent(app, ""), 1).get(0);
    assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, empty);
    assertNull(PlaylistManagerService.getSharedPlaylist());
  }

  @Test
  public void ageRules() throws Exception {
    // A timestamp 90,000,000 ms, that is 25 hours, in the past, which is older than the 86,400,000
    // ms (24 hour) limit used next.
    String old = "{\"id\":\"a\",\"title\":\"t\",\"tracks\":[],\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + "}";
    writeFile(old);
    assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(86400000L));
    // Without the extra the limit is 24 hours.
    Intent noMaxAge = new Intent(PREFIX + "action.LOAD", null, app, PlaylistManagerService.class).putExtra(EXTRA + "FILENAME", FILE);
    assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(noMaxAge, 1).get(0));
    // Max age 0 turns the check off.
    assertBroadcast("PLAYLIST_LOADED", null, load(0));
    // A limit of 100,000,000 ms is about 27.8 hours, so the 25-hour-old file now passes.
    assertBroadcast("PLAYLIST_LOADED", null, load(100000000L));
    // A timestamp one hour in the future is also reported as STALE under the 24-hour limit.
    writeFile("{\"id\":\"a\",\"title\":\"t\",\"tracks\":[],\"timestamp\":" + (System.currentTimeMillis() + 3600000L) + "}");
    assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, load(86400000L));
  }

  @Test
  public void expandAndSaveNeedAPlaylist() throws Exception {
    // setUp cleared the shared playlist, so there is nothing to expand.
    assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, expand(false));
    Intent save = new Intent(PREFIX + "action.SAVE", null, app, PlaylistManagerService.class).putExtra(EXTRA + "FILENAME", FILE);
    // Save fails without a playlist, and again with a playlist but no FILENAME; only with both
    // does it succeed.
    assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(save, 1).get(0));
    PlaylistManagerService.setSharedPlaylist(new Playlist("id2", "T"));
    save.removeExtra(EXTRA + "FILENAME");
    assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run(save, 1).get(0));
    save.putExtra(EXTRA + "FILENAME", FILE);
    assertBroadcast("PLAYLIST_SAVED", null, run(save, 1).get(0));
    assertEquals(PlaylistStatus.SAVED, PlaylistManagerService.readStatus(app));
    assertTrue(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void cancelEndsTheNextLoadAndExpandOfThatInstance() throws Exception {
    PlaylistManagerService.setSharedPlaylist(new Playlist("id3", "T"));
    ServiceController<PlaylistManagerService> controller = Robolectric.buildService(PlaylistManagerService.class).create();
    // The CANCEL reaches this controller's instance only, so the LOAD and EXPAND below must go
    // through the same controller instead of host.start.
    controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, PlaylistManagerService.class)).startCommand(0, 1);
    received.clear();
    // Each command on the same instance gets the next start id.
    controller.withIntent(PlaylistManagerService.createLoadIntent(app, FILE)).startCommand(0, 2);
    host.await(() -> received.size() >= 1);
    assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, received.get(0));
    received.clear();
    controller.withIntent(PlaylistManagerService.createExpandIntent(app, FILE, R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types, false)).startCommand(0, 3);
    host.await(() -> received.size() >= 1);
    assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, received.get(0));
    // The cancelled expand still reports the id of the shared playlist.
    assertEquals("id3", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
  }

  @Test
  public void statusQueries() {
    String[] names = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
    // Each row gives isLoadingOrExpanding, isExpanding and isSavingOrExpanding for the status name
    // at the same index; EXPANDING answers true to all three and FRESH to none.
    boolean[][] answers = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
    for (int i = 0; i < names.length; i++) {
      // Writes the status straight into the preferences the service reads, so each case is checked
      // without running the service.
      app.getSharedPreferences("com.valrenix.musica.Audioplayer_1582646348_1f7e371473.PlaylistManager", Context.MODE_PRIVATE)
          .edit().putString("STATUS", names[i]).commit();
      assertEquals(names[i], PlaylistManagerService.readStatus(app).name());
      assertEquals(answers[i][0], PlaylistManagerService.isLoadingOrExpanding(app));
      assertEquals(answers[i][1], PlaylistManagerService.isExpanding(app));
      assertEquals(answers[i][2], PlaylistManagerService.isSavingOrExpanding(app));
    }
  }
}
