/*
 * doInBackground tries every path even after a failure and returns true only when each delete
 * succeeded; a missing file also counts as a failure, and an empty path list gives true, which
 * onPostExecute hands to the callback.
 */
package com.solrivio.nabimp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * every one was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public interface DeleteCallback {
		void onDeleteResult(boolean result);
	}

	public FileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean result = true;
		for(String path : paths) {
			if(!new File(path).delete())
				result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		callback.onDeleteResult(result);
	}
}
