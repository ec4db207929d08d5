package com.valrenix.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map on a worker thread and registers it under FILENAME
 * (AudioCacheService.registerCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with FILENAME and MERGE_AND_DELETE as it was asked. It stops itself when its intents are
 * done.
 */
public class AudioCacheLoader extends IntentService {
	/** Set on the main thread when the service is destroyed while the worker thread runs. */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valrenix.musica.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.valrenix.musica.extra.MERGE_AND_DELETE", false);
		String result;
		// FileNotFoundException is an IOException, so its catch must stay before the IOException
		// one.
		try {
			// With no delete listener, items of the file past the default size are dropped while
			// reading, and their cached files are deleted unreported.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			cacheMap.read(getFileStreamPath(filename));
			// A cancelled load leaves the registry as it was.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(filename, cacheMap);
				result = "LOADED";
			}
		} catch (FileNotFoundException ex) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException ex) {
			result = "ERROR";
		}
		// The result ends the action, so receivers tell the outcomes apart by action alone.
		Intent broadcast = new Intent("com.valrenix.musica.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrenix.musica.extra.FILENAME", filename);
		broadcast.putExtra("com.valrenix.musica.extra.MERGE_AND_DELETE", mergeAndDelete);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// The worker checks this only once, after reading, so a load already past that check still
		// registers its map.
		cancelled = true;
		super.onDestroy();
	}
}
