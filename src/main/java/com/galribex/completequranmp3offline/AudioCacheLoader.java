/*
 * Runs on the IntentService worker thread. It reads a cache map from the app-private file named by
 * the FILENAME extra and registers it with AudioCacheService, unless the service was destroyed
 * meanwhile. It then reports the outcome as one local broadcast. That broadcast carries the file
 * name and echoes MERGE_AND_DELETE, which is false when absent, so the receiver can decide what to
 * do with the newly registered map.
 */
package com.galribex.completequranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set from onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		String result = "com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.LOADED";

		try {
			AudioCacheMap theMap = AudioCacheMap.readFile(this, theFileName);
			// A load stopped while it read registers nothing.
			if (this.cancelled)
				result = "com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.CANCELLED";
			else
				AudioCacheService.registerCacheMap(theFileName, theMap);
		}
		catch (FileNotFoundException e) {
			// A missing file is reported as FILE_NOT_FOUND, not ERROR. This catch must come before
			// the IOException one because FileNotFoundException is an IOException.
			result = "com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException comes from AudioCacheMap.read meeting a status name the
			// enum lacks.
			e.printStackTrace();
			result = "com.galribex.completequranmp3offline.AudioCacheLoader.broadcast.ERROR";
		}

		Intent intentToFire = new Intent(result);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.FILENAME", theFileName);
		intentToFire.putExtra("com.galribex.completequranmp3offline.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentToFire);
	}
}
