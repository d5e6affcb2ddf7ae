/*
 * Each start command becomes one LoadTask, which reads the file in the background and reports on
 * the main thread. The task list lets onDestroy cancel loads that are still running. Because each
 * task calls stopSelf(startId), overlapping loads keep the service alive until the latest one has
 * reported.
 */
package com.solrivio.nabimp3;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Service that reads the map AudioCacheSaver wrote to FILENAME and broadcasts it as AUDIO_CACHE in
 * LOADED; ERROR when the file cannot be read, CANCELLED when the service is destroyed first. A
 * file that does not exist yet loads as an empty map, so the first load starts a cache that is
 * then saved to that file.
 */
public class AudioCacheLoader extends Service {
	/**
	 * Touched only on the main thread (onStartCommand, onPostExecute, onDestroy), so it needs no
	 * lock.
	 */
	private final ArrayList<LoadTask> tasks = new ArrayList<LoadTask>();

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
		final LoadTask task = new LoadTask(filename, startId);
		tasks.add(task);
		task.execute();
		// A load lost with the process is not redelivered; the caller has to ask again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// With false, a read already in progress runs to its end, and its result then goes to
		// onCancelled instead of onPostExecute.
		for(LoadTask task : tasks)
			task.cancel(false);
	}

	final void broadcast(final String name, final String filename, final AudioCacheMap map) {
		final Intent intent = new Intent();
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
		if(map != null)
			intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUDIO_CACHE", map);
		sendBroadcast(intent);
	}

	final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
		private final String filename;
		private final int startId;

		LoadTask(final String filename, final int startId) {
			this.filename = filename;
			this.startId = startId;
		}

		/**
		 * Returns null when the file cannot be read.
		 */
		@Override
		protected AudioCacheMap doInBackground(final Void... params) {
			final File file = new File(getFilesDir(), filename);
			if(!file.exists())
				return new AudioCacheMap();
			try {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					return AudioCacheMap.read(in);
				} finally {
					in.close();
				}
			} catch(IOException | IllegalArgumentException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(final AudioCacheMap result) {
			if(result != null)
				broadcast("LOADED", filename, result);
			else
				broadcast("ERROR", filename, null);
			// Finished tasks leave the list; stopSelf(startId) ends the service only when this
			// task belongs to the latest start.
			tasks.remove(this);
			stopSelf(startId);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task stays in the list and does not call stopSelf, because the service
			// is already being destroyed.
			broadcast("CANCELLED", filename, null);
		}
	}
}
