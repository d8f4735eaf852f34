/*
 * The callback gets true only if every path was deleted, and an empty path list reports true. A
 * null callback just drops the result.
 */
package com.galribex.completequranmp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then hands the result to the callback
 * on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onFinished(boolean succeeded);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean succeeded = true;
		for (String path : paths)
			succeeded &= new File(path).delete();
		return succeeded;
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		if (this.callback != null)
			this.callback.onFinished(succeeded);
	}
}
