/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and also, through a synchronous commit, in private SharedPreferences.
 * Because of that copy, static helpers such as readStatus and isLoadingOrExpanding can check
 * progress without a service instance. The static currentPlaylist links the actions: a successful
 * load or expand replaces it, and expand and save read it, so a playlist must be loaded or passed
 * to setCurrentPlaylist before either runs. Cancel requests are caught in onStartCommand on the
 * main thread, so they reach the active loader or expander while the worker is still busy.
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

public class Audioplayer_1582646412_4ddfd08f80_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the persisted status; prefix() also builds on it.
     */
    private static final String PREFS_NAME = "com.valrenix.musica.Audioplayer_1582646412_4ddfd08f80.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX =
            "com.valrenix.musica.Audioplayer_1582646412_4ddfd08f80.PlaylistManager.broadcast.";

    private static final String ACTION_PREFIX =
            "com.valrenix.musica.Audioplayer_1582646412_4ddfd08f80.PlaylistManager.action.";

    /**
     * Every extra key, in incoming intents and in outgoing broadcasts, is this prefix plus one of
     * the EXTRA_* names below.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.valrenix.musica.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";

    private static final String EXTRA_FILENAME = "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours (24 × 60 × 60 × 1000); it applies only when a LOAD intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Assigned in onCreate; every broadcast method needs it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance for as long as the process lives; the
     * worker thread writes it and other components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set to true by onStartCommand on the main thread and read by the worker thread; nothing in
     * this class resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds only the most recent loader; a save also replaces it, so cancelling reaches only the
     * latest read or write.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public static String prefix() {
        StringBuilder sb = new StringBuilder();
        sb.append(PREFS_NAME).append('.');
        return sb.toString();
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException for a
     * name that matches no constant, so this relies on saveStatus storing value.name().
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString =
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582646412_4ddfd08f80_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only runs when
     * maxAgeMillis > 0, so a playlist loaded through this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1582646412_4ddfd08f80_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1582646412_4ddfd08f80_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582646412_4ddfd08f80_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During SAVING the loader is the object doing the write, so it is not marked cancelled; an
     * unfinished expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status is set before the filename is checked, so readers see LOADING as soon as
            // handling starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(
                            INTENT_EXTRA_PREFIX + EXTRA_FILENAME);
            long maxAgeMillis =
                    intent.getLongExtra(
                            INTENT_EXTRA_PREFIX + EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename,
                        maxAgeMillis);

                // Any one of three signals counts as cancelled, including an expander left over
                // from an earlier EXPAND on this instance. loadPlaylist may already have set FRESH
                // and notified AudioService by this point.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist gets PLAYLIST_NOT_LOADED, carrying the status that
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist != null) {
                        broadcastLoadResult(PLAYLIST_LOADED, filename, playlist);
                    } else {
                        broadcastLoadResult(PLAYLIST_NOT_LOADED, filename, null);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static into a local, so a later change to currentPlaylist does not alter
            // this expansion.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // The expanded result is what AudioService is told about, not the playlist as it
                // was before expanding.
                final Playlist original = playlist;
                final String id = playlist.id;

                final int filesId = intent.getIntExtra(
                        INTENT_EXTRA_PREFIX + EXTRA_FILES_RES_ID, 0);
                final int namesId = intent.getIntExtra(
                        INTENT_EXTRA_PREFIX + EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(
                        INTENT_EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(
                        INTENT_EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                        INTENT_EXTRA_PREFIX + EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter =
                        !"".equals(filename) && intent.getBooleanExtra(
                                INTENT_EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                // Cancelled before expanding started: the error is broadcast here, once, and the
                // intent is not handled further.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(filesId, namesId, descriptionsId,
                            typesId, playlist);
                }

                // After expansion, only the expander's own state is checked; onStartCommand or
                // onDestroy can set it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (playlist != null) {
                        // Order: status EXPANDED, then AudioService is told, then the broadcast
                        // replaces currentPlaylist with the expanded playlist. An optional save
                        // follows and leaves the final status at SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistResult(PLAYLIST_EXPANDED, playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(INTENT_EXTRA_PREFIX
                            + EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued for the worker.
     * That is why CANCEL can stop work that is already running; the CANCEL intent itself still
     * goes to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then runs its own cancellation pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The time is taken before the read. With maxAgeMillis 86400000 and a file timestamp 90000000
     * ms earlier, age 90000000 > 86400000 gives STALE and null. A timestamp later than now gives a
     * negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        final PlaylistStatus failStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // When the read is cancelled without failing, the method returns null and leaves
                // the status at LOADING; the caller's cancellation check then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the loaded playlist here, before onHandleIntent checks
                // for cancellation or sends any broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }

        return playlist;
    }

    /**
     * Builds the expanded playlist from four string-array resources plus the id, title, artist,
     * artwork, album and genre of the given playlist. An id left at its default of 0 names no
     * resource, and getStringArray throws Resources.NotFoundException for such an id.
     */
    private Playlist expandPlaylist(
            int filesId, int namesId, int descriptionsId, int typesId,
            Playlist playlist) {
        Resources res = getResources();

        if (res == null) {
            return null;
        }

        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander == null) {
            return null;
        }

        String[] allFiles = res.getStringArray(filesId);
        String[] names = res.getStringArray(namesId);
        String[] descriptions = res.getStringArray(descriptionsId);
        String[] types = res.getStringArray(typesId);

        expander.artist = playlist.artist;
        expander.artwork = playlist.artwork;
        expander.album = playlist.album;
        expander.genre = playlist.genre;

        // The expander's built result is returned; the playlist that was passed in is not the
        // value handed back.
        playlist = expander.setTracks(allFiles, names, descriptions, types).build();
        return playlist;
    }

    /**
     * Checks its inputs first. On success it wraps the playlist in a new loader, writes it, sets
     * SAVED and broadcasts PLAYLIST_SAVED. Bad input or an IOException gives ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }

                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance (onDestroy and the broadcast extras); the persisted copy
     * serves the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value once this returns.
                edit.commit();
            }
        }
    }

    /**
     * The playlist must be non-null because its id is read; it also becomes the new
     * currentPlaylist.
     */
    private void broadcastPlaylistResult(String action, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoadResult(String action, String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // On success the result carries the filename and playlist id and replaces currentPlaylist;
        // on failure it carries the status name instead of an id.
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_FILENAME, filename);
            intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlist.id);
        } else {
            intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_STATUS, status.name());
            intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the status name, which tells receivers which error or cancellation occurred;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PREFIX + EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
