/*
 * Downloads one URL per intent on the worker thread. When the target exists and OVERWRITE is
 * false, the transfer is skipped. Otherwise the response streams into a .part file with throttled
 * progress and is renamed into place on success. Cancellation arrives from onDestroy through the
 * volatile flag, which is checked between reads. Each outcome is a local broadcast carrying the
 * starting intent's extras: DOWNLOADING, then PROGRESS, ending in DOWNLOADED, CANCELLED, or ERROR
 * with ERROR_MESSAGE.
 */
package com.galribex.completequranmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH. Every broadcast carries all the extras it was started with.
 */
public class FileDownloader extends IntentService {

	private volatile boolean cancelled = false;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// Stops a download under way, which then sends CANCELLED.
		this.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String theURI = intent.getStringExtra("com.galribex.completequranmp3offline.extra.FROM_URI");
		String thePath = intent.getStringExtra("com.galribex.completequranmp3offline.extra.TO_PATH");
		File theFile = new File(thePath);

		// An existing file counts as downloaded with no network access, and no DOWNLOADING
		// broadcast is sent before it.
		if (!intent.getBooleanExtra("com.galribex.completequranmp3offline.extra.OVERWRITE", false) && theFile.exists()) {
			sendResult(intent, "com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			return;
		}
		sendResult(intent, "com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADING");

		// The download goes to a part file first, so that an unfinished file is never taken for a
		// downloaded one.
		File partFile = new File(thePath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(theURI).openConnection();
			String acceptHeader = intent.getStringExtra("com.galribex.completequranmp3offline.extra.ACCEPT_HEADER");
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			int responseCode = connection.getResponseCode();
			// getResponseCode does not throw for error statuses, so any 4xx or 5xx response is
			// turned into an IOException here and takes the ERROR path.
			if (responseCode >= 400)
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + theURI);

			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galribex.completequranmp3offline.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + contentType + ": " + theURI);

			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long progress = 0;
			long lastProgressTime = 0;
			try (InputStream inputStream = connection.getInputStream();
					OutputStream outputStream = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before each read, so cancellation takes effect after at most
				// one more block of up to 8192 bytes is read and written.
				while (!this.cancelled && (count = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					// Progress goes out at most every 250 ms. lastProgressTime starts at 0, so the
					// first block always reports, while the last bytes may get no PROGRESS of
					// their own.
					if (now - lastProgressTime >= 250) {
						lastProgressTime = now;
						Intent intentToFire = createResult(intent, "com.galribex.completequranmp3offline.FileDownloader.broadcast.PROGRESS");
						intentToFire.putExtra("com.galribex.completequranmp3offline.extra.PROGRESS_BYTES", progress);
						intentToFire.putExtra("com.galribex.completequranmp3offline.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intentToFire);
					}
				}
			}

			if (this.cancelled) {
				// The partial file is removed so a later run starts from scratch.
				partFile.delete();
				sendResult(intent, "com.galribex.completequranmp3offline.FileDownloader.broadcast.CANCELLED");
			}
			else if (partFile.renameTo(theFile))
				sendResult(intent, "com.galribex.completequranmp3offline.FileDownloader.broadcast.DOWNLOADED");
			else
				throw new IOException("Unable to move " + partFile + " to " + theFile);
		}
		catch (IOException | RuntimeException e) {
			// A non-HTTP URL fails the HttpURLConnection cast with a ClassCastException, which is
			// also caught here and reported as ERROR with the .part file removed.
			partFile.delete();
			Intent intentToFire = createResult(intent, "com.galribex.completequranmp3offline.FileDownloader.broadcast.ERROR");
			intentToFire.putExtra("com.galribex.completequranmp3offline.extra.ERROR_MESSAGE", e.toString());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentToFire);
		}
		finally {
			// disconnect runs on every path, including cancellation and errors.
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent createResult(Intent intent, String theAction) {
		Intent intentToFire = new Intent(theAction);
		intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the starting intent, so receivers can match a result by
		// FROM_URI, TO_PATH or any extra they added.
		intentToFire.putExtras(intent);
		return intentToFire;
	}

	private void sendResult(Intent intent, String theAction) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(createResult(intent, theAction));
	}
}
