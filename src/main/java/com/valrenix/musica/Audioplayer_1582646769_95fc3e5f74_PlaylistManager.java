/*
 * Loads a playlist from a file, expands it with track data taken from string-array resources, and
 * saves it, reporting each outcome through local broadcasts. onHandleIntent runs requests one at a
 * time on the IntentService worker thread. onStartCommand catches cancel requests on the calling
 * thread: it sets a flag and cancels whichever loader and expander are current. The playlist from
 * the last successful load or expansion sits in a static field that the expand and save actions
 * read, so a load, an expansion or setLoadedPlaylist must set it first. Each status change is also
 * committed to SharedPreferences, so static helpers can query progress from any context.
 */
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

public class Audioplayer_1582646769_95fc3e5f74_PlaylistManager extends IntentService {
    // Actions this IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.action.SAVE";
    /**
     * EXPAND and CANCEL are public so callers can build these intents themselves; EXPAND reads the
     * resource-id, file-name and save-after-expanding extras below.
     */
    public static final String ACTION_EXPAND = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.action.CANCEL";

    // Parameters extra keys, to send the intent containing the parameter
    private static final String EXTRA_FILENAME = "com.valrenix.musica.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns the age check off in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to maximumPlaylistAgeMillis.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four resource ids defaults to 0 when absent and is passed unchanged to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in not-loaded and error broadcasts, so receivers can tell
     * why a request ended.
     */
    private static final String EXTRA_STATUS = "com.valrenix.musica.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.broadcast.ERROR";

    // SharedPreferences
    private static final String PREFS_NAME = "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager";
    /**
     * The single preferences key under which setStatus stores the current PlaylistStatus name.
     */
    private static final String KEY_STATUS = "STATUS";

    // Default maximum playlist age in milliseconds: one day
    private static final long maximumPlaylistAgeMillis = 86400000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by both loadPlaylist and savePlaylist, so cancel and onDestroy act on whichever of
     * the two ran last.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set to true only in onStartCommand and never reset here, so once a cancel arrives, each
     * later load or expansion handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; it is written on the worker thread and read by
     * whatever thread calls getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Builds an explicit ACTION_LOAD intent for this service; with max age 0, loadPlaylist accepts
     * the file whatever its timestamp.
     */
    static Intent loadIntent(final Context context, final String fileName) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582646769_95fc3e5f74_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        // Maximum age of playlist is not checked
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audioplayer_1582646769_95fc3e5f74_PlaylistManager() {
        super("Audioplayer_1582646769_95fc3e5f74_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast helper dereferences
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Copying the volatile fields into locals makes each check and its cancel act on the same
        // object, even if the worker thread swaps the field in between.
        final PlaylistStatus status = this.status;
        final Playlist.PlaylistLoader store = this.store;
        // While status is SAVING the loader is left alone, so a write in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isRunning() || store.isPending())) {
            // Ask the running loader to stop
            store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        final Playlist.PlaylistExpander builder = this.builder;
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maximumPlaylistAgeMillis);
                // A null or empty file name skips loading and ends in ERROR_LOADING below.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // All three cancel sources are checked because a cancel can land in
                    // onStartCommand while loadPlaylist is running; any of them discards the
                    // result, even a non-null one.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Cancelled but status is LOADING, so set status as CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so the CANCELLED_LOADING just set
                        // is what the extra carries.
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final android.content.Intent loadedIntent = new android.content.Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Publish the playlist before broadcasting
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            // Only the id and file name travel in the intent; receivers can fetch
                            // the playlist itself through getLoadedPlaylist.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // Reached with no playlist and no cancel; the status loadPlaylist left, for
                    // example STALE or NOT_FOUND, goes out in the extra.
                    final android.content.Intent notLoadedIntent = new android.content.Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);

                    return;
                }
                // Only a null or empty file name gets here.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept in a local so error broadcasts name the source playlist.
                final String loadedPlaylistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, because "".equals(null) is false, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveExpandedPlaylist = (!"".equals(savePlaylistFileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (!cancelled) {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the playlist's attributes to the expander
                                builder.artist = playlist.artist;
                                builder.artwork = playlist.artwork;
                                builder.album = playlist.album;
                                builder.genre = playlist.genre;
                                expandedPlaylist = builder.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    // The cancel arrived before expansion started, so no expander was created.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                // Catches a cancel that arrived during setTracks/build, since the earlier
                // cancelled test ran before expansion.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Order: status EXPANDED, then AudioService, then publish and broadcast, then
                    // an optional save that moves status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify AudioService about the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final android.content.Intent expandedIntent = new android.content.Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Publish the playlist before broadcasting
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, savePlaylistFileName);
                    }
                } else {
                    // Reached when no expanded playlist came back, for example when getResources
                    // returned null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own errors, including when
                // loadedPlaylist is still null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the objects are cancelled, so onHandleIntent's checks see
                // it even if no loader or expander exists yet.
                cancelled = true;
                if (store != null) {
                    // Ask the running loader to stop
                    store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each change is kept in memory and committed to preferences, so readStatus sees it from other
     * contexts.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * The status extra is always added; the file name and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the age is
     * acceptable; otherwise it returns null and the status records the reason. It assigns store
     * before reading so a cancel can reach the loader during read.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The clock is read before the file, so the age is measured from when the request
                // started.
                final long timeIn = System.currentTimeMillis();
                // Opens the playlist file
                store.read(this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: timeIn 1,000,000,000 and timestamp 999,000,000 give a delta of
                    // 1,000,000 ms, within the 86,400,000 default, so the result is FRESH. A
                    // negative delta (a timestamp in the future) counts as STALE unless the check
                    // is off.
                    final long deltaExistence = timeIn - store.timestamp;
                    if (maxAgeMillis <= 0 || (deltaExistence >= 0 && deltaExistence <= maxAgeMillis)) {
                        // Playlist is not too old
                        loadedPlaylist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Returns null playlist if it is not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                // Manages the exception in reading
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The status persists across service instances, so a value such as EXPANDING is reported until
     * the next setStatus overwrites it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus expandingStatus = readStatus(contextWrapper);
        return expandingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously; it runs on the worker thread, so the main thread does not wait
     * on disk.
     */
    private void saveStatus(final String statusKey, final PlaylistStatus value) {
        // Context.MODE_PRIVATE = 0
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Context.MODE_PRIVATE = 0
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Rejects a null playlist or a null or empty name with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing store lets cancel reach this writer, although onDestroy skips it while status
        // is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastSaved(final String fileName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets callers seed or clear the playlist that EXPAND and SAVE work on.
     */
    static void setLoadedPlaylist(final Playlist value) {
        Audioplayer_1582646769_95fc3e5f74_PlaylistManager.loadedPlaylist = value;
    }

    /**
     * Matches the start of the action and broadcast constants, and PREFS_NAME without its trailing
     * dot; the EXTRA_ keys use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.valrenix.musica.Audioplayer_1582646769_95fc3e5f74.PlaylistManager.";
    }
}
