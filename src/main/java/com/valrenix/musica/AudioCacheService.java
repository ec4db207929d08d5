/*
 * Keeps one current AudioCacheMap, chosen by a cache key, and runs downloads, loads and saves for
 * it by starting other services with intents. Requests arrive through onStartCommand actions or
 * the AudioCacheController methods on a bound instance. Results come back as local broadcasts to
 * four inner receivers that onCreate registers. Those receivers update item states in the map,
 * re-send them as AudioCache.broadcast.* actions, and count active downloads; when the count drops
 * to zero they start a save if anything changed and drop the foreground notification. A static
 * key-to-map registry lets a map outlive one service instance and be handed between the saver, the
 * loader and this service.
 */
package com.valrenix.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valrenix.musica.CacheItem.CacheItemState;
import com.valrenix.musica.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Capacity passed to every AudioCacheMap this service creates; what the number limits is
	 * decided inside AudioCacheMap.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Static, so it outlives any one service instance; it stays null until the first
	 * registerCacheMap call with a non-empty key.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * A null or empty key is ignored. A non-null map is stored under the key and replaces any
	 * earlier entry, while a null map removes the entry, so registerCacheMap(key, null)
	 * unregisters that key.
	 */
	public static void registerCacheMap(String currentKey, AudioCacheMap cacheMap) {
		if (currentKey != null && currentKey.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMaps != null) {
				if (cacheMap != null) {
					audioCacheMaps.put(currentKey, cacheMap);
				} else {
					audioCacheMaps.remove(currentKey);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before anything was ever registered, or when nothing
	 * is stored under the key.
	 */
	public static AudioCacheMap getCacheMap(String currentKey) {
		AudioCacheMap realMap = null;
		if (currentKey != null && currentKey.length() > 0) {
			if (audioCacheMaps != null) {
				realMap = audioCacheMaps.get(currentKey);
			}
		}
		return realMap;
	}

	/**
	 * Stores true under "notfound_" plus the key in the private "AudioCacheService" preferences;
	 * mergeAndDeleteFile reads the same entry and skips any later merge of that key. apply()
	 * writes in the background, so the call does not wait on disk.
	 */
	private static void markFileNotFound(final Context context, String currentKey) {
		if (currentKey != null && currentKey.length() > 0) {
			String notFoundKey = "notfound_" + currentKey;
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean(notFoundKey, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A request for the key already being saved is dropped, so at most one save per key runs at
	 * once. A different key overwrites savingFilename, and the saver receiver then acts only on
	 * results for that newer key. Example: while "a" is saving, startSaver("a") does nothing, but
	 * startSaver("b") makes a later SAVED for "a" be ignored.
	 */
	private void startSaver(String currentKey, AudioCacheMap cacheMap) {
		if (currentKey != null && currentKey.length() > 0) {
			if (cacheMap != null) {
				if (currentKey.equals(savingFilename) == false) {
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					// The map is registered under the key before the saver starts, so it can be
					// looked up by the filename passed in the intent.
					AudioCacheService.registerCacheMap(currentKey, cacheMap);
					saveIntent.putExtra("com.valrenix.musica.extra.FILENAME", currentKey);
					savingFilename = currentKey;
					ContextCompat.startForegroundService(this, saveIntent);
				}
			}
		}
	}

	/**
	 * When no map is registered for newKey, a fresh empty map replaces the current one, whatever
	 * mergeOldCache says. It is registered and a load of newKey begins; the loader's LOADED
	 * broadcast later calls this method again and adopts whatever map is then registered under the
	 * key.
	 */
	private void switchCache(String newKey, final boolean mergeOldCache) {
		AudioCacheMap newMap = AudioCacheService.getCacheMap(newKey);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapRemovalListener);
			cacheMap.statusListener = cacheListener;
			AudioCacheService.registerCacheMap(newKey, cacheMap);
			loadFile(newKey);
		} else {
			// A registered map may come from an earlier instance or from the loader, so both
			// listeners are reattached; without this its status and delete events would not reach
			// this service.
			newMap.deleteListener = mapRemovalListener;
			newMap.statusListener = cacheListener;
			if (mergeOldCache && cacheMap != null && cacheMap != newMap) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		// The key changes only after cacheMap does, because later downloads are stamped with
		// currentKey and must match the map they land in.
		currentKey = newKey;
	}

	/**
	 * Called when the active download count reaches zero and from onDestroy, so a save is started
	 * only when something changed since the last SAVED result.
	 */
	private void saveCurrentIfChanged() {
		if (hasChanges() == true) {
			startSaver(currentKey, cacheMap);
		}
	}

	private void broadcastAlreadyInCache(String fromUri, String toFile)
	{
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
		intent.putExtra("com.valrenix.musica.extra.TO_PATH", toFile);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both stamps are wall-clock milliseconds. lastSaveTime starts at 0, so any status change
	 * after creation counts. Example: a change at 5000 and a save at 4000 give true; a save at
	 * 6000 gives false.
	 */
	private boolean hasChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Empty until a key is chosen; setCurrentFilename then merges rather than saves. It is stamped
	 * on each download as AUDIO_CACHE_FILENAME so FileDownloaderReceiver can tell whether a result
	 * belongs to the current cache.
	 */
	private String currentKey = "";
	/**
	 * A load held back until the running save ends. The saver receiver starts it after SAVED,
	 * CANCELLED or ERROR, and loadFile clears it when it starts that same file.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Set in onCreate before any receiver is registered; every broadcast here goes through it, so
	 * they stay inside this app process.
	 */
	LocalBroadcastManager broadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Key of the save in flight, or "" when none; it must be reset after each saver result or
	 * startSaver would keep skipping that key.
	 */
	private String savingFilename;
	/**
	 * Set only when the saver reports SAVED for savingFilename; hasChanges compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;

	/**
	 * Set by each status change and by each successful load or merge, so hasChanges turns true.
	 */
	private long lastChangeTime;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs started by startDownload or reported as DOWNLOADING and not yet finished. The set is
	 * reset to null whenever it empties, and isPendingDownload treats null as empty.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Key of the load in flight; loadFile skips a repeat request for it until a loader result
	 * clears it.
	 */
	private String loadingFilename;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so setContentText and setProgress calls stay on the same builder and
	 * carry over into later builds; it uses the "audio_cache" channel that onCreate creates on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Incremented on each foreground post in startDownload and decremented by the receivers when a
	 * counted download ends. It is clamped at zero, and reaching zero triggers
	 * saveCurrentIfChanged and stopForeground.
	 */
	private int activeDownloadCount;
	/**
	 * Every call uses the same notification id, so each start replaces the shown notification
	 * rather than adding a new one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Attached to every map this service adopts; it turns the map's delete results into DELETED or
	 * ERROR broadcasts.
	 */
	private AudioCacheMap.CacheDeleteListener mapRemovalListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public void onDeleted(String fromUri, String toFile, boolean deleted)
		{
			if (deleted)
			{
				broadcastDeleted(fromUri, toFile);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFile));
			}
		}
	};
	/**
	 * The current map. It exists from construction so onCreate always finds one, and it is set to
	 * null in onDestroy, which is why the controller methods check for null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapRemovalListener);

	/**
	 * Optional extra target that gets each status change after the STATUS_CHANGE broadcast, when
	 * non-null.
	 */
	private AudioCacheStatusListener statusListener;

	/**
	 * Attached as statusListener to each map this service adopts. Each change stamps
	 * lastChangeTime, which makes hasChanges true, then broadcasts STATUS_CHANGE with the enum
	 * name and the file.
	 */
	private AudioCacheStatusListener cacheListener = new AudioCacheStatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItemState status)
		{
			lastChangeTime = System.currentTimeMillis();

			// Notify local and registered status listeners
			Intent intent = new Intent();
			intent.setAction("com.valrenix.musica.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valrenix.musica.extra.STATUS", status.name());
			intent.putExtra("com.valrenix.musica.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all had unbound.
		return true;	// onRebind()
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set first, because the receiver registrations below and every broadcast method
		// use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; before that the builder's channel id
		// has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Ensure a usable cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapRemovalListener);
		}
		// The deleteListener came with the constructor, but the status listener has to be attached
		// separately, both for the initial map and for a replaced one.
		cacheMap.statusListener = cacheListener;

		// Each receiver is registered only while its field is null; onDestroy unregisters it and
		// nulls the field, so the pair stays balanced.
		if (downloaderReceiver == null)
		{
			IntentFilter mediaFilter = new IntentFilter("com.valrenix.musica.FileDownloader.broadcast.DOWNLOADED");
			mediaFilter.addAction("com.valrenix.musica.FileDownloader.broadcast.DOWNLOADING");
			mediaFilter.addAction("com.valrenix.musica.FileDownloader.broadcast.PROGRESS");
			mediaFilter.addAction("com.valrenix.musica.FileDownloader.broadcast.CANCELLED");
			mediaFilter.addAction("com.valrenix.musica.FileDownloader.broadcast.ERROR");
			mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// A single receiver handles all five downloader actions and tells them apart by action
			// inside onReceive.
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, mediaFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrenix.musica.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valrenix.musica.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valrenix.musica.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first startSaver for any key goes ahead.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrenix.musica.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valrenix.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valrenix.musica.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valrenix.musica.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in flight, so the first loadFile for any key goes ahead.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrenix.musica.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valrenix.musica.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valrenix.musica.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				// Receives results of writes into caches other than the current one, which
				// FileDownloaderReceiver starts.
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before cacheMap is cleared, so no late result can reach a
		// null map.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before saveCurrentIfChanged lets a final save of the current
			// key start even if one for it was already running. That save's result is not
			// received, since the saver receiver is gone by then.
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentIfChanged();

		// The map stays in the static registry and a later instance may adopt it, so the listeners
		// that point at this instance are detached.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action; unknown actions are ignored. START and SET_ITEM only make sure
		// the service is created and running.
		String action = intent.getAction();

		if (action.equals("com.valrenix.musica.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.valrenix.musica.AudioCache.action.SAVE_CACHE")) {
			// Filename is current by default
			String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentKey; when both are empty,
			// startSaver ignores the empty name and nothing is saved.
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				filename = currentKey;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.valrenix.musica.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED false the save always runs; with true it runs only when
			// hasChanges reports changes since the last SAVED.
			if (onlyIfChanged == false || hasChanges() == true) {
				saveFile(filename);
			}
		} else if (action.equals("com.valrenix.musica.AudioCache.action.LOAD_CACHE")) {
			// Filename is current by default
			String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				filename = currentKey;
			}
			// Same fallback as the save branch; loadFile ignores an empty name and a name already
			// loading.
			loadFile(filename);
		} else if (action.equals("com.valrenix.musica.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.valrenix.musica.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.valrenix.musica.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.valrenix.musica.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT");
			// OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are optional; missing booleans read as false
			// and a missing intent as null.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.valrenix.musica.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		
		// With START_NOT_STICKY the system does not recreate the service by itself after killing
		// it.
		return Service.START_NOT_STICKY;	// No restarts
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	/**
	 * A null URI or a null set gives false.
	 */
	final boolean isPendingDownload(String uri) {
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	/**
	 * The filename must be non-null, because length() is called on it. With a cache key already
	 * set, the old map is registered and saved under that key and then the new key is adopted
	 * without merging. Example: current "a", new "b" saves "a" and switches to "b"'s registered
	 * map, or to a fresh one plus a load. After onDestroy (cacheMap null) the save is skipped and
	 * only the switch runs.
	 */
	public final void setCurrentFilename(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentKey)) {
					// Nothing to do
					return;
				}
				// Without a current key, adopt the new key and merge the existing map into it
				if (currentKey == null || currentKey.length() <= 0) {
					// Merging keeps items gathered before any key was set, but only when the new
					// key already has a registered map; otherwise switchCache starts a fresh map.
					switchCache(filename, true);
					return;
				}
				// Register and save the current key before switching to the new one
				AudioCacheService.registerCacheMap(currentKey, cacheMap);
				saveFile(currentKey);
			}
			switchCache(filename, false);
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A set, so reporting the same URI twice, from startDownload and then DOWNLOADING, keeps one
	 * entry.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Unlike saveCurrentIfChanged, this does not check hasChanges; the SAVE_CACHE action and
	 * setCurrentFilename rely on that.
	 */
	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Started with startService rather than as a foreground service. A repeat request for the file
	 * already loading is skipped until a loader broadcast clears loadingFilename.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(loadingFilename) == false) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.valrenix.musica.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loadIntent);

				// Clear pending load if this was it
				if (filename.equals(pendingLoadFilename)) {
					pendingLoadFilename = "";
				}
			}
		}
	}

	/**
	 * Shared by the saver and loader receivers, so listeners get one CANCELLED action for both
	 * kinds of job.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like the other item setters, this is a no-op once onDestroy has cleared cacheMap.
	 */
	@Override
	public final void setItemPosition(String filename, int lastPosition) {
		if (cacheMap != null) {
			cacheMap.setPosition(filename, lastPosition);
		}
	}

	@Override
	public final void setItemPositionState(String filename, int lastPosition, CacheItemState state) {
		if (cacheMap != null) {
			cacheMap.setPositionState(filename, lastPosition, state);
		}
	}

	@Override
	public final void setItemState(String filename, CacheItemState state) {
		if (cacheMap != null) {
			cacheMap.setState(filename, state);
		}
	}

	/**
	 * Used by the updater receiver for a URI that is no longer pending.
	 */
	final void broadcastDownloaded(String fromUri, String toFile) {
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
		intent.putExtra("com.valrenix.musica.extra.TO_PATH", toFile);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A pinned item is one the map marks as cached.
	 */
	@Override
	public final void setItemPinned(String filename, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setCached(filename, pinned);
		}
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file exists, or when
	 * a download was started. It returns false for a null or empty URI, a null map or no network.
	 * A cached entry whose file is gone falls through and is downloaded again.
	 */
	@Override
	public final boolean startDownload(final String fromUri, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri) == true) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (overwrite == false && cacheMap.isCached(fromUri) == true) {
				final String filePath = cacheMap.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					// File exists, nothing to do
					cacheMap.setState(fromUri, CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				// The foreground notification is posted and counted only for a download that
				// starts, so the early returns for a cached file or no network leave no count.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				// Download missing or overwrite
				cacheMap.setState(fromUri, CacheItemState.QUEUED);

				// Ensure that cache path is created
				File cacheDir = new File(cacheMap.getCacheDirectory());
				// The directory has to exist before the downloader writes the path created just
				// below.
				cacheDir.mkdirs();

				// Start a download for this URI
				final String toFile = cacheMap.createFilePath(fromUri);
				// The new path is stored in the map first and then read back for TO_PATH, so the
				// map and the downloader see the same path.
				cacheMap.setFilePath(fromUri, toFile);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.valrenix.musica.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				downloadIntent.putExtra("com.valrenix.musica.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.valrenix.musica.extra.AUTOPLAY", autoplay);
				// Routes the result: FileDownloaderReceiver compares this key with currentKey once
				// the download reports back.
				downloadIntent.putExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME", currentKey);
				long timestamp = System.currentTimeMillis();
				downloadIntent.putExtra("com.valrenix.musica.extra.TIMESTAMP", timestamp);
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite, whatever the overwrite argument
				// was; that argument only decides whether the cached-file check above is skipped.
				downloadIntent.putExtra("com.valrenix.musica.extra.OVERWRITE", false);
				ArrayList<String> mimeTypeList = new ArrayList<String>();
				mimeTypeList.add("text/html");
				// Text/html is sent to the downloader as the one content type it should not accept
				// for this audio request.
				downloadIntent.putStringArrayListExtra("com.valrenix.musica.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
				AudioCacheService.this.startService(downloadIntent);

				// Added after the service start, so a second call for this URI returns true at the
				// top and starts nothing.
				addPendingDownload(fromUri);

				return true;
			}
		}
		return false;
	}

	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The pending set and active count change only
	 * when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	@Override
	public final void cancelDownload(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItemState state = cacheMap.getState(fromUri);
			if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
				Intent downloadIntent = new Intent("com.valrenix.musica.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				downloadIntent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.valrenix.musica.extra.TIMESTAMP", System.currentTimeMillis());
				downloadIntent.putExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(downloadIntent);
			}
		}
	}

	/**
	 * Acts only when the map exists, the URI is non-empty, the network is available and the item
	 * is cached. It then returns true even when the stored path is empty or the background delete
	 * later fails; the outcome arrives as a DELETED or ERROR broadcast.
	 */
	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isCached(fromUri) == true) {
			// Delete the requested file
			final String filePath = cacheMap.getFilePath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists() == true) {
					// The file is deleted off the main thread. The item is uncached and reset to
					// READY only after the delete succeeds, in this map even if onDestroy has
					// dropped it from the service meanwhile.
					final AudioCacheMap map = cacheMap;
					new FileDeleteTask(new FileDeleteListener() {
						@Override
						public void onResult(boolean deleted) {
							if (deleted) {
								map.setCached(fromUri, false);
								map.setState(fromUri, CacheItemState.READY);
								broadcastDeleted(fromUri, filePath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}

					}).execute(filePath);
				} else {
					// File is already gone, only update the item
					cacheMap.setCached(fromUri, false);
					// No broadcast is sent on this path, since no file was deleted.
					cacheMap.setState(fromUri, CacheItemState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Falls back to CacheItem.empty() after onDestroy, so callers always get an object.
	 */
	@Override
	public final CacheItem getCacheItem(String filename) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.getItem(filename);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}
	
	/**
	 * False when there is no map.
	 */
	@Override
	public final boolean hasItem(String filename)
	{
		boolean hasItem = false;
		if (cacheMap != null)
		{
			hasItem = cacheMap.contains(filename);
		}
		return hasItem;
	}

	@Override
	public final boolean isCached(String filename) {
		boolean cached = false;
		if (cacheMap != null) {
			cached = cacheMap.isCached(filename);
		}
		return cached;
	}

	@Override
	public final String getFilePath(String filename) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getFilePath(filename);
		}
		return path;
	}

	/**
	 * The lookups below return "" when there is no map.
	 */
	@Override
	public final String getItemDirectory(String filename) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getItemDirectory(filename);
		}
		return path;
	}

	@Override
	public final String getCacheDirectory() {
		String cacheDirectory = "";
		if (cacheMap != null) {
			cacheDirectory = cacheMap.getCacheDirectory();
		}
		return cacheDirectory;
	}

	/**
	 * Sent both by mapRemovalListener and by deleteCachedFile's background delete.
	 */
	final void broadcastDeleted(String fromUri, String toFile)
	{
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
		intent.putExtra("com.valrenix.musica.extra.TO_PATH", toFile);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename must be non-null. Nothing is sent when the key was marked not found or is the
	 * current key. Otherwise the loader runs with MERGE_AND_DELETE, and AudioCacheLoaderReceiver
	 * merges the result into the current map.
	 */
	@Override
	public final void mergeAndDeleteFile(final String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				String notFoundKey = "notfound_" + filename;
				SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPrefs != null) {
					notFound = sharedPrefs.getBoolean(notFoundKey, false);
				}
			}
			if (notFound == false && filename.equals(currentKey) == false) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.valrenix.musica.extra.FILENAME", filename);
				loadIntent.putExtra("com.valrenix.musica.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * The FILE extra is empty, so listeners can tell this generic error from one about a single
	 * URI.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();

		intent.setAction("com.valrenix.musica.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valrenix.musica.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.valrenix.musica.extra.FILE", fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	// Receivers

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Results for any name other than savingFilename are ignored. Each of the three outcomes
		 * clears savingFilename and starts a deferred load, but only SAVED moves lastSaveTime.
		 * After a cancel or error, hasChanges stays true, so the next saveCurrentIfChanged tries
		 * again.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.valrenix.musica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
				// Broadcast SAVED to listeners
				if (filename != null && filename.equals(savingFilename)) {
					// This stamp makes hasChanges false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.valrenix.musica.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.valrenix.musica.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					// Cleared so a later startSaver of the same key is not skipped.
					savingFilename = "";

					// If we had a previous pending load, go for it now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						// loadFile only clears pendingLoadFilename when it starts that file and
						// skips one already loading, so the field is also cleared here in every
						// case.
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.valrenix.musica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";

					// If we had a previous pending load, go for it now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.valrenix.musica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
				// Broadcast ERROR to listeners
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					// If we had a previous pending load, go for it now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. A result is applied to the current map when it carries the
	 * current key or when the current map already holds its URI. Example: a download started under
	 * key "a" finishes after a switch to "b"; it still updates "b"'s map if "b" holds the URI, and
	 * a DOWNLOADED for "a" also goes to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFilename = (filename != null && filename.equals(currentKey));

			if ("com.valrenix.musica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// cacheMap is non-null here because onDestroy unregisters this receiver before
					// clearing it.
					if (isCurrentFilename || cacheMap.contains(fromUri) == true) {
						String toFileDestination = intent.getStringExtra("com.valrenix.musica.extra.TO_PATH");

						cacheMap.setState(fromUri, CacheItemState.DOWNLOADING);

						// Adds the URI if it is not already pending, which covers a download this
						// instance did not start through startDownload.
						addPendingDownload(fromUri);

						final Intent downloadingIntent = new Intent();

						downloadingIntent.setAction("com.valrenix.musica.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

						downloadingIntent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.valrenix.musica.extra.TO_PATH", toFileDestination);

						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.valrenix.musica.FileDownloader.broadcast.DOWNLOADED".equals(action) == true) {
				String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFilename || cacheMap.contains(fromUri) == true) {
						String toFileDestination = intent.getStringExtra("com.valrenix.musica.extra.TO_PATH");

						// Marked cached before the state change, so a listener reacting to
						// DOWNLOADED already sees the item as cached.
						cacheMap.setCached(fromUri, true);
						cacheMap.setState(fromUri, CacheItemState.DOWNLOADED);

						// Call the PendingIntent (if any) for this downloaded file
						if (intent.getBooleanExtra("com.valrenix.musica.extra.AUTOPLAY", false))
						{
							final PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null)
							{
								try {
									autoplayPendingIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// Worked out before the URI is removed, because after removal
						// isPendingDownload would always return false.
						boolean activeDownload = isCurrentFilename || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						final Intent downloadedIntent = new Intent();
						downloadedIntent.setAction("com.valrenix.musica.AudioCache.broadcast.DOWNLOADED");
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
						downloadedIntent.putExtra("com.valrenix.musica.extra.TO_PATH", toFileDestination);
						broadcastManager.sendBroadcast(downloadedIntent);

						// Only a download this service counts changes activeDownloadCount. At zero
						// the save runs before stopForeground, while the service is still in the
						// foreground.
						if (activeDownload) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}

					// If not the current cache, send an intent to updater
					if (isCurrentFilename == false) {
						String toFileDestination = intent.getStringExtra("com.valrenix.musica.extra.TO_PATH");

						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toFileDestination != null && !toFileDestination.isEmpty()) {
							final Intent updaterIntent = new Intent("com.valrenix.musica.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.valrenix.musica.extra.KEY", fromUri);
							updaterIntent.putExtra("com.valrenix.musica.extra.PATH", toFileDestination);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.valrenix.musica.FileDownloader.broadcast.PROGRESS".equals(action) == true)
			{
				String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ((isCurrentFilename || cacheMap.contains(fromUri) == true)) {
						long progressBytes = intent.getLongExtra("com.valrenix.musica.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.valrenix.musica.extra.TOTAL_BYTES", 0);
						String toFileDestination = intent.getStringExtra("com.valrenix.musica.extra.TO_PATH");
						if (toFileDestination != null) {
							// Keeps only the name after the last separator, trying '\' only when
							// there is no '/'. Example: "/cache/x/song.mp3" gives "song.mp3", and
							// a path with neither separator stays whole.
							String filenameOnly = toFileDestination;
							int lastSeparatorIndex = filenameOnly.lastIndexOf('/');
							if (lastSeparatorIndex < 0) {
								lastSeparatorIndex = filenameOnly.lastIndexOf('\\');
							}
							if (lastSeparatorIndex >= 0) {
								filenameOnly = filenameOnly.substring(lastSeparatorIndex + 1);
							}
							toFileDestination = filenameOnly;
						} else {
							toFileDestination = "";
						}
						// The byte counts are cast to int for setProgress(max, progress, false).
						// Notifying under the foreground id replaces the foreground notification
						// with this progress view.
						final Notification notification = getNotificationBuilder().setContentText(toFileDestination).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.valrenix.musica.FileDownloader.broadcast.CANCELLED".equals(action) == true)
			{
				String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ((isCurrentFilename || cacheMap.contains(fromUri) == true)) {
						// Same pending and count bookkeeping as DOWNLOADED, but no AudioCache
						// broadcast of its own; listeners learn of it through the STATUS_CHANGE
						// that the state change triggers.
						cacheMap.setState(fromUri, CacheItemState.CANCELLED);

						boolean activeDownload = isCurrentFilename || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (activeDownload) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.valrenix.musica.FileDownloader.broadcast.ERROR".equals(action) == true)
			{
				String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFilename || cacheMap.contains(fromUri) == true) {
						// A non-empty ERROR_MESSAGE is passed on with the URI, and otherwise the
						// generic error with an empty FILE is sent.
						cacheMap.setState(fromUri, CacheItemState.ERROR);

						String errorMessage = intent.getStringExtra("com.valrenix.musica.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// Notify error message
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.valrenix.musica.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The same extras as broadcastErrorMessage.
							errorIntent.putExtra("com.valrenix.musica.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.valrenix.musica.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}

						boolean activeDownload = isCurrentFilename || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (activeDownload) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results both for plain loads from loadFile and for merge loads from
	 * mergeAndDeleteFile. A merge load is told apart by its MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.valrenix.musica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.valrenix.musica.extra.MERGE_AND_DELETE", false);
					// For a key other than the current one, this adopts the map the loader
					// registered under that key. The current map's items are merged into it, it is
					// registered under currentKey, the key's stored file is deleted, the key is
					// marked not found, and it is unregistered. Example: current "b", merging "a"
					// leaves "a"'s map holding both under "b" and sets "notfound_a". If no map is
					// registered for the key, nothing changes and no LOADED is sent.
					if (mergeAndDelete) {
						boolean validData = false;
						if (filename != null && filename.length() > 0 && filename.equals(currentKey) == false) {
							AudioCacheMap realMap = AudioCacheService.getCacheMap(filename);
							if (realMap != null) {
								if (realMap != null) {
									realMap.deleteListener = mapRemovalListener;
									realMap.statusListener = cacheListener;
									if (realMap != cacheMap && cacheMap != null) {
										realMap.merge(cacheMap);
									}
									cacheMap = realMap;
									AudioCacheService.registerCacheMap(currentKey, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the stored cache file sits.
								File absoluteFile = getFileStreamPath(filename);
								String filePath = absoluteFile.getAbsolutePath();
								if (absoluteFile.exists()) {
									new FileDeleteTask(new FileDeleteListener() {
										@Override
										public void onResult(boolean deleted) {

										}
									}).execute(filePath);
								}
								markFileNotFound(AudioCacheService.this, filename);
								AudioCacheService.registerCacheMap(filename, null);
								validData = true;
							}
						}
						// The stamp makes hasChanges true, so the merged map is written out at the
						// next save.
						if (validData) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is acted on only while its key is still current; a load for
						// a key the user has since left is ignored.
						if (filename.equals(currentKey)) {
							// Adopts the map now registered under the key and merges the current
							// map's items into it when the two differ.
							switchCache(filename, true);

							// If we had a previous pending load, check if this was it
							if (filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}

							// Marks the merged result as unsaved so saveCurrentIfChanged will
							// write it out.
							lastChangeTime = System.currentTimeMillis();

							// Broadcast LOADED to listeners
							broadcastLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			} else if ("com.valrenix.musica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.valrenix.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");

				// A missing file during a merge only records the key as not found, so
				// mergeAndDeleteFile skips it from now on; no error reaches listeners.
				boolean mergeAndDelete = intent.getBooleanExtra("com.valrenix.musica.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markFileNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.valrenix.musica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.valrenix.musica.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped; only the load in flight from loadFile
				// produces an ERROR broadcast.
				if (!mergeAndDelete) {
					// Broadcast ERROR to listeners
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads written into a cache other than the current
	 * one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valrenix.musica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.valrenix.musica.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toFileDestination = intent.getStringExtra("com.valrenix.musica.extra.PATH");

					// Reads the same AUTOPLAY and AUTOPLAY_INTENT extra names that
					// FileDownloaderReceiver copies into the updater request.
					final boolean onAutoplay = intent.getBooleanExtra("com.valrenix.musica.extra.AUTOPLAY", false);
					if (onAutoplay) {
						// Call the PendingIntent (if any) for this downloaded file
						final PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null) {
							try {
								autoplayPendingIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// A URI still pending is one FileDownloaderReceiver did not finish, because it
					// was neither current nor in the current map. It is counted down here and
					// DOWNLOADED is sent. Otherwise only the DOWNLOADED broadcast is sent.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						final Intent downloadedIntent = new Intent();
						downloadedIntent.setAction("com.valrenix.musica.AudioCache.broadcast.DOWNLOADED");
						downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadedIntent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
						downloadedIntent.putExtra("com.valrenix.musica.extra.TO_PATH", toFileDestination);
						broadcastManager.sendBroadcast(downloadedIntent);

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toFileDestination);
					}
				}
			} else if ("com.valrenix.musica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// The KEY extra holds the download URI; a pending one is removed and counted down
				// with no broadcast to listeners.
				String filename = intent.getStringExtra("com.valrenix.musica.extra.KEY");
				if (filename != null && filename.length() > 0) {
					// Clean up list of pending downloads
					if (isPendingDownload(filename)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(filename);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.valrenix.musica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Same cleanup as CANCELLED; the error itself is not forwarded to listeners.
				String filename = intent.getStringExtra("com.valrenix.musica.extra.KEY");
				if (filename != null && filename.length() > 0) {
					// Clean up list of pending downloads
					if (isPendingDownload(filename)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(filename);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
