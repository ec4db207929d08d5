/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a playlist file.
 * EXPAND builds a full playlist from string-array resources on top of the one already loaded. SAVE
 * writes the loaded playlist back to a file. Each step records its progress through setStatus,
 * which keeps it in a field and in SharedPreferences so other components can poll it through the
 * static readStatus helpers. Results go out as local broadcasts, and all three actions share the
 * loaded playlist through a static field. CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander so the worker sees it.
 */
package com.valrenix.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582646317_91c4856602_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives this service instance; LOAD and EXPAND replace it, EXPAND and SAVE read
   * it, and other classes reach it through getLoadedPlaylist and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
   * nothing in this class clears it once set.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
   * that the worker thread started.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  private volatile Playlist.PlaylistLoader playlistLoader = null;
  /**
   * Mirror of the status last written to preferences; the error and not-loaded broadcasts report
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1582646317_91c4856602_PlaylistManager()
  {
    super("Audioplayer_1582646317_91c4856602_PlaylistManager");
  }

  /**
   * Filename and playlist ID extras are added only when not null, so receivers must allow for
   * either being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The age limit of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
   * without that extra gets a one-day limit.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.LOAD", null, context, Audioplayer_1582646317_91c4856602_PlaylistManager.class);
    intent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Every action and broadcast string used by this service begins with this prefix.
   */
  public static String getActionPrefix()
  {
    return "com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    boolean expanding = true;
    if (readStatus(context) == PlaylistStatus.EXPANDING)
      return expanding;
    else
      expanding = false;
    return expanding;
  }

  /**
   * Like the other status checks, reads the persisted status rather than the field, so it works
   * from any context even when the service is not running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts here too, since an expansion can be followed by a save when
   * SAVE_AFTER_EXPANDING is set.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status is
   * set in every case except cancelled, where it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // A new loader for each call, stored in the field so onStartCommand and onDestroy can cancel
    // the one now in use.
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the read starts, so the age is measured from the moment loading began.
        long now = System.currentTimeMillis();
        this.playlistLoader.read(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms old, the age
          // exceeds the limit and STALE is set; a negative age from a future timestamp is also
          // stale; a limit of 0 or less skips the check.
          long ageMillis = now - this.playlistLoader.timestamp;
          if ((maxAgeMillisecs > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            // When stale, null is returned.
            return playlist;
          }
          // AudioService is told before the caller publishes the playlist in loadedPlaylist and
          // broadcasts it.
          playlist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException ex)
      {
        // A missing file gets its own NOT_FOUND status, so receivers of PLAYLIST_NOT_LOADED can
        // tell it apart from a read error.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name and the STATUS key must match those that saveStatus writes.
    SharedPreferences prefs = context.getSharedPreferences("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
    // broadcast carrying the filename, which may be null.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field like a load; onDestroy does not cancel it while the status is SAVING,
      // so a save in progress is left to finish.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Every status change goes through here so the field and the persisted copy stay equal.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any onHandleIntent call, since every result is sent through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels by setting the loader state directly; skipped while SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before the filename is checked, so a bad intent still passes through
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
        // Without the extra, a one-day limit applies; createLoadIntent passes 0 to disable the
        // check.
        long maxAgeMillisecs = intent.getLongExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Checked after loading, so a cancel that arrives during the read reports
        // CANCELLED_LOADING even if loadPlaylist returned a playlist.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // Published before the broadcast goes out, so receivers of PLAYLIST_LOADED can fetch it
          // through getLoadedPlaylist.
          loadedPlaylist = playlist;
          broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        Intent broadcast = new Intent();
        broadcast.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why no playlist came back: NOT_FOUND, STALE, ERROR_LOADING,
        // or LOADING after a cancelled read.
        broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from an earlier LOAD or setLoadedPlaylist; with none, it
        // fails at once.
        Playlist playlist = loadedPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept in a local so the later error broadcasts name the source playlist.
        String playlistId = playlist.id;
        // The caller must supply each of the four resource IDs; a missing one defaults to 0, which
        // is then passed to getStringArray.
        int filesResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
        // Saving needs both the flag and a filename other than empty; a null filename passes this
        // test and then ends as ERROR_SAVING in savePlaylist.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // ID and title come through the constructor, and genre, artist, album and artwork are
            // copied below, so the expanded playlist keeps the loaded one's metadata while its
            // tracks come from the four arrays.
            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistExpander.genre = playlist.genre;
              this.playlistExpander.artist = playlist.artist;
              this.playlistExpander.album = playlist.album;
              this.playlistExpander.artwork = playlist.artwork;
              expandedPlaylist = this.playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Only checks the expander. A cancel seen at the earlier check has already returned.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which is published after this call.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent broadcast = new Intent();
          broadcast.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED see the expanded
          // playlist through getLoadedPlaylist.
          loadedPlaylist = expandedPlaylist;
          broadcast.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
          // The save runs after the EXPANDED broadcast, so receivers hear of the expansion before
          // SAVED or a save error.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is set here and again inside savePlaylist; a null loadedPlaylist or a missing
        // filename ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL intents still reach this queue because onStartCommand passes them on to super, but
      // nothing is done for them here.
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier intent is still being handled rather than waiting behind it.
    if ((intent != null) && ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // Stopping the service also runs onDestroy, which repeats the cancellation checks on the
      // loader and expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
