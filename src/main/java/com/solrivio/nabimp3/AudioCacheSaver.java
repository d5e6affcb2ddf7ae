/*
 * One SaveTask per start command serialises the map from the intent in the background and reports
 * on the main thread. onDestroy cancels tasks still queued or running. Because each task calls
 * stopSelf(startId), the service stays up until the latest save has reported.
 */
package com.solrivio.nabimp3;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Service that writes the AUDIO_CACHE map to FILENAME in the app's files folder and broadcasts
 * SAVED, ERROR, or CANCELLED when the service is destroyed first. The map is written to a
 * temporary file that replaces FILENAME only when complete. Saves run on AsyncTask's serial
 * executor, like AudioCacheLoader's loads, so a load asked after a save reads what it wrote.
 */
public class AudioCacheSaver extends Service {
	private final ArrayList<SaveTask> tasks = new ArrayList<SaveTask>();

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The map arrives as a copy rebuilt from its Parcel, so later changes to the caller's map
		// are not written.
		final AudioCacheMap map = intent.getParcelableExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUDIO_CACHE");
		final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
		final SaveTask task = new SaveTask(map, filename, startId);
		tasks.add(task);
		task.execute();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for(SaveTask task : tasks)
			task.cancel(false);
	}

	final void broadcast(final String name, final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final class SaveTask extends AsyncTask<Void, Void, Boolean> {
		private final AudioCacheMap map;
		private final String filename;
		private final int startId;

		SaveTask(final AudioCacheMap map, final String filename, final int startId) {
			this.map = map;
			this.filename = filename;
			this.startId = startId;
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			final File file = new File(getFilesDir(), filename);
			final File tempFile = new File(getFilesDir(), filename + ".tmp");
			try {
				// Writing to a separate temporary file means an error part-way leaves the previous
				// FILENAME as it was.
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
				try {
					map.write(out);
				} finally {
					out.close();
				}
				// A save cancelled while it is writing never replaces FILENAME; a false result
				// from renameTo is reported as ERROR.
				return !isCancelled() && tempFile.renameTo(file);
			} catch(IOException e) {
				return false;
			} finally {
				// Runs on every path: after a successful rename the temporary name no longer
				// exists, and otherwise this removes the partial file.
				tempFile.delete();
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// doInBackground never returns null, so unboxing the result cannot fail here.
			broadcast(result ? "SAVED" : "ERROR", filename);
			tasks.remove(this);
			stopSelf(startId);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task stays in the list and does not stop the service, which is already
			// going down.
			broadcast("CANCELLED", filename);
		}
	}
}
