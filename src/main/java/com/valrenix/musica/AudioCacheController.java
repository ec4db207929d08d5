package com.valrenix.musica;

import android.app.PendingIntent;

import com.valrenix.musica.CacheItem.CacheItemState;

/**
 * What a bound client can ask of the audio cache. Items are keyed by their URI (called filename
 * here, as in the service).
 */
public interface AudioCacheController {
	void setItemPosition(String filename, int lastPosition);

	/**
	 * Position and state in one call, for a caller that changes both.
	 */
	void setItemPositionState(String filename, int lastPosition, CacheItemState state);

	void setItemState(String filename, CacheItemState state);

	void setItemPinned(String filename, boolean pinned);

	/**
	 * Returns true when the download was started, is already pending, or the file is already in
	 * the cache.
	 */
	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	/**
	 * Keyed by the same URI as startDownload.
	 */
	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	CacheItem getCacheItem(String filename);

	boolean hasItem(String filename);

	boolean isCached(String filename);

	/**
	 * Keyed by URI, like every method here; the path is where the item's file is kept.
	 */
	String getFilePath(String filename);

	String getItemDirectory(String filename);

	String getCacheDirectory();

	/**
	 * Merges the items of a saved cache file into the current cache and deletes that file.
	 */
	void mergeAndDeleteFile(String filename);
}
