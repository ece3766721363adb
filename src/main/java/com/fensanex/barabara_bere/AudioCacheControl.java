/*
 * Declares what a client bound to the audio cache service can do: download, cancel or delete items
 * by URL, select, load or merge a cache by file name, and read or update single items by key.
 */
package com.fensanex.barabara_bere;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheControl {

	interface StatusListener {
		/**
		 * The first argument is the item's key (its URL), not a file name; AudioCacheMap.setStatus
		 * passes its key here.
		 */
		void onStatusChanged(String fileName, CacheItem.Status status);
	}

	void setStatusListener(StatusListener listener);

	boolean downloadItem(String fromUrl);

	boolean startDownload(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUrl);

	boolean deleteItem(String fromUrl);

	void loadAndMerge(String fileName);

	void selectCache(String fileName);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean containsItem(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	String getItemTempPath(String key);

	void setItemIndex(String key, int index);

	void setItemStatusAt(String key, int index, CacheItem.Status status);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemSaved(String key, boolean saved);
}
