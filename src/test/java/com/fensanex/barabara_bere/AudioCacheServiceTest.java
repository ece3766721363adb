/*
 * Drives AudioCacheService under Robolectric through AndroidHost. Starting the service creates the
 * audio_cache notification channel, and binding returns the service itself. A status change
 * reaches both the listener and a STATUS_CHANGE broadcast, once per real change, and item queries
 * and updates act on the current cache. The static registry is tested directly, using a name no
 * other test uses.
 */
package com.fensanex.barabara_bere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Start and bind, item queries and updates, and the registry of caches.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private AndroidHost host;

	@Before
	public void setUp() {
		// A null log stops AndroidHost from printing the broadcasts it records.
		host = new AndroidHost(null);
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void startAndBindGiveTheControlAndReportStatusChanges() {
		host.application.startService(new Intent("com.fensanex.barabara_bere.AudioCache.action.START", null, host.application, AudioCacheService.class));
		host.dispatch();
		NotificationManager notificationManager = (NotificationManager)host.application.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
		AudioCacheControl control = host.bind();
		assertSame(host.service(AudioCacheService.class), control);
		final List<String> heard = new ArrayList<String>();
		control.setStatusListener((key, status) -> heard.add(key + " " + status));
		control.setItemStatus("song", CacheItem.Status.QUEUED);
		// Setting the same status twice causes no second change, so exactly one broadcast and one
		// listener call are expected below.
		control.setItemStatus("song", CacheItem.Status.QUEUED);
		Intent change = host.awaitBroadcast("STATUS_CHANGE");
		// The FILE extra carries the item's key.
		assertEquals("song", change.getStringExtra("com.fensanex.barabara_bere.extra.FILE"));
		assertEquals("QUEUED", change.getStringExtra("com.fensanex.barabara_bere.extra.STATUS"));
		assertEquals(1, host.broadcasts.size());
		assertEquals(List.of("song QUEUED"), heard);
	}

	@Test
	public void queriesAndUpdatesWorkOnTheCurrentCache() {
		AudioCacheControl control = host.bind();
		assertFalse(control.containsItem("song"));
		// For an unknown key, getItem returns the defaults of an empty item without adding it;
		// containsItem stays false until an update.
		assertEquals(CacheItem.Status.READY, control.getItem("song").status);
		assertEquals("", control.getItemPath("song"));
		assertEquals("", control.getItemTempPath("song"));
		// An update on an unknown key creates the item first.
		control.setItemStatusAt("song", 3, CacheItem.Status.ERROR);
		assertTrue(control.containsItem("song"));
		assertEquals(3, control.getItem("song").index);
		assertEquals(CacheItem.Status.ERROR, control.getItem("song").status);
		control.setItemIndex("song", 5);
		assertEquals(5, control.getItem("song").index);
		assertFalse(control.isCached("song"));
		control.setItemSaved("song", true);
		assertTrue(control.isCached("song"));
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/com.fensanex.barabara_bere/cache/audio", control.getCacheDirectory());
	}

	@Test
	public void registryKeepsCachesByNameAndIgnoresEmptyNames() {
		AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		AudioCacheService.registerCache("registry", audioCache);
		// Empty and null names are ignored, as the null lookups below confirm.
		AudioCacheService.registerCache("", audioCache);
		AudioCacheService.registerCache(null, audioCache);
		assertSame(audioCache, AudioCacheService.getCache("registry"));
		assertNull(AudioCacheService.getCache(""));
		assertNull(AudioCacheService.getCache(null));
		assertNull(AudioCacheService.getCache("unknown"));
		// Registering null under a name makes getCache return null for that name.
		AudioCacheService.registerCache("registry", null);
		assertNull(AudioCacheService.getCache("registry"));
	}
}
