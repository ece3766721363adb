package com.fensanex.barabara_bere;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the item's file is, its position in the owner's list,
 * its download status and whether its file is saved in the cache.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * An empty path means the item has no file yet.
	 */
	String path = "";
	/**
	 * The item's position in its owner's list; 0 until set.
	 */
	int index;
	Status status = Status.READY;
	boolean saved;

	/**
	 * An item with no path, not saved, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
