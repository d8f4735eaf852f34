/*
 * Only a holder for the listener that AudioCacheMap.setStatus calls on each real status change.
 */
package com.galribex.completequranmp3offline;

public interface CacheStatusCallback {

	interface StatusListener {
		void onStatusChanged(String quranURI, CacheItem.CacheItemStatus newStatus);
	}
}
