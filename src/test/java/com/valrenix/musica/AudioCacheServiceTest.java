/*
 * Drives AudioCacheService and its saver and updater services under Robolectric: starting them
 * with intents, switching the current cache file, saving, loading, merging and deleting, and a
 * download arriving for a cache that is not current. setUp records every local broadcast with
 * these actions, and tests poll that list through await until the expected one arrives. Cache
 * files are written and checked with AudioCacheMap directly, apart from the service.
 */
package com.valrenix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valrenix.musica.CacheItem.CacheItemState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The static map registry outlives a test, so every test uses its own cache names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name used here.
	 */
	static final String P = "com.valrenix.musica.";
	static final String FILENAME = P + "extra.FILENAME";
	static final String FROM_URI = P + "extra.FROM_URI";
	/**
	 * Matching local broadcasts in the order received; some tests clear it to look only for new
	 * ones.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;
	private ServiceHost host;

	/** The host comes first: it makes a new LocalBroadcastManager, which the receiver needs. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "AudioCacheSaver.broadcast.ERROR");
		filter.addAction(P + "AudioCacheLoader.broadcast.ERROR");
		filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * An explicit intent for the service; for example, cache("SAVE_CACHE") has the action P +
	 * "AudioCache.action.SAVE_CACHE".
	 */
	private Intent cache(String action) {
		return new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
	}

	private AudioCacheService startService() {
		return host.start(cache("START"));
	}

	/** The first broadcast of action ("AudioCache.broadcast.SAVED") whose extra is value, or null. */
	private Intent got(String action, String extra, String value) {
		for (Intent intent : broadcasts) {
			// With extra null, any broadcast of the action matches and value is ignored; otherwise
			// the string extra must equal value.
			if (intent.getAction().equals(P + action) && (extra == null || value.equals(intent.getStringExtra(extra)))) {
				return intent;
			}
		}
		return null;
	}

	private void await(String action, String extra, String value) throws Exception {
		host.await(() -> got(action, extra, value) != null);
	}

	/**
	 * Each URI gets position 1, giving a cache file with those items for a service or test to
	 * load.
	 */
	static void writeCacheFile(File file, String... uris) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		for (String uri : uris) {
			map.setPosition(uri, 1);
		}
		map.write(file);
	}

	static AudioCacheMap readCacheFile(File file) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.read(file);
		return map;
	}

	@Test
	public void saveCacheWritesAFileThatLoadsBackTheSameItems() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFilename("job1");
		// Naming a cache file starts a load; with no file yet it ends in an ERROR broadcast.
		await("AudioCache.broadcast.ERROR", null, null);	// no file yet
		service.setItemPositionState("u1", 42, CacheItemState.DOWNLOADED);
		host.start(cache("SAVE_CACHE"));
		await("AudioCache.broadcast.SAVED", FILENAME, "job1");
		// Nothing changed since the save: ONLY_IF_CHANGED starts no saver.
		host.start(cache("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		// No saver was started, since nothing changed after the last save.
		assertNull(shadowOf(app).peekNextStartedService());
		broadcasts.clear();
		// The pause puts the pin at least two milliseconds after the save.
		Thread.sleep(2);
		service.setItemPinned("u1", true);
		host.start(cache("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		await("AudioCache.broadcast.SAVED", FILENAME, "job1");

		// As in a new process: the service is gone and no map is registered.
		service.stopSelf();
		host.pump();
		// Clearing the registry entry makes the fresh service read job1 from its file rather than
		// reuse a map.
		AudioCacheService.registerCacheMap("job1", null);
		AudioCacheService fresh = startService();
		fresh.setCurrentFilename("job1");
		await("AudioCache.broadcast.LOADED", FILENAME, "job1");
		CacheItem item = fresh.getCacheItem("u1");
		assertEquals(42, item.position);
		assertEquals(CacheItemState.DOWNLOADED, item.state);
		// The pin, stored by the second save, reads back as cached.
		assertTrue(item.cached);
	}

	@Test
	public void loadCacheBroadcastsLoadedOrErrorForAMissingFile() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFilename("job2");
		await("AudioCache.broadcast.ERROR", null, null);
		broadcasts.clear();
		// LOAD_CACHE reloads the current file, so with none it again answers ERROR.
		host.start(cache("LOAD_CACHE"));
		await("AudioCache.broadcast.ERROR", null, null);
		writeCacheFile(app.getFileStreamPath("job2"), "u2");
		// Once the file exists, the same request loads its item.
		host.start(cache("LOAD_CACHE"));
		await("AudioCache.broadcast.LOADED", FILENAME, "job2");
		assertTrue(service.hasItem("u2"));
	}

	@Test
	public void switchingFilenamesSavesTheOldCacheAndBringsItBack() throws Exception {
		writeCacheFile(app.getFileStreamPath("job3b"), "b0");
		AudioCacheService service = startService();
		service.setCurrentFilename("job3a");
		service.setItemPosition("a1", 7);
		service.setCurrentFilename("job3b");
		// Switching saves the old cache under its name and loads the new one, after which only the
		// new file's items are visible.
		await("AudioCache.broadcast.SAVED", FILENAME, "job3a");
		await("AudioCache.broadcast.LOADED", FILENAME, "job3b");
		assertTrue(service.hasItem("b0"));
		assertFalse(service.hasItem("a1"));
		assertTrue(readCacheFile(app.getFileStreamPath("job3a")).contains("a1"));

		service.setCurrentFilename("job3a");
		// job3a's map is still registered, so its item is back at once, while the save of job3b is
		// awaited afterwards.
		assertEquals(7, service.getCacheItem("a1").position);
		assertFalse(service.hasItem("b0"));
		await("AudioCache.broadcast.SAVED", FILENAME, "job3b");
		assertTrue(readCacheFile(app.getFileStreamPath("job3b")).contains("b0"));
	}

	@Test
	public void mergeAndDeleteFileJoinsAnOldCacheAndDeletesIt() throws Exception {
		File old = app.getFileStreamPath("old4");
		writeCacheFile(old, "o1");
		AudioCacheService service = startService();
		service.setCurrentFilename("job4");
		service.setItemPosition("c1", 3);
		service.mergeAndDeleteFile("old4");
		// The merge loads old4 under its own name, then deletes the file and leaves no map
		// registered for it.
		await("AudioCache.broadcast.LOADED", FILENAME, "old4");
		host.await(() -> !old.exists());
		assertTrue(service.hasItem("o1"));
		assertTrue(service.hasItem("c1"));
		assertNull(AudioCacheService.getCacheMap("old4"));

		// A missing file is not an error, and neither name is tried again.
		broadcasts.clear();
		service.mergeAndDeleteFile("none4");
		// A missing file is remembered as notfound_none4 in the AudioCacheService preferences
		// instead of producing an ERROR broadcast.
		host.await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_none4", false));
		assertNull(got("AudioCache.broadcast.ERROR", null, null));
		service.mergeAndDeleteFile("none4");
		service.mergeAndDeleteFile("old4");
		// Neither the missing name nor the already merged one starts another service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFilename("job5");
		// A real file, so its removal can be checked.
		File file = new File(service.getCacheDirectory(), "job5.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		service.setItemPositionState("u5", 0, CacheItemState.DOWNLOADED);
		service.setItemPinned("u5", true);
		// The path is set on the map registered for job5, which the service works on.
		AudioCacheService.getCacheMap("job5").setFilePath("u5", file.getPath());

		// DELETE names the item by its URI in FROM_URI.
		host.start(cache("DELETE").putExtra(FROM_URI, "u5"));
		await("AudioCache.broadcast.DELETED", FROM_URI, "u5");
		assertFalse(file.exists());
		assertFalse(service.isCached("u5"));
		// The item stays in the map, reset to READY and no longer cached.
		assertEquals(CacheItemState.READY, service.getCacheItem("u5").state);
	}

	@Test
	public void aDownloadForAnEarlierCacheIsSavedToItsFile() throws Exception {
		AudioCacheService service = startService();
		service.setCurrentFilename("job6a");
		service.setCurrentFilename("job6b");
		await("AudioCache.broadcast.SAVED", FILENAME, "job6a");
		await("AudioCache.broadcast.ERROR", null, null);	// both loads are done: no file yet
		// The DOWNLOADED broadcast asks for autoplay with this intent; Robolectric records the
		// resulting broadcast on the application.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(FROM_URI, "u6").putExtra(P + "extra.TO_PATH", "/x/u6.mp3");
		// The download names job6a, not the current job6b, so its result goes to job6a's file and
		// map.
		downloaded.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "job6a");
		downloaded.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		await("AudioCache.broadcast.DOWNLOADED", FROM_URI, "u6");

		CacheItem item = readCacheFile(app.getFileStreamPath("job6a")).getItem("u6");
		assertEquals(CacheItemState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals("/x/u6.mp3", item.filePath);
		assertFalse(service.hasItem("u6"));
		service.setCurrentFilename("job6a");	// its registered map has the download too
		assertTrue(service.isCached("u6"));
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientEditsItemsAndAnOverflowDeletesTheOldestFile() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		// onBind returns a ServiceBinder whose service is the AudioCacheService itself, used here
		// through its AudioCacheController type.
		AudioCacheController controller = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		service.setCurrentFilename("job7");
		controller.setItemPositionState("u7", 5, CacheItemState.DOWNLOADING);
		// The STATUS_CHANGE broadcast is recorded only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DOWNLOADING", got("AudioCache.broadcast.STATUS_CHANGE", P + "extra.FILE", "u7").getStringExtra(P + "extra.STATUS"));
		controller.setItemState("u7", CacheItemState.DOWNLOADED);
		controller.setItemPinned("u7", true);
		CacheItem item = controller.getCacheItem("u7");
		assertEquals(5, item.position);
		assertEquals(CacheItemState.DOWNLOADED, item.state);
		assertTrue(controller.isCached("u7"));
		assertFalse(controller.hasItem("other"));

		File file = new File(controller.getCacheDirectory(), "job7.mp3");
		file.getParentFile().mkdirs();
		file.createNewFile();
		AudioCacheService.getCacheMap("job7").setFilePath("u7", file.getPath());
		assertEquals(file.getPath(), controller.getFilePath("u7"));
		// getDefaultCacheSize fillers plus u7 make one item more than that size, so u7, changed
		// least recently, is evicted and its cached file deleted: with a size of N, that is N + 1
		// items.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			controller.setItemPosition("fill" + i, 0);
		}
		await("AudioCache.broadcast.DELETED", FROM_URI, "u7");
		assertFalse(file.exists());
		assertFalse(controller.hasItem("u7"));
	}

	@Test
	public void theSaverGoesForegroundAndAnswersErrorForAnUnregisteredCache() throws Exception {
		AudioCacheSaver saver = host.start(new Intent(app, AudioCacheSaver.class).putExtra(FILENAME, "nomap"));
		// The saver goes to the foreground even for a job it can't do.
		assertNotNull(shadowOf(saver).getLastForegroundNotification());
		await("AudioCacheSaver.broadcast.ERROR", FILENAME, "nomap");
		assertTrue(shadowOf(saver).isStoppedBySelf());
		// Without a registered map, nothing is written.
		assertFalse(app.getFileStreamPath("nomap").exists());
	}

	@Test
	public void aFileThatIsNotACacheLoadsAsAnError() throws Exception {
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("bad"))) {
			// Valid JSON that the loader still does not accept as a cache file.
			out.write("[{\"uri\": \"u\", \"state\": \"GONE\"}]".getBytes("UTF-8"));
		}
		startService().setCurrentFilename("bad");
		await("AudioCacheLoader.broadcast.ERROR", FILENAME, "bad");
		// The loader's own ERROR is followed by the service's, and no LOADED comes.
		await("AudioCache.broadcast.ERROR", null, null);
		assertNull(got("AudioCache.broadcast.LOADED", null, null));
	}

	@Test
	public void theUpdaterKeepsTheItemsOfACacheFileThatIsNotLoaded() throws Exception {
		File file = app.getFileStreamPath("unloaded");
		writeCacheFile(file, "kept");
		// SET_DOWNLOADED for a file that has no registered map: the updater edits the file itself.
		Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
		update.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "unloaded").putExtra(P + "extra.KEY", "new").putExtra(P + "extra.PATH", "/x/new.mp3");
		AudioCacheUpdater updater = host.start(update);
		assertNotNull(shadowOf(updater).getLastForegroundNotification());
		await("AudioCacheUpdater.broadcast.SAVED", P + "extra.KEY", "new");
		AudioCacheMap map = readCacheFile(file);
		assertTrue(map.contains("kept"));
		assertTrue(map.isCached("new"));
		assertNull(AudioCacheService.getCacheMap("unloaded"));
	}
}
