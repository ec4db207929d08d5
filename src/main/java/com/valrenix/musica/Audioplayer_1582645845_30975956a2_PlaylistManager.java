/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the last loaded or expanded playlist in a static field and reports each outcome as a
 * local broadcast. Every step goes through setStatus, which records the status both in a volatile
 * field and in private shared preferences, so readStatus and its helpers can query it from
 * elsewhere. Expanding needs a current playlist, so a load (or setCurrentPlaylist) must come
 * first, and saving writes whatever playlist is current. A cancel request is caught in
 * onStartCommand on the main thread, which flags the running loader or builder so the worker
 * thread sees the cancel at its next check.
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

public class Audioplayer_1582645845_30975956a2_PlaylistManager
	extends IntentService {
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread; the same field holds the loader for reads and for writes.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Mirrors the last value persisted by setStatus and is copied into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; once set, every later load or expand handled by this instance
	 * ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_PREFIX =
		"com.valrenix.musica.Audioplayer_1582645845_30975956a2.PlaylistManager.";
	private static final String EXTRA_PREFIX =
		"com.valrenix.musica.PlaylistManager.";
	private static final String STATUS = "STATUS";
	static final String PLAYLIST_SAVED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_LOADED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_NOT_LOADED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day
	/**
	 * Zero turns the age check off, because loadPlaylist tests staleness only when maxAge > 0.
	 */
	private static final long NO_MAX_AGE = 0L;
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static final String MAX_AGE_MILLISECS_EXTRA =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID_EXTRA =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String PLAYLIST_ID_EXTRA =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Builds an explicit load request with no max age, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Audioplayer_1582645845_30975956a2_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, NO_MAX_AGE);
		return intent;
	}

	// Called from background thread
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null whenever the file is stale, cancelled, failed or missing, and leaves the
		// matching status for onHandleIntent to report. Example: with maxAge 86,400,000 and a
		// timestamp two days old, lifetime is 172,800,000 > maxAge, so the status is STALE. A
		// negative lifetime (a timestamp in the future) is also treated as stale.
		Playlist playlist = null;
		// A new loader is stored in the field so that a cancel arriving on the main thread can
		// flag it during the read.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long timeNowMSec = System.currentTimeMillis();
				fileLoader.read(this, filename);
				// A cancelled read sets no status here, so the status stays LOADING until
				// onHandleIntent sees the cancel.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long playlistLifetime = timeNowMSec - fileLoader.timestamp;
					if ((0 < maxAge) &&
						(0 > playlistLifetime || playlistLifetime > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.hasFailed()) {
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

	public Audioplayer_1582645845_30975956a2_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audioplayer_1582645845_30975956a2_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast path can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is left untouched.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null &&
				(fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// The builder is cancelled while pending or running, so later isCancelled checks see the
		// cancel.
		if (null !=playlistBuilder &&
			(playlistBuilder.isRunning() || playlistBuilder.isPending())) {
				playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents queued behind this one wait until it returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra falls back to one day; intents from createLoadIntent pass 0,
				// which disables the check.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
					MAX_AGE_MILLISECS);

				Playlist playlist = null;
				// A null or empty filename fails at once. The error broadcast then carries no
				// filename when it was null.
				if (null != filename && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel from any source overrides the result, so even a successfully loaded
				// playlist is discarded and reported as CANCELLED_LOADING.
				if (!cancelled &&
					(null == fileLoader || !fileLoader.isCancelled()) &&
					(null == playlistBuilder || !playlistBuilder.isCancelled())) {
					if (null != playlist) {
						if (null != playlist) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
							loadedIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.
								putExtra(FILENAME_EXTRA, filename);
							loadedIntent.
								putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status name in the extra
						// lets receivers tell them apart.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.
								putExtra(STATUS_EXTRA, status.name());
							notLoadedIntent.
								putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
 					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local snapshot so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expansion.
				Playlist myPlaylist = currentPlaylist;
				String myId = null;
				String absoluteDir = null;
				Playlist playlist = null;
				boolean shouldSave = false;
				if (null != myPlaylist) {
					myId = myPlaylist.id;
					// All four ids default to 0, which is not a valid resource, and getStringArray
					// throws Resources.NotFoundException for it, so callers must supply every id.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId =
						intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId =
						intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId =
						intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					// The filename extra here is the save destination, used only when saving after
					// expansion.
					absoluteDir = intent.getStringExtra(FILENAME_EXTRA);
					// A null path still passes this test when the flag is set, and savePlaylist
					// then reports ERROR_SAVING.
					shouldSave =
						!("".equals(absoluteDir)) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (!cancelled) {
						if (myPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so a cancel request can reach the builder
								// while it builds.
								playlistBuilder = new Playlist.PlaylistExpander(myPlaylist.id,
									myPlaylist.title);
								if (playlistBuilder != null) {
									String[] files =
										resources.getStringArray(filesResId);
									String[] titles =
										resources.getStringArray(titlesResId);
									String[] descriptions =
										resources.getStringArray(descriptionsResId);
									String[] trackTypes =
										resources.getStringArray(trackTypesResId);
									// The builder starts from the current playlist's details, so
									// expand works on top of them rather than replacing them.
									playlistBuilder.artist = myPlaylist.artist;
									playlistBuilder.artwork = myPlaylist.artwork;
									playlistBuilder.album = myPlaylist.album;
									playlistBuilder.genre = myPlaylist.genre;
									playlist =
										playlistBuilder
											.setTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myPlaylist.id);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A cancel that lands during build() is caught here. It is reported with the
				// playlist id even if a playlist was produced.
				if (null != playlistBuilder && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, myId);
					return;
				}

				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and receivers learn of the expansion before any save, so a
					// failed save does not undo it.
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (shouldSave) {
						savePlaylist(playlist, absoluteDir);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, myId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever is current. A null playlist or a null or empty filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel acts immediately
		// instead of waiting behind the running job. Calling super still queues it, and the queued
		// cancel is then a no-op in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Called from background thread
	private void savePlaylist(Playlist playlist, String filename) {
		// SAVED and the saved broadcast happen only after a successful write. Invalid input and
		// IOException both fall through to ERROR_SAVING.
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (null == fileLoader) {
				return;
			}
			try {
				fileLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so callers must call setStatus first, as every caller here does.
	 */
	private void broadcastError(String filename, String myId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (myId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, myId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED_ACTION);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.
			putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Because commit writes synchronously, readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void writeStatusPref(final String pref, final PlaylistStatus status) {
		// The preferences name is ACTION_PREFIX without its trailing dot. readStatus must use the
		// same name.
		SharedPreferences audioPlaylistPrefs =
			getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length() -1),
				MODE_PRIVATE);
		if (null != audioPlaylistPrefs) {
			SharedPreferences.Editor editor = audioPlaylistPrefs.edit();
			if (null != editor) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences audioPlaylistPrefs =
			context.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length() -1),
				MODE_PRIVATE);
		if (null != audioPlaylistPrefs &&
			audioPlaylistPrefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
				audioPlaylistPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers go through the persisted status, so they work from any component with a
	 * ContextWrapper, not only inside the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status) ||
			(PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status) ||
			(PlaylistStatus.EXPANDING == status));
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
