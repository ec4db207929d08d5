package com.valrenix.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one shared playlist on a worker thread. Every status
 * change is mirrored into shared preferences so other components can poll it through readStatus.
 */
public class Audioplayer_1582646317_91c4856602_PlaylistManager
  extends IntentService
{
  /**
   * Static so the playlist outlives each service instance. It is replaced only by a successful
   * LOAD, a successful EXPAND or setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
   * is never reset, so it stays true until this instance is destroyed.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  private volatile Playlist.PlaylistLoader playlistLoader = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1582646317_91c4856602_PlaylistManager()
  {
    super("Audioplayer_1582646317_91c4856602_PlaylistManager");
  }

  /**
   * Either argument may be null, and that extra is then left out. The current status is always
   * attached so receivers can tell which step failed.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
   * gets the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1582646317_91c4856602_PlaylistManager.class);
    localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  public static String getActionPrefix()
  {
    return "com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Reads the persisted status rather than the field, so it works without a running instance.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    boolean bool = true;
    if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING)
      return bool;
    else
      bool = false;
    return bool;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status is
   * set in every case except cancelled, where it stays LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // Stored in the field before opening so that a CANCEL arriving on the main thread can mark
    // this loader cancelled.
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.read(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // The age is measured from the file's stored timestamp. With maxAge 86400000 ms, a
          // timestamp 25 hours old gives STALE. A timestamp in the future gives a negative age,
          // which also counts as STALE.
          long l2 = l1 - this.playlistLoader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            // When stale, null is returned.
            return localPlaylist;
          }
          localPlaylist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The status is FRESH before AudioService is told, so anything it reads already sees the
          // new state.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * The preference name and the "STATUS" key must match saveStatus. valueOf throws if a stored
   * name no longer exists in PlaylistStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit is synchronous, so the status is on disk before the next step runs.
        localEditor.commit();
      }
    }
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or an empty filename falls through to ERROR_SAVING without writing anything.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        // makes the IOException catch below legal
        if (false)
          throw (IOException) null;
        this.playlistLoader.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both for rejected arguments and for a failed write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  /**
   * Keeps the in-memory field and the persisted copy in step. Always change the status through
   * here.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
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
    // A save in progress is left to finish so the file is not left half-written.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
        // A missing extra means a one-day maximum age. createLoadIntent passes 0, which means any
        // age is accepted.
        long l = paramIntent.getLongExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // The cancel check comes after loading, so a cancelled load reports CANCELLED_LOADING even
        // if a playlist was returned.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The static playlist is set only on success. Failures keep the previous one.
          loadedPlaylist = localPlaylist;
          localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", str2);
          localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
        localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", str2);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = loadedPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str5 = localPlaylist1.id;
        // A missing resource id defaults to 0, and getStringArray then throws
        // Resources.NotFoundException.
        int i = paramIntent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str6 = paramIntent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, and savePlaylist later rejects it with ERROR_SAVING.
        boolean bool = (!"".equals(str6)) && (paramIntent.getBooleanExtra("com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.playlistExpander.genre = localPlaylist1.genre;
              this.playlistExpander.artist = localPlaylist1.artist;
              this.playlistExpander.album = localPlaylist1.album;
              this.playlistExpander.artwork = localPlaylist1.artwork;
              localPlaylist2 = this.playlistExpander.setTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // Only checks the expander. A cancel seen at the earlier check has already returned.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str5);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which is published after this call.
          AudioService.onPlaylistExpanded(localPlaylist2);
          Intent localIntent = new Intent();
          localIntent.setAction("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          loadedPlaylist = localPlaylist2;
          localIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent);
          if (bool)
            savePlaylist(localPlaylist2, str6);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str5);
        return;
      }
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.SAVE".equals(str1))
      {
        // savePlaylist repeats this status write, and with a null loadedPlaylist it ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * CANCEL is handled here on the main thread, because onHandleIntent would only see it after the
   * running job had finished.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.valrenix.musica.Audioplayer_1582646317_91c4856602.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // stopSelf leads to onDestroy, which cancels whatever is still running or queued.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
