/*
 * Records one finished download, handling only the SET_DOWNLOADED action and ignoring any other
 * intent. It picks the map to change, marks KEY as downloaded at PATH with DOWNLOADED status, then
 * writes the whole map back to AUDIO_CACHE_FILENAME. It broadcasts SAVED, CANCELLED or ERROR with
 * every extra of the starting intent. Preferring the registered map keeps the in-memory map and
 * the file in step.
 */
package com.galribex.completequranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which need not be the one in
 * use: KEY is marked downloaded at PATH and the file is written again.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled = false;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.galribex.completequranmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.galribex.completequranmp3offline.extra.KEY");
		String result = "com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.SAVED";

		// The registered map, else the file as read, else a new map.
		AudioCacheMap theMap = AudioCacheService.getCacheMap(theFileName);
		if (theMap == null) {
			try {
				theMap = AudioCacheMap.readFile(this, theFileName);
			}
			catch (IOException | IllegalArgumentException e) {
				theMap = new AudioCacheMap(null);
			}
		}

		// setStatus runs last, so a status listener on a registered map sees DOWNLOADED only after
		// the flag and path are already set.
		theMap.setDownloaded(key, true);
		theMap.setFilePath(key, intent.getStringExtra("com.galribex.completequranmp3offline.extra.PATH"));
		theMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

		// When cancelled, the change to a registered map stays in memory but the file is not
		// written.
		if (this.cancelled)
			result = "com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.CANCELLED";
		else {
			try {
				theMap.writeFile(this, theFileName);
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "com.galribex.completequranmp3offline.AudioCacheUpdater.broadcast.ERROR";
			}
		}

		Intent intentToFire = new Intent(result);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentToFire);
	}
}
