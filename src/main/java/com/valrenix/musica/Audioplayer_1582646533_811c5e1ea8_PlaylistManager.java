/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age. EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, which other components read through
 * the static getStatus helpers, and results go out as local broadcasts; a CANCEL intent, seen in
 * onStartCommand on the main thread, flags the running job through the volatile fields.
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

public class Audioplayer_1582646533_811c5e1ea8_PlaylistManager extends IntentService
{
  private static final String EXTRA_PREFIX = "com.valrenix.musica.PlaylistManager.";
  private static final String NAME_PREFIX = "com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager.";
  private static final String PREFS_NAME = "com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Static, so the playlist set by setPlaylist or by a finished load or expansion outlives this
   * service instance and is what EXPAND and SAVE work on.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; these fields carry a cancel across.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1582646533_811c5e1ea8_PlaylistManager() 
  { 
    super("Audioplayer_1582646533_811c5e1ea8_PlaylistManager"); 
  }

  public static String getNamePrefix()
  {
    return NAME_PREFIX;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  // Returns null when the file is stale, missing, unreadable or the load was cancelled
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before reading, so time spent reading the file does not count toward its age.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A maxAgeMillis of 0 or less turns the check off, and a timestamp in the future gives a
          // negative age, which counts as stale. Example: with one day, 86,400,000 ms, a file
          // written 25 hours ago has age 90,000,000 and is STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        // No status is set when the loader was cancelled without failing; onHandleIntent then
        // records CANCELLED_LOADING.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // Caught ahead of the general IOException, of which it is a subclass, so a missing file
        // gets its own NOT_FOUND status.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * The STATUS extra reports whatever status was set just before, so callers set it first; file
   * name and playlist id are added only when not null.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(NAME_PREFIX + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(NAME_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Max age 0 disables the staleness check, whereas a LOAD intent without this extra gets a
   * one-day limit.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager.action.LOAD", null, context, Audioplayer_1582646533_811c5e1ea8_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
    intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the status stored by saveStatus, so it works from any component and after the service
   * stops; UNKNOWN when nothing is stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(STATUS_KEY)))
      result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // usually follows is sent.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING with an
    // error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        // Reached only when write returns without an IOException; otherwise control falls through
        // to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left alone, so stopping the service does not mark the file write as
    // cancelled; an active load or expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager.action.LOAD".equals(action))
    {
      // Stored before the file name is checked, so an empty name still passes through LOADING
      // before ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
      long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
        // Any of three cancel signals, the service flag, a cancelled loader or a cancelled
        // expander, turns the outcome into CANCELLED_LOADING even if a playlist was read.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(NAME_PREFIX + "broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
              loadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
          }
          // Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING,
          // so receivers can tell the causes apart.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
          notLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      sendErrorBroadcast(fileName, null);
      return;
    }
    if ("com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // A local copy, so this expansion works on one playlist even if setPlaylist replaces the
      // static one meanwhile.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        boolean saveAfterExpanding = false;
        // The four ids name string arrays passed to setTracks in this order: files, titles,
        // descriptions, track types.
        int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
        if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, sourcePlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Only id, title, artist, genre, album and artwork come from the source playlist; the
            // tracks come from the resource arrays.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.artist = sourcePlaylist.artist;
              this.expander.genre = sourcePlaylist.genre;
              this.expander.album = sourcePlaylist.album;
              this.expander.artwork = sourcePlaylist.artwork;
              expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
            }
            else
              expandedPlaylist = null;
          }
          else
            expandedPlaylist = null;
        }
        else
          expandedPlaylist = null;
        // Checked after building, so a cancel that arrives during build discards the result
        // instead of publishing it.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist, not the one as it was before expansion.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Replaces the shared playlist before the broadcast, so receivers calling getPlaylist
            // see the expanded version.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored status ends
            // as that of the save, not EXPANDED.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          // Missing resources or a build with no result end as ERROR_EXPANDING, reported with the
          // source playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendErrorBroadcast(null, null);
      return;
    }
    if ("com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread while a job may be running on the worker thread; onHandleIntent
    // checks these signals after loading or building.
    if ((intent != null) && ("com.valrenix.musica.Audioplayer_1582646533_811c5e1ea8.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
