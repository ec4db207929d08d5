package com.valrenix.musica;

/**
 * What the cache knows of one audio URI: its download state, the last play position, whether its
 * file is kept in the cache, and that file's path. AudioCacheMap owns the items and hands out
 * copies.
 */
public class CacheItem {
	/**
	 * Stored by name in the cache file, so renaming a constant makes older files fail to read with
	 * IllegalArgumentException.
	 */
	public enum CacheItemState {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	CacheItemState state = CacheItemState.READY;
	int position;
	boolean cached;
	/**
	 * Kept non-null by AudioCacheMap; "" means no path.
	 */
	String filePath = "";

	/**
	 * The item of a URI the cache does not hold: READY, at position 0, not cached, no path.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.position = position;
		item.cached = cached;
		item.filePath = filePath;
		return item;
	}
}
