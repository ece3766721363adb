package com.fensanex.barabara_bere;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, each request on a thread of its own. The body is
 * written to TO_PATH + ".tmp" and renamed to TO_PATH when complete. Every step goes out as the
 * local broadcast "com.fensanex.barabara_bere.FileDownloader.broadcast." plus DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, with all the request's extras. The service stops
 * itself when no download is left.
 */
public class FileDownloader extends Service {

	// The running requests by FROM_URI, each with the flag that a CANCEL request sets
	private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<String, AtomicBoolean>();
	private ExecutorService executor;
	private Handler mainHandler;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// A cached pool gives each download its own thread, with no limit on how many run at once.
		executor = Executors.newCachedThreadPool();
		mainHandler = new Handler(Looper.getMainLooper());
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// shutdown lets running downloads finish; it does not interrupt them.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A request for a URL that is already being downloaded is ignored. A CANCEL request marks the
	 * download, which stops before its next read.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI");
		if (fromUri != null) {
			if ("com.fensanex.barabara_bere.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				AtomicBoolean cancelled = downloads.get(fromUri);
				// A cancel for a URL that is not running is ignored.
				if (cancelled != null) cancelled.set(true);
			}
			else {
				final AtomicBoolean cancelled = new AtomicBoolean();
				// putIfAbsent turns a second request for a running URL into a no-op. Its extras,
				// including OVERWRITE, are dropped.
				if (downloads.putIfAbsent(fromUri, cancelled) == null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							download(intent, fromUri, cancelled);
						}
					});
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void download(Intent request, String fromUri, AtomicBoolean cancelled) {
		String toPath = request.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH");
		File file = new File(toPath);
		File tempFile = new File(toPath + ".tmp");
		String result = "DOWNLOADED";
		String errorMessage = null;
		HttpURLConnection connection = null;
		// DOWNLOADING goes out before any check, so every request gets it, even one that ends in
		// ERROR.
		localBroadcastManager.sendBroadcast(event(request, "DOWNLOADING"));
		try {
			// Checked before connecting, so an existing file costs no request.
			if (file.exists() && !request.getBooleanExtra("com.fensanex.barabara_bere.extra.OVERWRITE", false)) {
				throw new IOException("File exists: " + toPath);
			}
			connection = (HttpURLConnection)(new URL(fromUri)).openConnection();
			// 30 s each for connecting and for every read. Because cancel is checked only between
			// reads, a stalled read delays a cancel by up to 30 s.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			String acceptHeader = request.getStringExtra("com.fensanex.barabara_bere.extra.ACCEPT_HEADER");
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int responseCode = connection.getResponseCode();
			// Only 2xx counts as success. A redirect that HttpURLConnection does not follow, such
			// as one to another protocol, ends as ERROR.
			if (responseCode < 200 || responseCode > 299) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.fensanex.barabara_bere.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}
			// This is -1 when the server sends no length.
			long total = connection.getContentLengthLong();
			// Progress goes out every 1% of the length, or every 64 KiB when that is more
			long step = Math.max(65536, total / 100);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[65536];
				long progress = 0;
				long reported = 0;
				int count;
				while (!cancelled.get() && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					progress += count;
					// progress == total also reports the last chunk when it falls short of a step.
					// This is never true for an unknown length.
					if (progress - reported >= step || progress == total) {
						reported = progress;
						Intent intent = event(request, "PROGRESS");
						intent.putExtra("com.fensanex.barabara_bere.extra.PROGRESS_BYTES", progress);
						intent.putExtra("com.fensanex.barabara_bere.extra.TOTAL_BYTES", total);
						localBroadcastManager.sendBroadcast(intent);
					}
				}
			}
			if (cancelled.get()) {
				result = "CANCELLED";
				tempFile.delete();
			}
			else {
				// Only under OVERWRITE does a file exist here. It is removed first because
				// renameTo's behaviour with an existing target differs by platform.
				file.delete();
				if (!tempFile.renameTo(file)) throw new IOException("Unable to rename " + tempFile + " to " + toPath);
			}
		}
		catch (IOException e) {
			// An IOException after a cancel still counts as CANCELLED, and then no error message
			// goes out.
			tempFile.delete();
			if (cancelled.get()) {
				result = "CANCELLED";
			}
			else {
				result = "ERROR";
				errorMessage = e.getMessage();
			}
		}
		finally {
			if (connection != null) connection.disconnect();
		}
		// The entry is removed before the final broadcast, so a receiver may start the same URL
		// again at once.
		downloads.remove(fromUri);
		Intent intent = event(request, result);
		if (errorMessage != null) intent.putExtra("com.fensanex.barabara_bere.extra.ERROR_MESSAGE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// This runs on the main thread, as onStartCommand does, so a request that arrived
				// after the removal keeps the service alive.
				if (downloads.isEmpty()) stopSelf();
			}
		});
	}

	// A broadcast of the given kind that carries all of the request's extras
	private Intent event(Intent request, String kind) {
		Intent intent = new Intent("com.fensanex.barabara_bere.FileDownloader.broadcast." + kind);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver gets FROM_URI, TO_PATH and every other extra of the request back.
		intent.putExtras(request);
		return intent;
	}
}
