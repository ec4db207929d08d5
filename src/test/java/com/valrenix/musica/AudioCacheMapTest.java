/*
 * Exercises AudioCacheMap through its public calls: eviction of the least recently changed items
 * beyond the size limit, with the deletion callback only for cached items, and status events for
 * real changes only. It also covers merging another map's items, a write and read that keeps item
 * order, and file paths made from URIs. Events from both listeners go into one list so their order
 * can be checked.
 */
package com.valrenix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrenix.musica.CacheItem.CacheItemState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final List<String> events = new ArrayList<>();

	/**
	 * Both listeners append to events, so checks compare the exact sequence, such as "a READY" or
	 * "deleted a true".
	 */
	private AudioCacheMap map(int maxItems) {
		AudioCacheMap map = new AudioCacheMap(maxItems, (uri, path, deleted) -> events.add("deleted " + uri + " " + deleted));
		map.statusListener = (uri, state) -> events.add(uri + " " + state);
		return map;
	}

	@Test
	public void pastMaxItemsTheLeastRecentlyChangedGoAndACachedFileIsDeleted() throws Exception {
		// This map only supplies the cache directory where the file to be deleted is placed.
		File file = new File(new AudioCacheMap(1, null).getCacheDirectory(), "map-evict.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		AudioCacheMap map = map(2);
		map.setFilePath("a", file.getPath());
		map.setCached("a", true);
		map.setPosition("b", 1);
		map.setPosition("a", 2);	// a is now the newest
		// With a limit of 2, adding c makes three items, and b, now the oldest, goes.
		map.setPosition("c", 1);
		assertFalse(map.contains("b"));	// not cached: dropped without a delete
		assertTrue(map.contains("a"));
		map.setPosition("d", 1);
		assertFalse(map.contains("a"));
		// The deletion is waited for rather than checked at once.
		new ServiceHost(RuntimeEnvironment.getApplication()).await(() -> events.contains("deleted a true"));
		assertFalse(file.exists());
		assertEquals(1, events.stream().filter(e -> e.startsWith("deleted")).count());
	}

	@Test
	public void everyChangeReachesTheStatusListenerButARepeatDoesNot() {
		AudioCacheMap map = map(10);
		map.setPosition("a", 3);
		map.setState("a", CacheItemState.QUEUED);
		// Being cached is a change too, and its event carries the item's current state, which is
		// why the third entry reads QUEUED.
		map.setCached("a", true);
		map.setState("a", CacheItemState.QUEUED);
		map.setPositionState("a", 3, CacheItemState.QUEUED);
		assertEquals("[a READY, a QUEUED, a QUEUED]", events.toString());
		// A lookup of an unknown URI gives READY and adds nothing.
		assertEquals(CacheItemState.READY, map.getState("unknown"));
		assertFalse(map.contains("unknown"));
	}

	@Test
	public void mergeTakesTheOtherMapsItemsOverItsOwnAndKeepsTheRest() {
		AudioCacheMap map = map(2);
		map.setPosition("a", 1);
		map.setPosition("b", 1);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setPositionState("b", 9, CacheItemState.DOWNLOADED);
		map.merge(other);
		assertEquals(9, map.getItem("b").position);
		assertEquals(CacheItemState.DOWNLOADED, map.getState("b"));
		assertTrue(map.contains("a"));
		other.setPosition("c", 1);
		map.merge(other);	// b again (unchanged), then c: a is the oldest and goes
		assertFalse(map.contains("a"));
		assertTrue(map.contains("c"));
		// other has no listener, so its own changes add nothing, and the uncached a left without a
		// deletion event.
		assertEquals("[a READY, b READY, b DOWNLOADED, c READY]", events.toString());
	}

	@Test
	public void aWrittenFileReadsBackTheItemsOldestFirst() throws Exception {
		File file = File.createTempFile("cache", ".json");
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPositionState("a", 4, CacheItemState.ERROR);
		map.setCached("a", true);
		map.setFilePath("a", "/x/a.mp3");
		map.setPosition("b", 5);
		map.write(file);
		AudioCacheMap read = new AudioCacheMap(2, null);
		read.read(file);
		CacheItem a = read.getItem("a");
		assertEquals(CacheItemState.ERROR, a.state);
		assertEquals(4, a.position);
		assertTrue(a.cached);
		assertEquals("/x/a.mp3", a.filePath);
		assertEquals(5, read.getItem("b").position);
		read.setPosition("c", 1);
		// Read through a map limited to 2, a was read first and so is the one dropped when c is
		// added.
		assertFalse(read.contains("a"));
		file.delete();
	}

	@Test
	public void createFilePathGivesEachUriItsOwnFileInTheCacheDirectory() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		String one = map.createFilePath("http://h/1/track.mp3?k=v");
		String two = map.createFilePath("http://h/2/track.mp3");
		// The query is not part of the name.
		assertTrue(one.endsWith("_track.mp3"));
		assertFalse(one.equals(two));
		assertEquals(map.getCacheDirectory(), new File(one).getParent());
		assertEquals(map.getCacheDirectory(), map.getItemDirectory("none"));
		map.setFilePath("a", "/x/y/a.mp3");
		// An item with a file path reports that file's parent; an unknown item gets the cache
		// directory.
		assertEquals("/x/y", map.getItemDirectory("a"));
	}
}
