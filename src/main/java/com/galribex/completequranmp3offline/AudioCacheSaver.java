/*
 * Persists a registered cache map. It looks up the map for the FILENAME extra in AudioCacheService
 * and writes it with AudioCacheMap.writeFile unless the service has been destroyed. It then
 * broadcasts SAVED, CANCELLED or ERROR with the file name. For its whole life it runs as a
 * foreground service with a minimal notification.
 */
package com.galribex.completequranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app-private file.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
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
		if (intent == null)
			return;

		String theFileName = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FILENAME");
		AudioCacheMap theMap = AudioCacheService.getCacheMap(theFileName);
		String result = "com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.SAVED";

		// A name with no registered map counts as an error. Nothing is opened or written, so an
		// existing file keeps its contents.
		if (theMap == null)
			result = "com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.ERROR";
		else if (this.cancelled)
			result = "com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.CANCELLED";
		else {
			try {
				// The file is truncated and rewritten in full from the map's current entries.
				theMap.writeFile(this, theFileName);
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "com.galribex.completequranmp3offline.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent intentToFire = new Intent(result);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentToFire);
	}
}
