package com.fensanex.barabara_bere;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as saved and DOWNLOADED in the cache
 * AUDIO_CACHE_FILENAME, the registered one or else its stored file, and stores that cache.
 * Broadcasts "com.fensanex.barabara_bere.AudioCacheUpdater.broadcast." plus SAVED, CANCELLED
 * (no such cache) or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground while it writes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 2 keeps this notification apart from AudioCacheSaver's id 1.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fensanex.barabara_bere.extra.KEY");
		String result = "CANCELLED";
		try {
			AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
			// A cache that is not registered is read from its file, updated and written back
			// without being registered. A name with neither a registered cache nor a file gives
			// CANCELLED.
			if (audioCache == null && getFileStreamPath(fileName).exists()) {
				audioCache = AudioCacheLoader.read(this, fileName);
			}
			if (audioCache != null) {
				// For an unknown key this adds the item, which can evict another item and delete
				// its file. A cache read from its file has no delete listener.
				audioCache.setPath(key, intent.getStringExtra("com.fensanex.barabara_bere.extra.PATH"));
				audioCache.setSaved(key, true);
				// This reports to the cache's status listener, if it has one; a cache read from
				// its file has none.
				audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, audioCache);
				result = "SAVED";
			}
		}
		catch (IOException | ClassNotFoundException | ClassCastException e) {
			result = "ERROR";
		}
		Intent intentResult = new Intent("com.fensanex.barabara_bere.AudioCacheUpdater.broadcast." + result);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras go back, so the receiver can tell which download this was.
		intentResult.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
