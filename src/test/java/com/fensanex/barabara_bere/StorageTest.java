/*
 * Tests that drive AudioCacheService the way Android would, through intents sent to the service
 * and through the AudioCacheControl bound from an AndroidHost. Results are checked by waiting for
 * the service's SAVED, LOADED and ERROR broadcasts, and by reading stored files back with
 * AudioCacheLoader. Each test starts with a new host, and tearDown closes it.
 */
package com.fensanex.barabara_bere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving, selecting, loading and merging stored caches, through the service as Android drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private AndroidHost host;
	private AudioCacheControl control;

	@Before
	public void setUp() {
		host = new AndroidHost(null);
		control = host.bind();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Appends the action name to the action prefix, so "SAVE_CACHE" sends the SAVE_CACHE action.
	 * The file name extra is always set, even when it is the empty string passed by the reload
	 * test.
	 */
	private void start(String action, String fileName) {
		host.application.startService(new Intent("com.fensanex.barabara_bere.AudioCache.action." + action, null, host.application, AudioCacheService.class)
				.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName));
	}

	// A stored cache with one item, as a restart finds it
	private void store(String fileName, String key) throws Exception {
		// The item gets a path and is marked saved, then written with AudioCacheSaver, so the
		// service finds it like a file left by an earlier run.
		AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		audioCache.setPath(key, "/music/" + key);
		audioCache.setSaved(key, true);
		AudioCacheSaver.write(host.application, fileName, audioCache);
	}

	@Test
	public void saveCacheWritesTheItemsAndOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
		control.setItemStatus("song", CacheItem.Status.ERROR);
		start("SAVE_CACHE", "saved");
		// The SAVED broadcast carries the file name, and reading the file back shows that the
		// ERROR status was stored.
		assertEquals("saved", host.awaitBroadcast("SAVED").getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));
		assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.read(host.application, "saved").getStatus("song"));

		host.broadcasts.clear();
		// The cache has not changed since the save above, so with ONLY_IF_CHANGED set no further
		// service start is queued and no broadcast arrives.
		host.application.startService(new Intent("com.fensanex.barabara_bere.AudioCache.action.SAVE_CACHE", null, host.application, AudioCacheService.class)
				.putExtra("com.fensanex.barabara_bere.extra.FILENAME", "saved")
				.putExtra("com.fensanex.barabara_bere.extra.ONLY_IF_CHANGED", true));
		host.dispatch();
		assertNull(shadowOf(host.application).peekNextStartedService());
		host.dispatch();
		assertTrue(host.broadcasts.isEmpty());
	}

	@Test
	public void selectLoadsAStoredCacheAndSavesTheOneItLeaves() throws Exception {
		store("selected", "song");
		control.setItemStatus("unnamed", CacheItem.Status.ERROR);
		// Selecting from the unnamed cache keeps its "unnamed" item alongside the loaded "song".
		control.selectCache("selected");
		assertEquals("selected", host.awaitBroadcast("LOADED").getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));
		assertTrue(control.isCached("song"));
		assertEquals("/music/song", control.getItemPath("song"));
		assertEquals(CacheItem.Status.ERROR, control.getItem("unnamed").status);

		control.setItemStatus("added", CacheItem.Status.ERROR);
		// Leaving "selected" saves it under its own name, including "added", and clears its items,
		// so "song" is gone.
		control.selectCache("next");
		assertEquals("selected", host.awaitBroadcast("SAVED").getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));
		assertEquals(CacheItem.Status.ERROR, AudioCacheLoader.read(host.application, "selected").getStatus("added"));
		assertFalse(control.containsItem("song"));
	}

	@Test
	public void unnamedCacheMergesIntoARegisteredOneAndWins() {
		AudioCacheMap registered = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		registered.setStatus("kept", CacheItem.Status.DOWNLOADED);
		registered.setStatus("both", CacheItem.Status.DOWNLOADED);
		// The registered cache is held in memory rather than in a file. On selection, its "kept"
		// item is added, and the current ERROR status for "both" replaces DOWNLOADED.
		AudioCacheService.registerCache("registered", registered);
		control.setItemStatus("both", CacheItem.Status.ERROR);
		control.selectCache("registered");
		assertEquals(CacheItem.Status.DOWNLOADED, control.getItem("kept").status);
		assertEquals(CacheItem.Status.ERROR, control.getItem("both").status);
	}

	@Test
	public void loadCacheReloadsTheSelectedCacheAndReportsAMissingFile() throws Exception {
		control.selectCache("reloaded");
		// No file named "reloaded" exists yet, so the ERROR broadcast comes first.
		assertNotNull(host.awaitBroadcast("ERROR"));
		store("reloaded", "song");
		// An empty file name reloads the name that is already selected, which is "reloaded".
		start("LOAD_CACHE", "");
		assertEquals("reloaded", host.awaitBroadcast("LOADED").getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));
		assertTrue(control.isCached("song"));
	}

	@Test
	public void loadAndMergeAddsASideFileOnceAndDeletesIt() throws Exception {
		control.setItemStatus("current", CacheItem.Status.ERROR);
		store("side", "song");
		control.loadAndMerge("side");
		assertEquals("side", host.awaitBroadcast("LOADED").getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));
		assertTrue(control.isCached("song"));
		assertEquals(CacheItem.Status.ERROR, control.getItem("current").status);
		// After merging, the side file is deleted, so the same items cannot be merged a second
		// time.
		assertTrue(host.await(() -> !host.application.getFileStreamPath("side").exists()));

		control.loadAndMerge("side");
		control.loadAndMerge("missing");
		// The deleted "side" file queues no service start, so the first one queued is the start
		// for "missing".
		assertEquals("missing", shadowOf(host.application).peekNextStartedService().getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));
		host.broadcasts.clear();
		host.dispatch();
		// A missing file gives no broadcast, and asking for "missing" again queues no start.
		assertTrue(host.broadcasts.isEmpty());
		control.loadAndMerge("missing");
		assertNull(shadowOf(host.application).peekNextStartedService());
	}
}
