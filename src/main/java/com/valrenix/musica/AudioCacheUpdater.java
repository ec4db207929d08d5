package com.valrenix.musica;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valrenix.musica.CacheItem.CacheItemState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended for a cache other than the current one. For SET_DOWNLOADED it
 * marks KEY downloaded and cached at PATH in the cache AUDIO_CACHE_FILENAME and saves that cache
 * to its app file, on a worker thread, then broadcasts SAVED (KEY, PATH and the download's
 * AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR (KEY). It is started as a foreground service
 * and stops itself when its intents are done.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Differs from AudioCacheSaver's 5001, so each foreground service keeps its own notification.
	 */
	private static final int NOTIFICATION_ID = 5002;

	/** Set on the main thread when the service is destroyed while the worker thread runs. */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it must go foreground at once. The channel is
		// made by AudioCacheService.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOngoing(true)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The cache's registered map, when there is one, is the one updated and written, so that a
	 * later switch back to that cache, or a save of it, keeps the download. Otherwise the file is
	 * read, or a new one made when there is none.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action does nothing and broadcasts nothing.
		if ("com.valrenix.musica.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) == false) {
			return;
		}
		String filename = intent.getStringExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.valrenix.musica.extra.KEY");
		String path = intent.getStringExtra("com.valrenix.musica.extra.PATH");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				// With no delete listener, items dropped past the default size have their cached
				// files deleted unreported.
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// A missing file starts an empty cache instead of failing.
				if (file.exists()) {
					cacheMap.read(file);
				}
			}
			// Checked after loading and before any change, so a cancel leaves both the map and the
			// file as they were.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				// Path first and state last: each setter tells the status listener, so its last
				// report is DOWNLOADED with path and cached flag already set.
				cacheMap.setFilePath(key, path);
				cacheMap.setCached(key, true);
				cacheMap.setState(key, CacheItemState.DOWNLOADED);
				// Writes every item of the map, not just this key.
				cacheMap.write(file);
				result = "SAVED";
			}
		} catch (IOException | JSONException | IllegalArgumentException ex) {
		}
		Intent broadcast = new Intent("com.valrenix.musica.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// KEY goes with every result; PATH and the autoplay extras only with SAVED.
		broadcast.putExtra("com.valrenix.musica.extra.KEY", key);
		if (result.equals("SAVED")) {
			broadcast.putExtra("com.valrenix.musica.extra.PATH", path);
			broadcast.putExtra("com.valrenix.musica.extra.AUTOPLAY", intent.getBooleanExtra("com.valrenix.musica.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				broadcast.putExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
