package com.valrenix.musica;

import com.valrenix.musica.CacheItem.CacheItemState;

/**
 * Told of every change to an item of an AudioCacheMap, with the item's state after the change.
 */
public interface AudioCacheStatusListener {
	/**
	 * Called under the map's lock, on whichever thread made the change.
	 */
	void onStatusChanged(String filename, CacheItemState state);
}
