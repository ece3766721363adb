package com.fensanex.barabara_bere;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under FILENAME to the app's file storage under that name.
 * Broadcasts "com.fensanex.barabara_bere.AudioCacheSaver.broadcast." plus SAVED, CANCELLED
 * (nothing registered under the name) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground while it writes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground comes first: a service started with startForegroundService must call it
		// promptly or the system stops it. Id 1 keeps this notification apart from
		// AudioCacheUpdater's id 2.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
		AudioCacheMap audioCache = AudioCacheService.getCache(fileName);
		String result = "CANCELLED";
		// When nothing is registered under the name, the result is CANCELLED and any stored file
		// is left untouched.
		if (audioCache != null) {
			try {
				write(this, fileName, audioCache);
				result = "SAVED";
			}
			catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent intentResult = new Intent("com.fensanex.barabara_bere.AudioCacheSaver.broadcast." + result);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		// Passing true also removes the notification.
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Stores a cache for AudioCacheLoader.read.
	 */
	static void write(Context context, String fileName, AudioCacheMap audioCache) throws IOException {
		// MODE_PRIVATE truncates any earlier file of that name and keeps the file readable only by
		// this app. The listeners are transient and are not written.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(audioCache);
		}
	}
}
