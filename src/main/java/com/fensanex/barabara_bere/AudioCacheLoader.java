/*
 * Runs one load request per start: it deserializes the cache stored under FILENAME, registers it
 * with AudioCacheService under that name, and then reports the outcome as a local broadcast. The
 * service only handles started intents and stops itself after each request.
 */
package com.fensanex.barabara_bere;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the stored cache FILENAME from the app's file storage and registers it with
 * AudioCacheService. Broadcasts "com.fensanex.barabara_bere.AudioCacheLoader.broadcast." plus
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service can only be started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fileName = intent.getStringExtra("com.fensanex.barabara_bere.extra.FILENAME");
		String result = "FILE_NOT_FOUND";
		// A missing file skips the read, so the result stays FILE_NOT_FOUND.
		if (getFileStreamPath(fileName).exists()) {
			try {
				// registerCache runs only after read returns, so a failed read leaves the registry
				// as it was.
				AudioCacheService.registerCache(fileName, read(this, fileName));
				result = "LOADED";
			}
			catch (IOException | ClassNotFoundException | ClassCastException e) {
				result = "ERROR";
			}
		}
		Intent intentResult = new Intent("com.fensanex.barabara_bere.AudioCacheLoader.broadcast." + result);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra("com.fensanex.barabara_bere.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is passed back unchanged, false when absent, so the receiver knows what
		// the requester asked for.
		intentResult.putExtra("com.fensanex.barabara_bere.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.fensanex.barabara_bere.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
		// stopSelf(startId) stops the service only if no newer start has arrived since this one.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * Reads a cache stored by AudioCacheSaver.write.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(context.getFileStreamPath(fileName)))) {
			return (AudioCacheMap)in.readObject();
		}
	}
}
