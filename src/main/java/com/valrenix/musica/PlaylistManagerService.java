/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can query progress
 * through the static readStatus helpers without a service reference. Loaded and expanded playlists
 * go into a static shared playlist that EXPAND and SAVE read back, so both need an earlier LOAD or
 * setSharedPlaylist. CANCEL is intercepted in onStartCommand on the main thread, where it flags
 * the in-flight loader and expander.
 */
package com.valrenix.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManagerService extends IntentService {
  /**
   * Both request actions and broadcast actions start with this prefix, which is exposed through
   * getActionPrefix.
   */
  private static final String ACTION_PREFIX = "com.valrenix.musica.Audioplayer_1582646348_1f7e371473.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.valrenix.musica.PlaylistManager.";
  /**
   * readStatus and saveStatus must use this same preference file for the status to be shared.
   */
  private static final String PREFS_NAME = "com.valrenix.musica.Audioplayer_1582646348_1f7e371473.PlaylistManager";  // don't use ACTION_PREFIX
  private static final String PREFS_STATUS = "STATUS";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
   * thread, hence volatile; each load or save replaces it with a new loader.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * broadcastError and broadcastPlaylistNotLoaded send this field's name, so the status must be
   * set before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared in this instance, so any LOAD or EXPAND handled
   * afterwards by the same instance reports cancellation.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Static, so it is shared across service instances; each successful load or expand broadcast
   * replaces it.
   */
  private static Playlist sharedPlaylist;

  public PlaylistManagerService () {
    super("Audioplayer_1582646348_1f7e371473_PlaylistManager");
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
   * onHandleIntent would use its one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManagerService.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(PlaylistManagerService.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The four IDs must name string-array resources, because onHandleIntent passes them to
   * getStringArray and falls back to 0 when an extra is absent.
   */
  static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId,
                                   int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
    Intent intent = new Intent(ACTION_EXPAND, null, context, PlaylistManagerService.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
    intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
    intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
    intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    return intent;
  }

  /**
   * Persists the value synchronously as well, so a readStatus call made after this returns sees
   * the new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFS_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status is stored; a stored value must be an exact PlaylistStatus name,
   * since valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFS_STATUS)) {
        String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusName);
      }
    }
    return status;
  }

  /**
   * Returns a playlist only for a fresh read and null otherwise, leaving the reason in status;
   * cancellation sets no status here and is reported by onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxMillisecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before reading, so age is measured from when the request started.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.read(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {  // not cancelled or error
          // Example: with maxMillisecs at 86,400,000 and a timestamp 90,000,000 ms before the
          // start, the age exceeds the limit, giving STALE and null; a timestamp later than the
          // start gives a negative age and is also stale.
          long ageMillis = currentTimeMillis - playlistLoader.timestamp;
          if (maxMillisecs > 0) {
            if (ageMillis < 0 || ageMillis > maxMillisecs) {
              setStatus(PlaylistStatus.STALE);
              return null;  // playlist version is stale
            }
          }
          playlist = playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * These checks read the persisted value rather than the field, so they work without the service
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING and an
   * error broadcast; success sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          saved = true;
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
          ex.printStackTrace();
          saved = false;
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is not marked cancelled, so its write can finish; a pending or running
    // load or expansion is cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
        playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
    }
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the IntentService worker thread, one intent at a time in arrival order.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The 86,400,000 ms default (24 × 3600 × 1000) applies only when the extra is absent;
        // createLoadIntent always sets 0.
        long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxMillisecs);
          // Cancellation is checked after the load returns, so a cancel that arrives during
          // reading overrides any result, even a loaded playlist.
          if (cancelled || 
                  ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                  ((playlistExpander != null) && playlistExpander.isCancelled())
                  ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            }
            else {
              // The broadcast carries the status loadPlaylist left behind, such as STALE or
              // NOT_FOUND.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } 
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = PlaylistManagerService.getSharedPlaylist();
        if (playlist != null) {
          // Kept so that error broadcasts after expansion still name the source playlist's ID.
          String playlistVersion = playlist.id;
          boolean saveAfterExpanding = false;
          Playlist expandedPlaylist = null;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so saving can be requested and then rejected by
          // savePlaylist with ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander copies the ID, title, artist, artwork, album and genre of the shared
              // playlist; the tracks come only from the four resource arrays.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.artist = playlist.artist;
                playlistExpander.artwork = playlist.artwork;
                playlistExpander.album = playlist.album;
                playlistExpander.genre = playlist.genre;
                expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during the build takes priority over a built result, as in loading.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistVersion);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist; broadcastPlaylistExpanded then makes it the shared
            // playlist too.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistVersion);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // With no shared playlist, savePlaylist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getSharedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled separately in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {  // intent may be null
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here because onHandleIntent would only see CANCEL after the running intent
      // finishes; the loader and expander are flagged directly and the service is stopped.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        this.stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(PLAYLIST_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The shared playlist is set before sending, so receivers can read it through
      // getSharedPlaylist; the broadcast itself carries only the filename and ID.
      PlaylistManagerService.setSharedPlaylist(playlist);
      broadcast.putExtra(EXTRA_FILENAME, filename); 
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
      broadcaster.sendBroadcast(broadcast);
    }
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent broadcast = new Intent();
      broadcast.setAction(PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      PlaylistManagerService.setSharedPlaylist(playlist);
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
      broadcaster.sendBroadcast(broadcast);
    }
  }
  
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_NOT_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistVersion) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which failure occurred; the filename and playlist ID are
    // added only when they are given.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistVersion != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistVersion);
    }
    broadcaster.sendBroadcast(broadcast);
  }
}
