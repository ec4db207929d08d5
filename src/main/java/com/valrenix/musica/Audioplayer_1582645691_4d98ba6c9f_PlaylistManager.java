/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND builds a full playlist from the loaded one plus four
 * string-array resources and can then save it, and SAVE writes the current playlist. The current
 * playlist lives in a static field, so a LOAD or EXPAND publishes its result there and a later
 * EXPAND or SAVE works from it. Every status change is also committed to private shared
 * preferences, which lets the static helpers report progress without a service instance. Outcomes
 * go out as local broadcasts, and CANCEL is caught in onStartCommand on the main thread so it can
 * reach a request that is already running.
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

/**
 * IntentService that loads, expands and saves playlists on a worker thread.
 * Its status is kept in shared preferences and results are reported
 * through local broadcasts.
 */
  
public class Audioplayer_1582645691_4d98ba6c9f_PlaylistManager
       extends IntentService {

    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it before broadcasting,
     * so receivers calling getCurrentPlaylist see the new playlist.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * In-memory copy of the status last passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it to tell receivers which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and checked by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager = null;

    public Audioplayer_1582645691_4d98ba6c9f_PlaylistManager() {
        super("Audioplayer_1582645691_4d98ba6c9f_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is 0, which turns off the staleness check in
     * loadPlaylist, so an old file still loads; without this extra, onHandleIntent would apply its
     * 24-hour default.
     */
    static Intent createLoadIntent(Context c,
                                   String filename) {
        final Intent intentLoad = new Intent("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.action.LOAD",
                                             null,
                                             c,
                                             Audioplayer_1582645691_4d98ba6c9f_PlaylistManager.class);

        intentLoad.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
        intentLoad.putExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intentLoad;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, failed, cancelled
     * or stale; every null case except cancellation leaves a status that explains it, while
     * cancellation is left for the caller to detect and report.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMilliSeconds) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before reading, so the file's age is measured against when the load began
            // rather than when reading ended.
            final long
                startTime = System.currentTimeMillis();

            loader.read(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return null; // cancelled or failed
            }

            // Example: with a 24-hour limit of 86,400,000 ms and a file stamped 90,000,000 ms
            // before startTime, age exceeds the limit and the result is STALE; a stamp later than
            // startTime gives a negative age, which is also treated as stale.
            final long
                age = startTime - loader.timestamp;

            if (((maxAgeInMilliSeconds > 0) &&
                 (age < 0 || age > maxAgeInMilliSeconds))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is set only after conversion succeeds, and the audio service hears of the flat
            // playlist before onHandleIntent publishes it.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status from the preferences file that saveStatus writes, so callers without the
     * service instance see the last committed status, which may have been left by an earlier
     * service instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus
              readStatus(final ContextWrapper c) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = c.getSharedPreferences(
            "com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf needs the stored string to be a PlaylistStatus constant name; saveStatus
                // writes only status.name(), which keeps that true.
                status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The action and broadcast names in this class begin with this prefix; the extra keys use the
     * shorter com.valrenix.musica.PlaylistManager.extra. prefix and do not match it.
     */
    public static String getPackagePrefix() {
        return "com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.";
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE request works from; it sends no broadcast
     * and leaves the status alone.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast, while success returns early after SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the new status is stored by the
     * time this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * True only while the last committed status is EXPANDING; EXPANDED and CANCELLED_EXPANDING
     * both count as false.
     */
    static boolean isExpanding(final ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is marked CANCELLED, while the expander
            // below is cancelled even during a save.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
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

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored without any status change.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction(); 
        if ("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is committed before the filename is checked, so even an invalid request
            // passes through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // sets it to 0.
            final long maxAgeInMilliSeconds =
                intent.getLongExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            // 24 hours, in the absence of a request to specify otherwise

            if ((filename != null) && (!"".equals(filename))) {
                final Playlist flatPlaylist = loadPlaylist(filename, maxAgeInMilliSeconds);
                // Checked after loading because a CANCEL arriving during the read only sets flags;
                // any one of them turns the request into CANCELLED_LOADING, and a playlist that
                // did load is then not published.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (flatPlaylist != null) {
                    if (flatPlaylist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers of PLAYLIST_LOADED can fetch
                        // it with getCurrentPlaylist.
                        sharedPlaylist = flatPlaylist;
                        messageIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
                        messageIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID",
                                               flatPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    messageIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", status.name());
                    messageIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            return;
        }

        if ("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever playlist LOAD or setCurrentPlaylist last published; with
            // none it fails with ERROR_EXPANDING and an error broadcast carrying neither filename
            // nor id.
            final Playlist flatPlaylist = sharedPlaylist;
            if (flatPlaylist != null) {
                final String playlistId = flatPlaylist.id;
                Playlist expandedPlaylist = null;
                // The four resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so the request must
                // supply all four.
                final int filesResId = intent.getIntExtra(
                    "com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                    "com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                    "com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                    "com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String
                    filename = intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
                // A null filename is not equal to the empty string, so saveRequested can be true
                // with no filename; savePlaylist then rejects it with ERROR_SAVING.
                final boolean
                    saveRequested =
                        !"".equals(filename) &&
                            intent.getBooleanExtra("com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                   false);

                // A CANCEL that arrived before this point stops the expansion before any expander
                // is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, flatPlaylist.id);
                    return;
                } else if (flatPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it while build runs.
                        expander = new Playlist.PlaylistExpander(
                                       flatPlaylist.id,
                                       flatPlaylist.title);
                        if (expander != null) {
                            final String[]
                                files       = resources.getStringArray(filesResId),
                                titles      = resources.getStringArray(titlesResId),
                                descriptions      = resources.getStringArray(descriptionsResId),
                                trackTypes  = resources.getStringArray(trackTypesResId);

                            // The expander shares the flat playlist's fields rather than copies of
                            // them.
                            expander.artist = flatPlaylist.artist;
                            expander.artwork = flatPlaylist.artwork;
                            expander.album = flatPlaylist.album;
                            expander.genre = flatPlaylist.genre;
                            expandedPlaylist =
                                expander.setTracks(
                                     files, titles,
                                     descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins even when build() returned a result, so a cancelled expansion
                // is never published or saved.
                if ((expander != null) && expander.isCancelled()) {
                    // In case an attempt to cancel
                    // came through during expansion...
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                                   playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is given the expanded playlist, not the flat one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the flat playlist, so a later SAVE writes the expanded one.
                        sharedPlaylist = expandedPlaylist;
                        messageIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID",
                                               expandedPlaylist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING, and isExpanding stops reporting true.
                    if (saveRequested) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            return;
        }

        if ("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.action.SAVE".equals(action)) {

            // Saves whichever playlist LOAD or EXPAND last published; SAVING is set here and again
            // inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                sharedPlaylist, intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME"));
            return;
        }
        
        // Cancellation is handled in onStartCommand.
        if ("com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.action.CANCEL".equals(action)) {
            // By the time the queued CANCEL reaches the worker, the flags were already set, so
            // nothing is left to do.
            return;
        }
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued; onHandleIntent takes
     * requests one at a time, so a CANCEL waiting behind a running load or expansion would only be
     * seen after that work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
            "com.valrenix.musica.Audioplayer_1582645691_4d98ba6c9f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // The flag and both objects are shared with the worker thread, which sees the
            // cancellation at its next check.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
    	}
        // The CANCEL intent is still passed on, so it also reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
