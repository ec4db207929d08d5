/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from four string-array resources, and saving the current playlist
 * to a file. Each job moves a status through setStatus, which keeps it in a volatile field for the
 * outgoing broadcasts and in private SharedPreferences so the static helpers can read it from
 * other components without a service instance. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the static current playlist that later expand and save requests read,
 * so a load normally comes first. Cancel requests are acted on in onStartCommand on the main
 * thread, ahead of the queue, by flagging the loader, the expander and the service.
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

import com.valrenix.musica.Playlist.PlaylistExpander;
import com.valrenix.musica.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582645902_c992327ad6_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.valrenix.musica.Audioplayer_1582645902_c992327ad6.PlaylistManager.";
    }

    /**
     * Drops the trailing dot of the action prefix, so the preference file ends in
     * "PlaylistManager"; the instance writer saveStatus and the static reader loadStatus must both
     * use this name.
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * ACTION_CANCEL is handled in onStartCommand; the other three actions are handled in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions, so receivers must use these constants
     * rather than build keys from getActionPrefix.
     */
    public static final String EXTRA_STATUS = "com.valrenix.musica.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.valrenix.musica.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String INTENT_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID";

    public static final String INTENT_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String INTENT_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_MAX_AGE = "com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS, so setStatus
     * must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader was created last, for reading or for writing; onStartCommand and
     * onDestroy use it to cancel a running job from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel request and not cleared here, so it stays true until this instance is
     * destroyed, and each later load or expand in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives each service instance and can be read through getCurrentPlaylist; set
     * here only by the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1582645902_c992327ad6_PlaylistManager() {
        super("Audioplayer_1582645902_c992327ad6_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which turns off the staleness test in loadPlaylist, so a file of any
     * age is accepted; an intent without EXTRA_MAX_AGE gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1582645902_c992327ad6_PlaylistManager.ACTION_LOAD, null,
                context,
                Audioplayer_1582645902_c992327ad6_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_MAX_AGE, (long)0);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the read succeeded, was not cancelled and passed the age
     * test; otherwise it returns null after setting ERROR_LOADING, STALE or NOT_FOUND, or, on
     * cancellation, leaves the status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the playlist age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return loadedPlaylist;
                }

                // Example: a timestamp 90,000,000 ms before now with maxAge 86,400,000 (one day)
                // is older than maxAge, so STALE; a timestamp later than now gives a negative age
                // and is also stale.
                long playlistAge = now - loader.timestamp;

                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // AudioService receives the playlist here, before onHandleIntent broadcasts it
                    // and makes it current.
                    loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }

            }
            catch (FileNotFoundException fex) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * constant name would make valueOf throw IllegalArgumentException, so only saveStatus should
     * write this key.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        SHARED_PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the persisted status, so they reflect the last job even after the service
     * instance that ran it is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1582645902_c992327ad6_PlaylistManager.loadStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audioplayer_1582645902_c992327ad6_PlaylistManager.loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1582645902_c992327ad6_PlaylistManager.loadStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the static readers see the
                // new status once setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_FILENAME);

                // One day by default.
                long maxAge = intent.getLongExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);

                // A null filename fails here too, and the error broadcast then carries no filename
                // extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the null test, so a cancelled load reports
                // CANCELLED_LOADING through the error broadcast instead of a not-loaded broadcast;
                // the expander test also catches a cancel that reached only the expander.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result means NOT_FOUND, STALE or ERROR_LOADING, which the not-loaded
                // broadcast passes on in EXTRA_STATUS.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a prior load or expand must
                // have set it.
                Playlist sourcePlaylist = Audioplayer_1582645902_c992327ad6_PlaylistManager.getCurrentPlaylist();

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                // The id is kept so the later error broadcasts can name the source playlist.
                String playlistId = sourcePlaylist.id;
                boolean persist = false;

                // Each array ID defaults to 0, which names no resource, so callers must supply all
                // four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a missing filename passes this
                // test, but savePlaylist then rejects it with ERROR_SAVING.
                persist = (!"".equals(filename)) && intent.getBooleanExtra(
                        Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else {
                    Resources res = getResources();

                    if (res!= null) {

                        // Stored in the field before building so onStartCommand or onDestroy can
                        // cancel it while it runs.
                        expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                        if (expander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The artist, artwork, album and genre are carried over so
                            // the expanded playlist keeps them.
                            expander.artist = sourcePlaylist.artist;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.album = sourcePlaylist.album;
                            expander.genre = sourcePlaylist.genre;

                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during building is reported as CANCELLED_EXPANDING even
                // when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which the broadcast also carries
                    // and stores.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // The broadcast also makes the expanded playlist current, so a following save
                    // or expand uses it.
                    broadcastPlaylistExpanded(expandedPlaylist);

                    // Saving runs after the expanded broadcast and replaces EXPANDED in the stored
                    // status with SAVED or ERROR_SAVING.
                    if (persist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING; a null
                // current playlist or an empty filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_FILENAME);
                Playlist playlist = Audioplayer_1582645902_c992327ad6_PlaylistManager.getCurrentPlaylist();

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes through a new loader that wraps the playlist and is kept in the loader field, which
     * onDestroy leaves running while the status is SAVING; a missing playlist or filename, or a
     * write that throws, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException iex) {
                iex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional and use EXTRA_STATUS to tell which step failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(INTENT_ACTION_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadCastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadCastIntent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        // Unable to load a playlist from a file.
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        broadCastIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(broadCastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        // The playlist was loaded from file.
        if (playlist != null) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(Audioplayer_1582645902_c992327ad6_PlaylistManager.INTENT_ACTION_PLAYLIST_LOADED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so a receiver that calls
            // getCurrentPlaylist gets it; the broadcast itself carries only the filename and id.
            setCurrentPlaylist(playlist);
            broadCastIntent.putExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_FILENAME, fileName);
            broadCastIntent.putExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadCastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // A playlist was expanded.
        if (playlist != null) {
            Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(Audioplayer_1582645902_c992327ad6_PlaylistManager.INTENT_ACTION_PLAYLIST_EXPANDED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the playlist is made current before the broadcast goes out, and the
            // intent carries only its id.
            setCurrentPlaylist(playlist);
            broadCastIntent.putExtra(Audioplayer_1582645902_c992327ad6_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadCastIntent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1582645902_c992327ad6_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1582645902_c992327ad6_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not
        // cancelled here; a pending or running read is marked cancelled, and a pending or running
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.FileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
}
