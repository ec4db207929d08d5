/*
 * Runs playlist work in the background: it loads a playlist file, expands the current playlist
 * from resource string arrays, and saves a playlist to a file. IntentService handles the queued
 * intents one at a time on a worker thread. onStartCommand runs before queueing, so a cancel
 * intent can reach the volatile loader and expander while they are working. Each step writes a
 * status both to the field and to a SharedPreferences file, and announces its result through local
 * broadcasts. A loaded or expanded playlist is kept in a static field, and the expand and save
 * actions act on that field, so they depend on an earlier load or on setCurrentPlaylist.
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

/**
 * A {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audioplayer_1582646641_645d82c3cd_PlaylistManager extends IntentService {
    /**
     * This prefix is shared by the action names and the preferences file name, but the EXTRA_ keys
     * below do not use it.
     */
    static final String CLASS_NAME_PREFIX = "com.valrenix.musica.Audioplayer_1582646641_645d82c3cd";
    // Actions for this Service
    public static final String ACTION_PREFIX  = CLASS_NAME_PREFIX + ".PlaylistManager.";
    /**
     * These are the action values the service accepts. CANCEL is handled in onStartCommand, and
     * onHandleIntent ignores it when it reaches the queue.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts from this Service
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras for the Intents
    public static final String EXTRA_FILENAME = "com.valrenix.musica.PlaylistManager.extra.FILENAME";
    /**
     * The value is a long in milliseconds. Zero or a negative value turns off the staleness check,
     * and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.valrenix.musica.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of the Shared Prefs file holding the status.
     */
    private static final String PREFS_NAME = CLASS_NAME_PREFIX + ".PlaylistManager";

    /**
     * Status is saved in the PREFS_NAME Shared Prefs file under this key.
     */
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * This field is written on the worker thread and read by onDestroy on the main thread, hence
     * volatile. setStatus mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces the loader and each expand replaces the expander. They are kept
     * in fields so that onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * ACTION_CANCEL sets this flag. It is checked after a load returns and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * The field is static so that the playlist outlives this service instance, which stops once
     * its queue is empty. Successful load and expand broadcasts set it, and so does
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The max age of 0 turns off the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582646641_645d82c3cd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audioplayer_1582646641_645d82c3cd_PlaylistManager() {
        super("Audioplayer_1582646641_645d82c3cd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancellation is done here, on the main thread, because onHandleIntent would only see the
     * cancel intent after the current work had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // With a null or empty filename no file is read. The error broadcast carries
                // ERROR_LOADING and includes the filename only if it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during loadPlaylist discards its result, even a
                    // non-null one that AudioService has already been told about.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null result without cancellation means the file was stale, not found
                        // or failed to load. The not-loaded broadcast carries whichever of these
                        // statuses loadPlaylist set.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. If nothing has been
                // loaded or set, it fails with ERROR_EXPANDING and no ids.
                final Playlist curPlaylist = this.getCurrentPlaylist();
                if (curPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = curPlaylist.id;
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the current playlist's id, title and metadata.
                            // Its tracks come from four resource arrays that are passed together
                            // to setTracks.
                            this.expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.artist = curPlaylist.artist;
                                this.expander.artwork = curPlaylist.artwork;
                                this.expander.album = curPlaylist.album;
                                this.expander.genre = curPlaylist.genre;

                                playlist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while the playlist is being built takes precedence
                    // over a playlist that was built anyway.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist, which the broadcast
                        // below also carries.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save happens after the expanded broadcast, so receivers learn of
                            // the expansion first. A separate saved or error broadcast follows.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here so that isSavingOrExpanding is true at once. savePlaylist
                // sets SAVING again, or ERROR_SAVING for bad input.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the writer, so it is left alone to let the write finish. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the read succeeds and is fresh; otherwise it returns null
     * with the cause in the status. For example, with maxAge 86,400,000 and a file timestamp two
     * days old, the age of 172,800,000 exceeds the limit, so the status becomes STALE. A timestamp
     * in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (!(loader == null)) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                // The current time is taken before the read, so a slow read does not add to the
                // file's measured age.
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive maxAgeMillisecs rejects older files as stale
                    long ageMillisecs = currentTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This reads the persisted status rather than the field, so callers do not need a running
     * service instance. A missing key gives UNKNOWN, and a stored string that is not a constant
     * name makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(PREF_STATUS_KEY)
                ) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in the loader field so that cancel and onDestroy see the
            // current operation.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept in memory for this instance's broadcasts and in preferences for the
     * static query methods.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The current status is included so that receivers can tell what failed. A null filename or
     * playlist id is left out rather than put as null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist gets
     * this playlist. Only its id travels in the intent.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers whether the file was stale, not found or failed to load.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the static current one before the broadcast, which
            // carries only its id.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status. A status left by an instance that has since stopped
     * still counts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;

    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on, without
     * running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582646641_645d82c3cd_PlaylistManager.currentPlaylist = playlist;
    }
}
