/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a file
 * through a PlaylistLoader and rejects it if it is too old. An EXPAND intent builds a new playlist
 * from four resource string arrays, based on the static sharedPlaylist. A SAVE intent writes
 * sharedPlaylist to a file. Each step's PlaylistStatus is written to both a field and shared
 * preferences through setStatus, and outcomes go out as local broadcasts. A CANCEL intent is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks once the
 * current step returns.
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

public class Audioplayer_1582646479_b8330edb3b_PlaylistManager extends IntentService {
    /**
     * Actions use ACTION_PREFIX but extras use the shorter EXTRA_PREFIX, so senders must use these
     * constants rather than deriving one prefix from the other.
     */
    private static final String ACTION_PREFIX = "com.valrenix.musica.Audioplayer_1582646479_b8330edb3b.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.valrenix.musica.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * The preferences file holds a single key, PREF_STATUS, with the name of the last status set
     * by any instance of this service.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. It is replaced only inside
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and it is read as the input of EXPAND
     * and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the worker's current
     * instance. savePlaylist also reuses this field for the writer.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so any later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Callers can rebuild action names from this. For example, getPrefix() + "action.LOAD" equals
     * ACTION_LOAD.
     */
    public static String getPrefix() {
        return ACTION_PREFIX + ".";
    }

    public Audioplayer_1582646479_b8330edb3b_PlaylistManager() {
        super("Audioplayer_1582646479_b8330edb3b_PlaylistManager");
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1582646479_b8330edb3b_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException for a
     * stored string that is not a constant name, but storeStatus only ever writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted. Intents without this extra default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582646479_b8330edb3b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that exists while SAVING is the writer created by savePlaylist, so it is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means one day, 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after loadPlaylist returns, and it wins over
                    // any result. The expander check covers an expander left from an earlier
                    // EXPAND in this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Status can be STALE, NOT_FOUND or ERROR_LOADING, and receivers tell the
                        // cases apart by EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        // This also makes the loaded playlist the new sharedPlaylist.
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a replacement of the static field during the build
                // does not change the input partway through.
                final Playlist topLevelPl = sharedPlaylist;
                if (topLevelPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String ownerId = topLevelPl.id;
                    // All four resource ids are needed. A missing extra gives 0, and
                    // Resources.getStringArray throws NotFoundException for that id.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // Only an empty filename turns off the save. A null filename with the flag set
                    // still reaches savePlaylist, which rejects it with ERROR_SAVING after the
                    // EXPANDED broadcast.
                    if ("".equals(filename))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPl;
                    // A cancel that arrived before the build returns from onHandleIntent at once,
                    // so nothing is built or broadcast beyond the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, topLevelPl.id);
                        expandedPl = null;
                        return;
                    } else if (topLevelPl == null) {
                        expandedPl = null;
                    } else {
                        final Resources r = getResources();
                        if (r == null) {
                            expandedPl = null;
                        } else {
                            // Stored in the field before building so that a main-thread cancel can
                            // reach it while build() runs.
                            expander =
                                    new Playlist.PlaylistExpander(topLevelPl.id, topLevelPl.title);
                            if (expander == null) {
                                expandedPl = null;
                            } else {
                                final String[] files =
                                        r.getStringArray(filesResId);
                                final String[] titles =
                                        r.getStringArray(titlesResId);
                                final String[] descr =
                                        r.getStringArray(descrResId);
                                final String[] types =
                                        r.getStringArray(typesResId);
                                // The expanded playlist inherits these properties from the top-level one
                                expander.artist = topLevelPl.artist;
                                expander.artwork = topLevelPl.artwork;
                                expander.album = topLevelPl.album;
                                expander.genre = topLevelPl.genre;
                                // build() may give null, which becomes ERROR_EXPANDING below.
                                expandedPl = expander
                                        .setTracks(files,
                                                titles,
                                                descr,
                                                types).build();
                            }
                        }
                    }
                    // A cancel arriving during build() takes precedence over a result that is
                    // null or complete.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, ownerId);
                    } else {
                        if (expandedPl == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, ownerId);
                        } else {
                            // The order is: the status, then AudioService, then the broadcast that
                            // replaces sharedPlaylist, then the optional save, which sets SAVING
                            // and SAVED and sends its own broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The expanded playlist is passed here, not the top-level one;
                            // sharedPlaylist is only replaced inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(expandedPl);
                            broadcastPlaylistExpanded(expandedPl);
                            if (saveAfterExpanding)
                                savePlaylist(expandedPl, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds, which is the last loaded or expanded
                // playlist. If it is null, savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist expandedPl = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(expandedPl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued. Its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only if it is FRESH, and returns null otherwise with the cause in
     * status. Example: with a max age of one day and a file stamped two days before the read,
     * delta = 172,800,000 > 86,400,000, so the status is STALE and the result is null. A negative
     * delta, meaning a stamp later than the read start, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before read(), so the time spent reading does not count toward the file's
                // age.
                long timestamp1 = System.currentTimeMillis();
                loader.read(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING and null
                // is returned. The caller then sees loader.isCancelled() and sets
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timestamp2 = loader.timestamp;
                    long deltaTimestamp = timestamp1 - timestamp2;
                    if (maxAgeMilliSecs > 0L
                            && (deltaTimestamp < 0
                            || deltaTimestamp > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast, which is sent by the
                        // caller.
                        AudioService.onPlaylistLoaded(pl);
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
        return pl;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Each error
     * broadcast carries only the filename, not a playlist id.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy's SAVING check applies to this writer.
            loader = new Playlist.PlaylistLoader(pl);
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preference stay in step for
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences settings =
                getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null){
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit() writes synchronously, so readStatus sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, so receivers calling getSharedPlaylist see the new playlist. pl
        // must be non-null because pl.id is read.
        sharedPlaylist = pl;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = pl;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so that receivers can tell the cause apart, such as
        // CANCELLED_LOADING or ERROR_SAVING. The filename and playlist id are added only when they
        // are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }
}
