/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so activities can check progress with readStatus and
 * its helpers without binding to the service. Loading reads a file into the static
 * currentPlaylist. Expanding rebuilds currentPlaylist from four string-array resources and can
 * then save it. Saving writes currentPlaylist to a named file. A cancel intent is handled in
 * onStartCommand on the main thread: it flags the running loader or expander and stops the
 * service.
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

public class Audioplayer_1582646260_825c9060a6_PlaylistManager extends IntentService {
//Handle operations related to playlists in the background
//(loading a playlist file, expanding it from resource arrays, and saving it back to a file), using an IntentService and local broadcasts.

    // IntentService actions.
    private static final String ACTION_LOAD = "com.valrenix.musica.Audioplayer_1582646260_825c9060a6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valrenix.musica.Audioplayer_1582646260_825c9060a6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valrenix.musica.Audioplayer_1582646260_825c9060a6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valrenix.musica.Audioplayer_1582646260_825c9060a6.PlaylistManager.action.CANCEL";

    // Parameters.
    private static final String EXTRA_FILENAME = "com.valrenix.musica.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.valrenix.musica.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate. Every broadcast goes through it, so results stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with activities through
     * setCurrentPlaylist and getCurrentPlaylist. Expand reads it, a successful load or expand
     * replaces it, and save writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy flag it from the main thread while the worker
     * thread is using it. savePlaylist also puts the writer in this field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so every later load or expand
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Also names the shared preferences file, with the trailing dot removed.
     */
    private static final String prefix = "com.valrenix.musica.Audioplayer_1582646260_825c9060a6.PlaylistManager.";

    private static final String KEY_STATUS = "STATUS";

    static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Last status passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1582646260_825c9060a6_PlaylistManager() {
        super("Audioplayer_1582646260_825c9060a6_PlaylistManager");
    }

    /**
     * A maxAge of 0 turns off the age test in loadPlaylist, so a file loaded through this intent
     * is never marked STALE. An intent that lacks this extra gets a default of one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582646260_825c9060a6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the file passes the
     * age test. Otherwise it returns null with the status set to ERROR_LOADING, STALE or
     * NOT_FOUND. A loaded playlist is passed to AudioService before onHandleIntent broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;

        try {
            // Taken before the read, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.read(this, filename);

            // If the PlaylistLoader was cancelled or failed, return null (a failure sets ERROR_LOADING).
            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

            long age = now - playlistLoader.timestamp;
            // Example: with maxAge of one day (86,400,000 ms) and a timestamp two days back, age
            // is 172,800,000, which is more than maxAge, so the result is STALE. A negative age,
            // meaning a timestamp later than now, is also treated as stale.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // The file is older than maxAge; mark it stale and return null.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // A cancelled read returns null above with the status still LOADING, so the
            // NOT_LOADED broadcast carries LOADING in that case.
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /* Called by an activity to read the playlist status, to set the state of the view */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // First try to read the status from the shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // The stored string is the enum name written by persistStatus, and valueOf turns it
            // back into the constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status again, so it reflects the last setStatus
     * call made by any instance of the service, even one that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every branch of onHandleIntent
        // broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while the status is SAVING, because savePlaylist puts the writer in
     * playlistLoader.
     */
    @Override
    public void onDestroy() {
        // If the playlist is loading, try to cancel the load task.
        // (Not while it is being saved.)
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Cancels by setting the state directly. loadPlaylist sees this through isCancelled
            // after read returns.
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time. Each branch sets its status
     * before it broadcasts, so the status extra matches the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing, because createLoadIntent
            // always sets 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // Fails at once with ERROR_LOADING. When filename is null, the error broadcast has no
            // filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // If the task was cancelled (see onStartCommand), broadcast an error instead of the result.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Cancellation takes priority over any loaded result, so currentPlaylist is not
                // replaced in this case.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
                // receivers can tell why nothing was loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            String filename;
            setStatus(PlaylistStatus.EXPANDING);

            // Reads the static field once, so the null check and every later use refer to the same
            // object even if setCurrentPlaylist runs in the meantime.
            final Playlist currentPlaylistCopy = currentPlaylist;
            if (currentPlaylistCopy != null) {
                final String playlistId = currentPlaylistCopy.id;
                final Resources r = getResources();
                // Each of the four ids must name a string array resource. A missing extra falls
                // back to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Cancelled before expanding (see onStartCommand).
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistCopy.id);
                    playlist = null;
                    return;
                }
                else if (currentPlaylistCopy != null && r != null) {
                    // The expander takes its id, title, artist, artwork, album and genre from the
                    // current playlist. Only the tracks come from the resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
                    if (playlistExpander != null) {
                        playlistExpander.artist = currentPlaylistCopy.artist;
                        playlistExpander.artwork = currentPlaylistCopy.artwork;
                        playlistExpander.album = currentPlaylistCopy.album;
                        playlistExpander.genre = currentPlaylistCopy.genre;
                        // The arrays are passed in the order files, titles, descriptions, track
                        // types, and setTracks is chained into build to produce the new playlist.
                        playlist = playlistExpander.setTracks(r.getStringArray(filesResId),
                                r.getStringArray(titlesResId),
                                r.getStringArray(descriptionsResId),
                                r.getStringArray(trackTypesResId)).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }

                // If the expander was cancelled (see onStartCommand), broadcast an error instead of the result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Broadcast results
                if (playlist != null) {
                    // Set before AudioService is notified and before the EXPANDED broadcast is
                    // sent.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the newly built, expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Change currentPlaylist to the expanded playlist, and then broadcast a message indicating it was expanded.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, for the same reason as in the load
                        // branch.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Save the playlist if the client requests it.
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast and sends its own SAVED or error
                        // broadcast, so receivers can get two messages for one expand request.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There is no current playlist to expand, so the error broadcast carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static currentPlaylist holds. A null playlist, or a null or empty
            // filename, ends in ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread for each startService call, before super queues the intent for the
     * worker. A cancel therefore takes effect while an earlier intent is still inside
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // Mark the service as cancelled so that pending load and expand tasks report a cancellation.
                cancelled = true;

                // Cancel the current loader and expander.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // Every intent is queued here, including a cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast messages containing error information in a consistent manner.
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS is read from the status field, so callers must call setStatus before
        // calling this. The filename and playlist id extras are added only when they are non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Success has one path. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Puts the writer in the shared field. This is why onDestroy checks for SAVING before
            // it cancels playlistLoader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;  // single successful return point
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status used by broadcasts and the persisted status seen by readStatus in
     * step.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(KEY_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, s.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the broadcast that follows it.
                ed.commit();
            }
        }
    }

}
