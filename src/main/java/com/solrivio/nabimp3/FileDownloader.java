/*
 * Each start request is queued on a single-thread executor, so downloads run one by one on a
 * worker thread, while pending is touched only on the main thread: raised in onStartCommand and
 * lowered by a post to handler after each download. runningUri and cancelRequested are volatile
 * because the main thread sets the cancel flag that the worker polls between reads. The service
 * stops itself once pending falls back to zero.
 */
package com.solrivio.nabimp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP, one download at a time in the order they
 * were asked for. The body goes to TO_PATH plus PART_SUFFIX and is renamed to TO_PATH once
 * complete, so TO_PATH never holds a partial file. A reply whose Content-Type starts with one of
 * UNACCEPTABLE_MIME_TYPES is refused. The outcome is broadcast as DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends Service {
	static final String PART_SUFFIX = ".part";
	/**
	 * A single thread, so queued downloads run strictly in request order and download never runs
	 * twice at once.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Created while the service is built on the main thread, so whatever is posted to it runs on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	/** Downloads asked for and not yet finished; the service stops when none is left. */
	private int pending;
	/**
	 * The URI being downloaded, or null between downloads; a CANCEL naming any other URI changes
	 * nothing.
	 */
	private volatile String runningUri;
	private volatile boolean cancelRequested;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// FROM_URI is read for both actions: it names the download to cancel or the source to
		// fetch.
		final String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
		if("com.restubunda.zikir.munajat.dan.doa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Only the running download is cancelled; the loop sees the flag before its next read.
			if(fromUri != null && fromUri.equals(runningUri))
				cancelRequested = true;
			// A cancel with nothing pending stops the service, which the cancel request itself may
			// have started.
			if(pending == 0)
				stopSelf();
		} else {
			final String toPath = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH");
			final String accept = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.ACCEPT_HEADER");
			final boolean autoplay = intent.getBooleanExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", false);
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.restubunda.zikir.munajat.dan.doa.extra.UNACCEPTABLE_MIME_TYPES");
			// Counted before queueing, so a cancel that arrives before the worker starts still
			// sees work pending and does not stop the service.
			++pending;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(fromUri, toPath, accept, unacceptable, autoplay);
					// The decrement is posted back to the main thread, so pending is only ever
					// changed on the same thread as onStartCommand.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(--pending == 0)
								stopSelf();
						}
					});
				}
			});
		}
		// Not sticky: if the process is killed, the system does not recreate the service to replay
		// these requests, so queued downloads are dropped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown accepts no new tasks but lets the queued and running downloads finish rather
		// than interrupting them.
		executor.shutdown();
	}

	/**
	 * Runs on the download thread.
	 */
	final void download(final String fromUri, final String toPath, final String accept, final ArrayList<String> unacceptable, final boolean autoplay) {
		runningUri = fromUri;
		// Cleared for each new download, so a flag left over from the previous one does not cancel
		// this one.
		cancelRequested = false;
		// Sent before the connection opens, so receivers hear of every attempt, including one that
		// fails at once.
		broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
		final File file = new File(toPath);
		final File partFile = new File(toPath + PART_SUFFIX);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request; any code but 200 is reported as an error before
			// any file is created.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.unable_to_download_file, fromUri));
				return;
			}
			final String contentType = connection.getContentType();
			// A missing Content-Type, or no list from the caller, skips the check. Example: with
			// "text/" in the list, a reply typed "text/html; charset=utf-8" is refused because the
			// lowered type starts with it.
			if(contentType != null && unacceptable != null) {
				for(String mimeType : unacceptable) {
					if(contentType.toLowerCase(Locale.ROOT).startsWith(mimeType)) {
						broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.unacceptable_file_type, contentType, fromUri));
						return;
					}
				}
			}
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partFile);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is checked before every read of up to 8192 bytes, so a cancel stops the
				// copy at the next read.
				while(!cancelRequested && (count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			// A cancel seen after the loop wins even if the whole body had arrived, so the .part
			// file is removed and toPath is left as it was.
			if(cancelRequested) {
				partFile.delete();
				broadcast("CANCELLED", fromUri, toPath, autoplay, null);
			} else if(partFile.renameTo(file)) {
				broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			} else {
				// Only a successful rename reports DOWNLOADED; when the rename fails the .part
				// file is removed and ERROR is sent instead.
				partFile.delete();
				broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.unable_to_download_file, fromUri));
			}
		} catch(IOException e) {
			// Any IO failure while connecting, reading or writing removes only the .part file; an
			// earlier file at toPath is not touched.
			partFile.delete();
			broadcast("ERROR", fromUri, toPath, autoplay, getString(R.string.unable_to_download_file, fromUri));
		} finally {
			if(connection != null)
				connection.disconnect();
			// Cleared in finally, after early returns as well, so a CANCEL arriving between
			// downloads matches nothing.
			runningUri = null;
		}
	}

	/**
	 * Every broadcast echoes FROM_URI, TO_PATH and AUTOPLAY so receivers can match it to their
	 * request; the action is the fixed prefix plus the stage name, and ERROR_MESSAGE is added only
	 * when a message is given.
	 */
	private void broadcast(final String name, final String fromUri, final String toPath, final boolean autoplay, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI", fromUri);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH", toPath);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", autoplay);
		if(errorMessage != null)
			intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}
}
