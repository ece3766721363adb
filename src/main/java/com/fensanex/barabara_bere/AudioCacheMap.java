package com.fensanex.barabara_bere;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by key (the download URL), least recently used first. Past its
 * capacity the least recently used item is dropped, and its file deleted. A stored cache file is
 * this map written with ObjectOutputStream; the listeners are not stored.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/**
	 * Built when this class is first loaded, with no delete listener.
	 */
	static final AudioCacheMap SHARED = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

	private final int capacity;
	/**
	 * Being transient, these are null after AudioCacheLoader.read until they are set again. The
	 * final capacity is stored with the map.
	 */
	transient DeleteListener deleteListener;
	transient AudioCacheControl.StatusListener statusListener;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		// Access order (true) makes get and put move an item to the end, so the eldest entry is
		// the least recently used. 16 and 0.75 are the HashMap defaults.
		super(16, 0.75f, true);
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Drops the least recently used item past capacity. Its file, if it has one, is deleted and
	 * the delete listener told whether that worked.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
		// LinkedHashMap calls this after each insertion. With capacity 3, a fourth key drops the
		// least recently used one.
		boolean remove = size() > capacity;
		if (remove) {
			String path = eldest.getValue().path;
			File file = new File(path);
			// An item without a path has nothing to delete, and the listener hears only of
			// attempted deletions.
			if (path.length() > 0 && file.exists()) {
				boolean deleted = file.delete();
				if (deleteListener != null) {
					deleteListener.onDeleted(eldest.getKey(), path, deleted);
				}
			}
		}
		return remove;
	}

	// The item under the key, created READY for a new key
	private CacheItem obtainItem(String key) {
		CacheItem item = get(key);
		if (item == null) {
			item = CacheItem.empty();
			put(key, item);
		}
		return item;
	}

	public boolean contains(String key) {
		return containsKey(key);
	}

	/**
	 * Returns CacheItem.empty() for an unknown key.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = get(key);
		// An unknown key is not added, so reading never evicts anything.
		if (item == null) {
			item = CacheItem.empty();
		}
		return item;
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	/**
	 * Where FileDownloader writes the item's file until it is complete; empty when the item has
	 * no path.
	 */
	public String getTempPath(String key) {
		String path = getPath(key);
		String tempPath = "";
		if (path.length() > 0) {
			// For example, "/x/song.mp3" gives "/x/song.mp3.tmp".
			tempPath = path + ".tmp";
		}
		return tempPath;
	}

	public boolean isCached(String key) {
		return getItem(key).saved;
	}

	/**
	 * The app's external cache folder for audio.
	 */
	public String getDirectory() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.fensanex.barabara_bere/cache/audio";
	}

	/**
	 * A path in the cache folder named after the URL's last segment. When a file of that name
	 * exists, a number is put in front of the name until it is unique.
	 */
	public String createPath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// A URL whose path is empty or "/" has no last segment.
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		File file = new File(getDirectory(), name);
		// For example: song.mp3, then 1-song.mp3, 2-song.mp3. Only the name is chosen; no file is
		// created here.
		for (int number = 1; file.exists(); number++) {
			file = new File(getDirectory(), number + "-" + name);
		}
		return file.getPath();
	}

	public void setPath(String key, String path) {
		obtainItem(key).path = path;
	}

	public void setSaved(String key, boolean saved) {
		obtainItem(key).saved = saved;
	}

	public void setIndex(String key, int index) {
		obtainItem(key).index = index;
	}

	/**
	 * A new status is reported to the status listener.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtainItem(key);
		// Setting the same status again neither changes nor reports anything.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setStatusAt(String key, int index, CacheItem.Status status) {
		setIndex(key, index);
		setStatus(key, status);
	}

	/**
	 * Copies the other map's items in; for a key in both, the other map's item wins.
	 */
	public void merge(AudioCacheMap other) {
		// putAll goes through put, so merging can evict items past this map's capacity and delete
		// their files.
		putAll(other);
	}
}
