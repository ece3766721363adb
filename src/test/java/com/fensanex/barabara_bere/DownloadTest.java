/*
 * Runs downloads end to end against an HTTP server on a free local port, with Android driven by
 * AndroidHost and the service reached through its bound control. Each test starts DOWNLOAD or
 * DELETE intents, then polls item status or the recorded AudioCache broadcasts. It then checks the
 * files on disk: the full content, no leftover temp file, a numbered name when two URLs share a
 * last segment, and removal of a dropped item's file. The /slow path and its latch hold a transfer
 * mid-body so a test can cancel it or switch caches.
 */
package com.fensanex.barabara_bere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads, cancels, deletes and capacity, through the service as Android drives it, from a
 * local HTTP server: /a/song.mp3 and /b/song.mp3 are audio, /page.html is HTML, /slow sends
 * part of its body and waits for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * At 200000 bytes the body is larger than one 64 KiB read buffer, so it arrives over several
	 * reads.
	 */
	private static final byte[] SONG = new byte[200000];
	static {
		// The byte pattern is not uniform, so a misplaced or missing chunk fails
		// assertArrayEquals.
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte)(i * 31);
	}
	/**
	 * The /slow handler waits on this latch for up to 20 s before sending the rest of its body;
	 * tearDown releases it so no server thread stays blocked.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private AndroidHost host;
	private AudioCacheControl control;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which base reads back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool of threads keeps a blocked /slow exchange from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith(".mp3") ? SONG : "<html>error page</html>".getBytes("UTF-8");
			// Paths not ending in .mp3 are served as HTML, which the download is expected to
			// reject with ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			if (path.equals("/missing.mp3")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			else if (path.startsWith("/slow")) {
				// A length of 0 means a chunked body with no Content-Length.
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				out.write(SONG, 0, 1000);
				// The first 1000 bytes are flushed so the temp file has content before the test
				// cancels.
				out.flush();
				try {
					slowRelease.await(20, TimeUnit.SECONDS);
					out.write(SONG, 1000, SONG.length - 1000);
				}
				catch (InterruptedException e) {
				}
			}
			else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AndroidHost(null);
		control = host.bind();
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		host.close();
		server.stop(0);
	}

	private void download(String url) {
		host.application.startService(new Intent("com.fensanex.barabara_bere.AudioCache.action.DOWNLOAD", null, host.application, AudioCacheService.class)
				.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", url));
	}

	private boolean awaitStatus(String url, CacheItem.Status status) {
		return host.await(() -> control.getItem(url).status == status);
	}

	@Test
	public void downloadFetchesTheFileAndSavesTheCacheWhenTheLastDownloadEnds() throws Exception {
		// Naming the cache lets the SAVED broadcast be matched by its FILENAME below.
		control.selectCache("downloads");
		String first = base + "/a/song.mp3";
		Intent autoplay = new Intent("test.AUTOPLAY");
		host.application.startService(new Intent("com.fensanex.barabara_bere.AudioCache.action.DOWNLOAD", null, host.application, AudioCacheService.class)
				.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", first)
				.putExtra("com.fensanex.barabara_bere.extra.AUTOPLAY", true)
				.putExtra("com.fensanex.barabara_bere.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.application, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
		Intent downloaded = host.awaitBroadcast("DOWNLOADED");
		assertNotNull(downloaded);
		// awaitBroadcast searches every recorded broadcast, so the earlier DOWNLOADING event is
		// still found.
		assertNotNull(host.awaitBroadcast("DOWNLOADING"));
		assertEquals(first, downloaded.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI"));
		String path = control.getItemPath(first);
		assertEquals(path, downloaded.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		// Once the file is complete, the temp file has been renamed away.
		assertFalse(new File(control.getItemTempPath(first)).exists());
		assertEquals(CacheItem.Status.DOWNLOADED, control.getItem(first).status);
		assertTrue(control.isCached(first));
		assertTrue(shadowOf(host.application).getBroadcastIntents().stream().anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
		assertEquals("downloads", host.awaitBroadcast("SAVED").getStringExtra("com.fensanex.barabara_bere.extra.FILENAME"));

		// A cached item with its file is not fetched again, and does not hold the save back
		host.broadcasts.clear();
		// The broadcasts were cleared just before, so only events from this request and later ones
		// are matched.
		download(first);
		assertEquals(path, host.awaitBroadcast("ALREADY_IN_CACHE").getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH"));
		String second = base + "/b/song.mp3";
		download(second);
		assertTrue(awaitStatus(second, CacheItem.Status.DOWNLOADED));
		// Both URLs end in song.mp3, and the first file already exists, so the second path gets a
		// number in front, such as 1-song.mp3.
		assertNotEquals(path, control.getItemPath(second));
		assertArrayEquals(SONG, Files.readAllBytes(new File(control.getItemPath(second)).toPath()));
		// This SAVED arrives after the clear, which shows that the ALREADY_IN_CACHE request did
		// not hold the save back.
		assertNotNull(host.awaitBroadcast("SAVED"));
	}

	@Test
	public void htmlAnswerAndHttpErrorGiveError() {
		for (String url : new String[] {base + "/page.html", base + "/missing.mp3"}) {
			// Clearing for each URL ensures the ERROR found belongs to that URL.
			host.broadcasts.clear();
			download(url);
			Intent error = host.awaitBroadcast("ERROR");
			assertNotNull(url, error);
			assertTrue(error.getStringExtra("com.fensanex.barabara_bere.extra.FILE").contains(url));
			assertEquals(CacheItem.Status.ERROR, control.getItem(url).status);
			assertFalse(new File(control.getItemPath(url)).exists());
			assertFalse(new File(control.getItemTempPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialFile() {
		String url = base + "/slow.mp3";
		download(url);
		assertTrue(awaitStatus(url, CacheItem.Status.DOWNLOADING));
		// Waiting for bytes in the temp file ensures the cancel lands mid-transfer.
		assertTrue(host.await(() -> new File(control.getItemTempPath(url)).length() > 0));
		control.cancelDownload(url);
		// The dispatch hands the cancel to the service before the server is released. Releasing it
		// lets the blocked read return, and the loop then sees the cancel flag.
		host.dispatch();
		slowRelease.countDown();
		assertTrue(awaitStatus(url, CacheItem.Status.CANCELLED));
		assertFalse(new File(control.getItemTempPath(url)).exists());
		assertFalse(new File(control.getItemPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
		String url = base + "/a/song.mp3";
		download(url);
		assertTrue(awaitStatus(url, CacheItem.Status.DOWNLOADED));
		String path = control.getItemPath(url);
		host.application.startService(new Intent("com.fensanex.barabara_bere.AudioCache.action.DELETE", null, host.application, AudioCacheService.class)
				.putExtra("com.fensanex.barabara_bere.extra.FROM_URI", url));
		assertEquals(path, host.awaitBroadcast("DELETED").getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(control.isCached(url));
		assertEquals(CacheItem.Status.READY, control.getItem(url).status);

		// A path that can't be deleted: a folder that holds a file
		String other = base + "/b/song.mp3";
		download(other);
		assertTrue(awaitStatus(other, CacheItem.Status.DOWNLOADED));
		File blocked = new File(control.getItemPath(other));
		// Replacing the file with a folder that holds a file makes File.delete fail.
		assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "x").createNewFile());
		// The call returns true even though the delete fails; the failure arrives as the ERROR
		// broadcast.
		assertTrue(control.deleteItem(other));
		Intent error = host.awaitBroadcast("ERROR");
		assertEquals(host.application.getString(R.string.unable_to_delete_file, blocked.getPath()), error.getStringExtra("com.fensanex.barabara_bere.extra.ERROR_MESSAGE"));
		// A failed delete leaves the item marked cached.
		assertTrue(control.isCached(other));
	}

	@Test
	public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception {
		control.selectCache("first");
		String url = base + "/slow.mp3";
		download(url);
		assertTrue(awaitStatus(url, CacheItem.Status.DOWNLOADING));
		// Switching caches mid-download leaves the result to be recorded in the file of cache
		// "first", not in the now current cache.
		control.selectCache("second");
		slowRelease.countDown();
		Intent downloaded = host.awaitBroadcast("DOWNLOADED");
		assertNotNull(downloaded);
		String path = downloaded.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH");
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		AudioCacheMap stored = AudioCacheLoader.read(host.application, "first");
		assertEquals(path, stored.getPath(url));
		assertTrue(stored.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, stored.getStatus(url));
		// The current cache, "second", never receives the item.
		assertFalse(control.containsItem(url));
	}

	@Test
	public void leastRecentlyUsedItemPastCapacityIsDroppedWithItsFile() {
		String url = base + "/a/song.mp3";
		download(url);
		assertTrue(awaitStatus(url, CacheItem.Status.DOWNLOADED));
		String path = control.getItemPath(url);
		int capacity = AudioCacheService.getDefaultCapacity();
		// With capacity N, these N-1 keys follow url, filling the cache up to N items.
		for (int i = 0; i < capacity - 1; i++) control.setItemIndex("key" + i, i);
		// Touching url makes key0 the least recently used item, so adding the next new key pushes
		// key0 out and keeps url.
		control.getItem(url);
		control.setItemIndex("key" + capacity, 0);
		assertFalse(control.containsItem("key0"));
		assertTrue(control.containsItem(url));
		// N more new keys push every older item out, url included, which deletes its file and
		// sends DELETED.
		for (int i = 0; i < capacity; i++) control.setItemIndex("more" + i, i);
		assertFalse(control.containsItem(url));
		Intent deleted = host.awaitBroadcast("DELETED");
		assertEquals(url, deleted.getStringExtra("com.fensanex.barabara_bere.extra.FROM_URI"));
		assertEquals(path, deleted.getStringExtra("com.fensanex.barabara_bere.extra.TO_PATH"));
		assertFalse(new File(path).exists());
	}
}
