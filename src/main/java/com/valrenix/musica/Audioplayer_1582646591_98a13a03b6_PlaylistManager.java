/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist goes into a static slot, which later expand and save requests read. Each
 * step records a PlaylistStatus in a volatile field and also in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. Cancel requests skip the
 * queue in onStartCommand and flag the active loader or expander, and the worker checks that state
 * after each long step.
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

public class Audioplayer_1582646591_98a13a03b6_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.action.CANCEL";

    /**
     * Preference key under which setStatus stores the status as its enum name and getStatus reads
     * it back.
     */
    static final String STATUS_KEY = "STATUS";

    // extra for loading
    static final String EXTRA_FILENAME = "com.valrenix.musica.PlaylistManager.extra.FILENAME";
    /**
     * Maximum allowed age of the stored playlist in milliseconds; 0 disables the check, and a
     * missing extra defaults to one day in onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // extras for expanding
    static final String EXTRA_FILES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the intent's filename is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extra for playlist broadcasts
    static final String EXTRA_PLAYLIST_ID = "com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID";

    // extra for errors
    static final String EXTRA_STATUS = "com.valrenix.musica.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.broadcast.ERROR";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile
     * for visibility.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, and flagged as cancelled from the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; expand and save work only after a load or
     * setCurrentPlaylist has filled it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    public static String getPrefsPrefix() {
	return "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
	Intent intent = new Intent(ACTION_LOAD, null, context,
	        Audioplayer_1582646591_98a13a03b6_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);

	// A max age of 0 disables the staleness check
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The preferences name must match the one putStatus writes to, or this always returns UNKNOWN.
	SharedPreferences prefs = context.getSharedPreferences(
	        "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager", Context.MODE_PRIVATE);

	if (prefs != null && prefs.contains(STATUS_KEY)) {
	    String name = prefs.getString(STATUS_KEY,
		    PlaylistStatus.UNKNOWN.name());
	    // valueOf throws IllegalArgumentException if the stored text is not the name of a
	    // constant.
	    status = PlaylistStatus.valueOf(name);
	}

	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);

	return (status == PlaylistStatus.LOADING ||
	        status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);

	return (status == PlaylistStatus.SAVING ||
	        status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1582646591_98a13a03b6_PlaylistManager() {
	super("Audioplayer_1582646591_98a13a03b6_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();

	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A write in progress is left alone; only a loader that is not saving is marked cancelled when
	// the service is destroyed.
	if (this.status != PlaylistStatus.SAVING) {
	    if (this.loader != null) {
		if (this.loader.isPending() || this.loader.isRunning()) {
		    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
	    }
	}

	if (this.expander != null) {
	    if (this.expander.isRunning() || this.expander.isPending()) {
		this.expander.cancel();
	    }
	}

	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    String action = intent.getAction();

	    // Handled here because onStartCommand runs on the main thread at once, while
	    // onHandleIntent would run only after the current load or expand has finished.
	    if (ACTION_CANCEL.equals(action)) {
		this.cancelled = true;

		if (this.loader != null) {
		    this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}

		if (this.expander != null) {
		    this.expander.cancel();
		}

		stopSelf();
	    }
	}

	// The cancel intent is still queued by the superclass, which is why onHandleIntent has an
	// empty branch for it.
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    String action = intent.getAction();

	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Intents from createLoadIntent carry 0, so the one-day default applies only when the
		// extra is absent.
		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		        DateUtils.DAY_IN_MILLIS);
		Playlist playlist = null;

		// A null or empty filename ends the request with ERROR_LOADING before any loader is
		// created.
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);

		    return;
		}

		playlist = loadPlaylist(filename, maxAge);

		// Cancellation wins over a result, so a playlist that loaded fully is discarded if a
		// cancel arrived meanwhile.
		if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
		        (this.expander != null && this.expander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		} else if (playlist != null) {
		    if (playlist != null) {
			Intent i = new Intent();
			i.setAction(
			        BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast goes out, so receivers can read it
			// through getCurrentPlaylist.
			setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			this.broadcastManager.sendBroadcast(i);
		    }
		} else {
		    // this.status here is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
		    // ERROR_LOADING.
		    Intent i = new Intent();
		    i.setAction(
			    BROADCAST_PLAYLIST_NOT_LOADED);
		    i.addCategory(Intent.CATEGORY_DEFAULT);
		    i.putExtra(EXTRA_STATUS, this.status.name());
		    i.putExtra(EXTRA_FILENAME, filename);
		    this.broadcastManager.sendBroadcast(i);
		}
	    } else {
		if (ACTION_EXPAND.equals(action)) {
		    Playlist playlist = null;
		    Playlist currentPlaylist = getCurrentPlaylist();

		    setStatus(PlaylistStatus.EXPANDING);

		    if (currentPlaylist != null) {
			String playlistId = currentPlaylist.id;
			// Each resource id defaults to 0 when its extra is absent.
			int filenamesResId = intent.getIntExtra(
			        EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
			        0);
			int descriptionsResId = intent.getIntExtra(
			        EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
			        EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(playlistFilename) && intent
			        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
				        false);

			if (this.cancelled) {
			    playlist = null;

			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, currentPlaylist.id);

			    return;
			} else if (currentPlaylist != null) {
			    Resources resources = getResources();

			    if (resources != null) {
				// The expander copies the id, title, album, artwork, artist and genre of the
				// current playlist and takes tracks from four parallel string-array resources.
				this.expander = new Playlist.PlaylistExpander(
				        currentPlaylist.id,
				        currentPlaylist.title);

				if (this.expander != null) {
				    String[] filenames = resources
					    .getStringArray(filenamesResId);
				    String[] titles = resources
					    .getStringArray(titlesResId);
				    String[] descriptions = resources
					    .getStringArray(descriptionsResId);
				    String[] trackTypes = resources
					    .getStringArray(trackTypesResId);

				    this.expander.album = currentPlaylist.album;
				    this.expander.artwork = currentPlaylist.artwork;
				    this.expander.artist = currentPlaylist.artist;
				    this.expander.genre = currentPlaylist.genre;

				    playlist = this.expander.setTracks(
					    filenames, titles, descriptions,
					    trackTypes).build();
				}
			    }
			}

			// An expander cancelled during setTracks or build overrides any playlist it produced.
			if (this.expander != null && this.expander.isCancelled()) {
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, playlistId);
			} else if (playlist != null) {
			    // Status becomes EXPANDED before the save, so after a requested save the stored
			    // status ends as SAVED or ERROR_SAVING.
			    setStatus(PlaylistStatus.EXPANDED);
			    // The service is told about the expanded playlist, which also becomes current
			    // just below.
			    AudioService.onPlaylistExpanded(playlist);

			    if (playlist != null) {
				Intent i = new Intent();
				i.setAction(
					BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				this.broadcastManager.sendBroadcast(i);
			    }

			    if (saveAfterExpanding) {
				savePlaylist(playlist, playlistFilename);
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
		    setStatus(PlaylistStatus.SAVING);

		    Playlist playlist = getCurrentPlaylist();
		    // A null current playlist or a missing filename is turned into ERROR_SAVING by
		    // savePlaylist.
		    savePlaylist(playlist,
			    intent.getStringExtra(EXTRA_FILENAME));
		} else {
		    if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		    }
		}
	    }
	}
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error; each of these
     * except cancel also sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
	this.loader = new Playlist.PlaylistLoader();

	if (this.loader == null) {
	    return null;
	}

	Playlist playlist = null;

	try {
	    long loadStartTime = System.currentTimeMillis();
	    // FileNotFoundException is caught before IOException, its superclass, so a missing file
	    // yields NOT_FOUND rather than ERROR_LOADING.
	    this.loader.read(this, filename);

	    if (this.loader.isCancelled() || this.loader.hasFailed()) {
		if (this.loader.hasFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	    }

	    // Age of the stored data, measured from the loader's timestamp to when loading began. For
	    // example, with maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, the age exceeds
	    // maxAge and the result is STALE with null; a negative age is also treated as stale.
	    long loadDuration = (loadStartTime - this.loader.timestamp);

	    // Make sure playlist is not too stale
	    if (maxAge > 0 && (loadDuration < 0 || loadDuration > maxAge)) {
		setStatus(PlaylistStatus.STALE);
		return playlist;
	    }

	    playlist = this.loader.toPlaylist(this);
	    setStatus(PlaylistStatus.FRESH);
	    // AudioService hears only about fresh loads; stale, failed and missing files never reach
	    // it.
	    AudioService.onPlaylistLoaded(playlist);
	} catch (FileNotFoundException e) {
	    setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);

	    return;
	}

	setStatus(PlaylistStatus.SAVING);
	// Swapping in a loader that wraps the playlist lets onDestroy recognise the SAVING status and
	// leave this write running.
	this.loader = new Playlist.PlaylistLoader(playlist);

	if (this.loader == null) {
	    return;
	}

	try {
	    this.loader.write(this, filename);
	    setStatus(PlaylistStatus.SAVED);

	    broadcastPlaylistSaved(filename);
	} catch (IOException e) {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    private void setStatus(PlaylistStatus status) {
	this.status = status;
	// The field serves broadcastError on this thread, and the preference serves getStatus in other
	// components. Each broadcastError call therefore follows a setStatus call.
	putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
	SharedPreferences prefs = getSharedPreferences(
	        "com.valrenix.musica.Audioplayer_1582646591_98a13a03b6.PlaylistManager", Context.MODE_PRIVATE);

	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();

	    if (editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so getStatus sees the new value as soon as setStatus
		// returns.
		editor.commit();
	    }
	}
    }

    private void broadcastPlaylistSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);

	intent.putExtra(EXTRA_FILENAME, filename);
	this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
	Intent i = new Intent();
	i.setAction(BROADCAST_PLAYLIST_ERROR);
	i.addCategory(Intent.CATEGORY_DEFAULT);
	// Receivers learn which failure occurred from the status name; the filename and id are added
	// only when known.
	i.putExtra(EXTRA_STATUS, this.status.name());

	if (filename != null) {
	    i.putExtra(EXTRA_FILENAME, filename);
	}

	if (playlistId != null) {
	    i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	this.broadcastManager.sendBroadcast(i);
    }
}
