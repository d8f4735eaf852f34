/*
 * A mutable per-URI cache record. A new item is READY and not downloaded, with an empty path and
 * zero progress.
 */
package com.galribex.completequranmp3offline;

public class CacheItem {

	public enum CacheItemStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	CacheItemStatus status = CacheItemStatus.READY;
	boolean downloaded = false;
	String filePath = "";
	int progress = 0;

	static CacheItem empty() {
		return new CacheItem();
	}
}
