/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Every phase change goes through setStatus, which keeps the volatile
 * status field and a STATUS entry in private SharedPreferences in step, so the static
 * is...Expanding helpers can read the phase from any ContextWrapper. Results reach listeners as
 * local broadcasts carrying filename, status or playlist id extras. The static currentPlaylist
 * holds the last loaded or expanded playlist for EXPAND and SAVE to use. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so the
 * instance fields below describe only the request in progress.
 */
public class Audioplayer_1582646082_27f60cf2e3_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance; IntentService stops itself once its queue is
	 * empty, and the next request gets a new instance that still sees this playlist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the current load or save; onStartCommand and onDestroy set its state to
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared within this service instance.
	 */
	private volatile boolean cancelled = false;

	public Audioplayer_1582646082_27f60cf2e3_PlaylistManager() {
		super("Audioplayer_1582646082_27f60cf2e3_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for filename. The MAX_AGE extra is always 0, and loadPlaylist treats a
	 * non-positive age as no limit, so these loads are never marked STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.action.LOAD", null, context, Audioplayer_1582646082_27f60cf2e3_PlaylistManager.class);
		intent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", filename);
		long maxAge = 0L;
		intent.putExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Returns the playlist, or null on cancel, failure, a missing file or a stale file. The status
	 * it leaves behind (FRESH, STALE, NOT_FOUND, ERROR_LOADING or still LOADING) decides which
	 * broadcast onHandleIntent sends.
	 */
	private Playlist loadPlaylist(String inputFile, long maxAge) {
		Playlist result = null;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				long startTime = System.currentTimeMillis();
				this.storage.read(this, inputFile);
				// ERROR_LOADING is set here because the return on the next line skips the
				// setStatus(newStatus) at the end.
				if (this.storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancel from onStartCommand can land during read; returning here leaves the
				// status as LOADING, and onHandleIntent reports the cancel.
				if (this.storage.isCancelled() || this.storage.hasFailed()) return result;
				// Age is measured from the time before reading began, so a slow read does not add
				// to it.
				long playlistAge = startTime - this.storage.timestamp;
				// A timestamp in the future, giving a negative age, also counts as too old.
				// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
				// startTime, tooOld is true, STALE is set and null is returned.
				boolean tooOld = (maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge));
				if (tooOld) {
					newStatus = PlaylistStatus.STALE;
				} else {
					result = this.storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sets currentPlaylist and broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
					return result;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own NOT_FOUND status.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only by the STALE case or an exception; the FRESH path has already returned.
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Reads the value stored by setStatus and gives UNKNOWN when none has been stored. valueOf
	 * throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Returns the prefix shared by this service's action and broadcast names; the extra keys use a
	 * shorter prefix.
	 */
	public static String getPrefix() {
		return "com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING before any file work.
	 * Otherwise the result is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with ERROR.
	 */
	private void savePlaylist(Playlist playlist, String outputFile) {
		if (((playlist == null) || (outputFile == null)) || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing storage makes this writer the one that onDestroy inspects. While the status is
		// SAVING, onDestroy leaves it running.
		this.storage = new Playlist.PlaylistLoader(playlist);
		if (this.storage == null) {
			return;
		}
		try {
			this.storage.write(this, outputFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(outputFile);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
	}

	/**
	 * The field and the preference always change together. The preference lets the static status
	 * helpers learn the phase without a service instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must call setStatus first to name the error. Null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so any context can query it, even when
	 * no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast helper relies on this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (this.storage != null)) {
			// Stop an unfinished load or save unless the service is saving.
			if (this.storage.isPending() || this.storage.isRunning()) {
				this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename check, so isLoadingOrExpanding is true for
				// the whole read.
				setStatus(PlaylistStatus.LOADING);
				String inputFile = intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
				long kFallbackMaxPlaylistAge = 24L * 60L * 60L * 1000L; // 24 hours
				// The 24-hour fallback applies only when the extra is absent; a value of 0 turns
				// the age check off.
				long maxAge = intent.getLongExtra("com.valrenix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", kFallbackMaxPlaylistAge);
				if ((inputFile == null) || "".equals(inputFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFile, null);
					return;
				}
				Playlist playlist = loadPlaylist(inputFile, maxAge);
				// Cancellation is checked before the null test, so a cancelled load reports
				// CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED.
				if (this.cancelled || ((this.storage != null) && this.storage.isCancelled()) || (this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inputFile, null);
					return;
				}
				// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, and it
				// travels in the STATUS extra.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", inputFile);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// currentPlaylist is set before sendBroadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME", inputFile);
					broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if ("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it reports ERROR_EXPANDING at once.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each resource id defaults to 0 when its extra is missing, and getStringArray
				// throws Resources.NotFoundException for id 0.
				int filesResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.valrenix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME");
				// save needs a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
				// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.valrenix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded = null;
				// A CANCEL received before this point stops the work before any resource is read.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field so that a CANCEL on the main thread
						// can reach it during setTracks and build.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.album = playlist.album;
							this.expander.artist = playlist.artist;
							this.expander.genre = playlist.genre;
							this.expander.artwork = playlist.artwork;
							// The four arrays come from separate resources; setTracks receives them
							// as they are, in this order.
							expanded = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that lands during build discards any playlist build returned.
				if ((this.expander != null) && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the expanded playlist, which also replaces
					// currentPlaylist below.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expanded;
						broadcastIntent.putExtra("com.valrenix.musica.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on this same thread after the EXPANDED broadcast, so the
					// status goes on to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist. A null currentPlaylist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.valrenix.musica.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand, which stops the service.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.valrenix.musica.Audioplayer_1582646082_27f60cf2e3.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader as well unless
				// a save is in progress.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
