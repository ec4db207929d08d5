/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader and keeps it only if it is young enough; EXPAND rebuilds the static
 * current playlist from string-array resources with Playlist.PlaylistExpander and may then save
 * it; SAVE writes the current playlist. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so static helpers such as isLoading can check progress without
 * an instance. CANCEL takes effect in onStartCommand, which flags the running loader or expander
 * and stops the service.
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

public class Audioplayer_1582646729_1fffb54b94_PlaylistManager extends IntentService
{
	/**
	 * Root for the action and broadcast names, and the value getActionPrefix returns; extras use
	 * the separate EXTRA_PREFIX.
	 */
	private static final String ACTIONPREF = "com.valrenix.musica.Audioplayer_1582646729_1fffb54b94.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.valrenix.musica.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX = ACTIONPREF + "broadcast.";
	private static final String ACTION_PREFIX = ACTIONPREF + "action.";
	
	protected static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_KEY = "com.valrenix.musica.Audioplayer_1582646729_1fffb54b94.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int; used when a LOAD
	 * intent carries no max-age extra.
	 */
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it and SAVE
	 * writes it, and other classes reach it through the static getter and setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * another thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL in onStartCommand and not cleared in this class, so it stays true for the
	 * rest of this instance; a new instance starts with false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1582646729_1fffb54b94_PlaylistManager()
	{
		super("Audioplayer_1582646729_1fffb54b94_PlaylistManager");
	}

	/**
	 * Callers pass the result to startService; the zero max age makes loadPlaylist skip its age
	 * test.
	 */
	static Intent createLoadIntent(Context context, String loadPlaylistFilename) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582646729_1fffb54b94_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
		// force loading regardless of the age of the playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/**
	 * Returns a playlist only when the read succeeds and the file is young enough, otherwise null
	 * with status saying why; a cancel without failure leaves status at LOADING. Example: maxAge
	 * 86,400,000 and a timestamp 90,000,000 ms before millisecs gives age > maxAge, so STALE and
	 * null; a timestamp in the future gives a negative age, also STALE.
	 */
	private Playlist loadPlaylist(String loadPlaylistFilename, long maxAge) 
	{
		Playlist playlist = null;

		// Kept in a field so onDestroy and onStartCommand can cancel this read.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Time is taken before read() runs, so a slow load does not make the file look
				// older than it is.
				long millisecs = System.currentTimeMillis();
				loader.read(this, loadPlaylistFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long age = millisecs - loader.timestamp;
				// A maxAge of zero or less turns the age test off and any readable file is
				// accepted.
				if (!(maxAge <= 0) && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING
	 * plus an error broadcast, as does an IOException from write; the return after success keeps
	 * that error path from running.
	 */
	private void savePlaylist(Playlist toSavePlaylist, String savePlaylistFilename) 
	{
		if (toSavePlaylist != null && savePlaylistFilename != null
				&& !"".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while status is SAVING, so a
			// write in progress is not cancelled.
			loader = new Playlist.PlaylistLoader(
					toSavePlaylist);
			if (loader != null) {
				try {
					loader.write(this, savePlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(savePlaylistFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at call time, so callers set the failure status first and receivers
		// see the reason.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Reads the persisted status, so any component can check progress; a missing key gives
	 * UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_KEY,
				MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(STATUS_KEY))
				status = PlaylistStatus.valueOf(preferences.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void saveStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker moves to
				// its next step.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
		public void onCreate() {
			super.onCreate();	

			localBroadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
		public void onDestroy() {
			// The loader is cancelled by setting its state directly, except during a save.
			if (status != PlaylistStatus.SAVING && loader != null
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}

			if (expander != null && (expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}

			super.onDestroy();
		}

	@Override
		protected void onHandleIntent(Intent handleIntent) 
		{
			if (handleIntent != null) {
				final String action = handleIntent.getAction();

				if (ACTION_LOAD.equals(action)) {
					// Stored before reading so isLoading reports true for the whole read.
					setStatus(PlaylistStatus.LOADING);
					final String loadPlaylistFilename = handleIntent
						.getStringExtra(EXTRA_FILENAME);
					// A missing extra gives the one-day default; createLoadIntent sends 0 to
					// accept any age.
					final long maxAge = handleIntent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

					final Playlist loadedPlaylist;

					if (loadPlaylistFilename != null
							&& !"".equals(loadPlaylistFilename)) {
						loadedPlaylist = loadPlaylist(loadPlaylistFilename, maxAge);

						// Checked after the read, so a cancel from any of the three sources ends
						// in CANCELLED_LOADING, replacing whatever status loadPlaylist set, and no
						// loaded broadcast goes out even if a playlist was read.
						if (cancelled
								|| (loader != null && loader.isCancelled())
								|| (this.expander != null && this.expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(loadPlaylistFilename, null);
						} else {
							if (loadedPlaylist != null) {
								if (loadedPlaylist != null)
								{
									Intent localIntent = new Intent();
									localIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);

									localIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

									// Assigned before sending so a receiver calling
									// getCurrentPlaylist gets the new playlist.
									currentPlaylist = loadedPlaylist;
									localIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
									localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
									localBroadcastManager.sendBroadcast(localIntent);
								}
							} else {
								Intent localIntent = new Intent();
								localIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

								localIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

								// status here is the value loadPlaylist left behind: STALE,
								// NOT_FOUND or ERROR_LOADING.
								localIntent.putExtra(EXTRA_STATUS, status.name());

								localIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);

								localBroadcastManager.sendBroadcast(localIntent);
							}
						}
					} else {
						// A null or empty filename is reported as a load error without reading.
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(loadPlaylistFilename, null);
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// EXPAND works on the current playlist; when there is none it ends in
					// ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
					Playlist expandablePlaylist = currentPlaylist;
					String expandablePlaylistId;
					final Playlist expandedPlaylist;

					if (expandablePlaylist != null) {
						expandablePlaylistId = expandablePlaylist.id;

						// All four resource ids default to 0, so callers must supply real array
						// ids; getStringArray throws Resources.NotFoundException for an id it
						// cannot find.
						final int filesID = handleIntent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						final int titlesID = handleIntent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						final int descriptionsID = handleIntent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesID = handleIntent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);

						final String savePlaylistFilename = handleIntent
							.getStringExtra(EXTRA_FILENAME);
						// Saves only when the flag is true and the filename is not the empty
						// string; a null filename passes this test and savePlaylist then reports
						// ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
							&& handleIntent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

						// A cancel that arrived before expansion starts ends the intent here with
						// the source playlist's id in the error broadcast.
						if (cancelled) {
							expandedPlaylist = null;
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandablePlaylist.id);
							return;
						} else if (expandablePlaylist != null) {
							final String[] files;
							final String[] titles;
							final String[] descriptions;
							final String[] trackTypes;

							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										expandablePlaylist.id,
										expandablePlaylist.title);

								if (this.expander != null) {
									files = resources.getStringArray(filesID);
									titles = resources.getStringArray(titlesID);
									descriptions = resources
										.getStringArray(descriptionsID);
									trackTypes = resources
										.getStringArray(trackTypesID);

									// Only id and title go through the constructor; the remaining
									// metadata is copied from the source playlist.
									this.expander.artist = expandablePlaylist.artist;
									this.expander.genre = expandablePlaylist.genre;
									this.expander.album = expandablePlaylist.album;
									this.expander.artwork = expandablePlaylist.artwork;

									// setTracks returns the expander itself, which lets build run
									// in the same chain.
									expandedPlaylist = this.expander
										.setTracks(files, titles, descriptions,
												trackTypes)
										.build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}

						// A cancel during expansion wins over a playlist that was built anyway.
						if (this.expander != null && this.expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandablePlaylistId);
						} else {
							if (expandedPlaylist != null) {
								// Order: status EXPANDED, AudioService notified, currentPlaylist
								// replaced, broadcast sent, then the optional save.
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the newly built, expanded playlist.
								AudioService.onPlaylistExpanded(expandedPlaylist);

								if (expandedPlaylist != null)
								{
									Intent localIntent = new Intent();
									localIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
									localIntent.addCategory(Intent.CATEGORY_DEFAULT);

									currentPlaylist = expandedPlaylist;

									localIntent.putExtra(EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
									localBroadcastManager.sendBroadcast(localIntent);
								}

								// Runs after the expanded broadcast, so receivers get EXPANDED
								// first and then SAVED or ERROR, and status ends at SAVED or
								// ERROR_SAVING.
								if (saveAfterExpanding)
									savePlaylist(expandedPlaylist, savePlaylistFilename);
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, expandablePlaylistId);
							}
						}
	
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					// Saves whatever currentPlaylist holds; when it is null savePlaylist reports
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					final String savePlaylistFilename = handleIntent
						.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, savePlaylistFilename);
				} else if (ACTION_CANCEL.equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}

	/**
	 * Runs before the intent is queued, so a CANCEL acts at once while the worker is still busy;
	 * super still queues it, and onHandleIntent does nothing with it.
	 */
	@Override
		public int onStartCommand(final Intent intent, final int flags,
				final int startId) {
			if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null)
						loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
					if (expander != null)
						expander.cancel();

					stopSelf();
				}
			}

			return super.onStartCommand(intent, flags, startId);
		}

	public static String getActionPrefix() {
		return ACTIONPREF;
	}
}
