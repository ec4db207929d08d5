package com.valrenix.musica;

import com.valrenix.musica.CacheItem.CacheItemState;
import com.valrenix.musica.FileDeleteTask.FileDeleteListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI, at most maxItems of them. The items are kept
 * oldest first: a changed item moves to the end, so the first item is the one changed longest
 * ago. Past maxItems the oldest items are dropped, and the file of a dropped cached item is
 * deleted off the main thread and reported to deleteListener.
 * Every change to an item (its state, position, cached flag or path) is reported to
 * statusListener with the item's state. The saver and updater threads use the map too, so its
 * methods are synchronized.
 */
public class AudioCacheMap {
	/**
	 * Called on the main thread, when the delete task posts its result.
	 */
	public interface CacheDeleteListener {
		void onDeleted(String fromUri, String toFile, boolean deleted);
	}

	/** Holds nothing: with room for no items, every item put in is dropped at once. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read only in update, under the map's lock; it is not set in this class.
	 */
	AudioCacheStatusListener statusListener;
	/**
	 * Read when a delete finishes, so a listener set meanwhile gets that result.
	 */
	CacheDeleteListener deleteListener;

	/**
	 * With 0 or less, every item put in is dropped at once.
	 */
	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxItems, CacheDeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	/**
	 * On Android the JVM's temporary directory is the app's cache directory; downloads go to its
	 * "audio" folder.
	 */
	String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	/**
	 * A path in the cache directory named by the URI's hash and its last path part, for example
	 * "http://host/a/b.mp3?x=1" gives "<cache>/1f2e3d4c_b.mp3".
	 */
	String createFilePath(String uri) {
		// Query and fragment are cut first, so "b.mp3?x=1" gives "b.mp3".
		String name = uri.replaceAll("[?#].*", "");
		// Other characters than letters, digits, '.', '_' and '-' become '_'; a URI ending in '/'
		// gives an empty name, so the file name ends in "_".
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A negative hash prints as eight hex digits with no sign, as toHexString treats it as
		// unsigned.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/** The folder of the item's file, or the cache directory when the item has no path. */
	String getItemDirectory(String uri) {
		// An item with no path gives "", whose File has no parent.
		String path = getFilePath(uri);
		File parent = new File(path).getParentFile();
		if (path.length() > 0 && parent != null) {
			return parent.getAbsolutePath();
		}
		return getCacheDirectory();
	}

	synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/** A copy of the item, or CacheItem.empty() when the map does not hold the URI. */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A copy, so callers change the map only through the setters below.
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	CacheItemState getState(String uri) {
		return getItem(uri).state;
	}

	boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	synchronized void setState(String uri, CacheItemState state) {
		// Each setter changes a copy and hands it to update, which compares it with the stored
		// item; changing the stored item in place would make every change look like none.
		CacheItem item = getItem(uri);
		item.state = state;
		update(uri, item);
	}

	synchronized void setPosition(String uri, int position) {
		CacheItem item = getItem(uri);
		item.position = position;
		update(uri, item);
	}

	synchronized void setPositionState(String uri, int position, CacheItemState state) {
		CacheItem item = getItem(uri);
		item.position = position;
		item.state = state;
		update(uri, item);
	}

	synchronized void setCached(String uri, boolean cached) {
		CacheItem item = getItem(uri);
		item.cached = cached;
		update(uri, item);
	}

	synchronized void setFilePath(String uri, String filePath) {
		CacheItem item = getItem(uri);
		// Kept non-null, as update and deleteFile call equals and length on it.
		item.filePath = (filePath != null) ? filePath : "";
		update(uri, item);
	}

	/**
	 * Puts the other map's items in, oldest first, over this map's items of the same URI. It is
	 * not synchronized as a whole, so two maps merging into each other cannot deadlock.
	 */
	void merge(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// Only the snapshot is taken under other's lock; each update then takes this map's lock on
		// its own.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		for (Map.Entry<String, CacheItem> entry : entries) {
			// Copied, so the two maps never share an item.
			update(entry.getKey(), entry.getValue().copy());
		}
	}

	/** A change that leaves the item as it was does nothing. */
	private synchronized void update(String uri, CacheItem item) {
		// Only an unchanged item already held is skipped; a new URI is added even with default
		// values.
		CacheItem old = items.get(uri);
		if (old != null && old.state == item.state && old.position == item.position
				&& old.cached == item.cached && old.filePath.equals(item.filePath)) {
			return;
		}
		// Removing before put moves the item to the end; put alone keeps a LinkedHashMap's old
		// order.
		items.remove(uri);
		items.put(uri, item);
		// The iterator starts at the oldest item. The map is changed only through iterator.remove
		// after this, so iterating stays valid.
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// When maxItems is 0 the new item is dropped as well, yet the listener below is still told
		// of it.
		while (items.size() > maxItems) {
			Map.Entry<String, CacheItem> oldest = iterator.next();
			iterator.remove();
			// Only a cached item's file is deleted; an uncached item's path is left alone.
			if (oldest.getValue().cached) {
				deleteFile(oldest.getKey(), oldest.getValue().filePath);
			}
		}
		// Called while this map's lock is held.
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, item.state);
		}
	}

	/** A file that is already gone is not reported. */
	private void deleteFile(final String uri, final String path) {
		if (path.length() > 0 && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteListener() {
				@Override
				public void onResult(boolean deleted) {
					// Read when the result arrives, not when the delete starts.
					CacheDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(uri, path, deleted);
					}
				}
			}).execute(path);
		}
	}

	/** Writes the items, oldest first, as a JSON array of objects. */
	synchronized void write(File file) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("uri", entry.getKey());
			json.put("state", item.state.name());
			json.put("position", item.position);
			json.put("cached", item.cached);
			json.put("path", item.filePath);
			array.put(json);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Adds the items of a file made by write. Throws FileNotFoundException when there is no such
	 * file, and IllegalArgumentException for an unknown state name.
	 */
	synchronized void read(File file) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			// Stops at -1, the end of the file; with a non-empty buffer read never returns 0.
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		}
		// Text that is not a JSON array throws JSONException.
		JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			// valueOf throws IllegalArgumentException for a name not in CacheItemState.
			item.state = CacheItemState.valueOf(json.getString("state"));
			item.position = json.getInt("position");
			item.cached = json.getBoolean("cached");
			item.filePath = json.getString("path");
			// Each item goes through update, so reading keeps file order, replaces held items of
			// the same URI, drops items past maxItems and tells the listener.
			update(json.getString("uri"), item);
		}
	}
}
