package com.valrenix.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app file of that
 * name, on a worker thread, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started
 * as a foreground service and stops itself when its intents are done.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Differs from AudioCacheUpdater's 5002, so each foreground service keeps its own
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 5001;

	/** Set on the main thread when the service is destroyed while the worker thread runs. */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		// IntentService queues the intent for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
		// With no map registered under the name, nothing is written and the result is ERROR.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Stays ERROR on a write failure; the exception goes no further.
		String result = "ERROR";
		if (cacheMap != null) {
			// Checked once, before writing; a destroy during the write still ends in SAVED.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				try {
					cacheMap.write(getFileStreamPath(filename));
					result = "SAVED";
				} catch (IOException | JSONException ex) {
				}
			}
		}
		Intent broadcast = new Intent("com.valrenix.musica.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrenix.musica.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
