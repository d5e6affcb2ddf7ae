/*
 * Keeps a per-URI record of cached audio files and hands the slow work to other services:
 * downloads go to FileDownloader, and the record is written by AudioCacheSaver and read back by
 * AudioCacheLoader. Store queries and setters pass through to the cache field and return empty
 * values once onDestroy has set it to null. Results come back as broadcasts to three inner
 * receivers registered in onCreate. These receivers update item status and re-broadcast AudioCache
 * events, and every status change is also broadcast and forwarded to the client listener. Saves
 * and loads run one at a time per file name, and a load asked for during a save waits until that
 * save ends.
 */
package com.solrivio.nabimp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.solrivio.nabimp3.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Name of the file whose LOADED broadcast was last accepted, and the file onDestroy saves back
	 * to; while it is empty, that final save is skipped.
	 */
	String loadedFile = "";
	/**
	 * A load requested while a save is running; the saver receiver replays it after SAVED,
	 * CANCELLED or ERROR for the current save.
	 */
	String pendingLoadFile = "";
	/**
	 * The LOADED handler replaces this whole object with the map parcelled back from the loader,
	 * and onDestroy sets it to null; the pass-through methods below check for null for that
	 * reason.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Client listener; it hears each status change after the STATUS_CHANGE broadcast is sent.
	 */
	private StoreListener listener;
	/**
	 * Name of the save in flight, empty when idle; saver broadcasts carrying any other name are
	 * ignored.
	 */
	private String savingFile;
	private boolean saving;
	/**
	 * Name of the load in flight, empty when idle; loader broadcasts carrying any other name are
	 * ignored.
	 */
	private String loadingFile;
	private boolean loading;

	@Override
	public final CacheItem getItem(String fromUri) {
		if(cache != null)
			return cache.getItem(fromUri);
		return CacheItem.empty();
	}
	@Override
	public final String getCacheDirPath() {
		if(cache != null)
			return cache.getCacheDirPath();
		return "";
	}
	@Override
	public final void setListener(StoreListener listener) {
		this.listener = listener;
	}
	@Override
	public final void setItemIndex(String fromUri, int index) {
		if(cache != null)
			cache.setItemIndex(fromUri, index);
	}
	@Override
	public final void setItemStatusAt(String fromUri, int index, Status status) {
		if(cache != null)
			cache.setItemStatusAt(fromUri, index, status);
	}

	@Override
	public final void setItemStatus(final String fromUri, final Status status) {
		if(cache != null)
			cache.setItemStatus(fromUri, status);
	}

	@Override
	public final void setItemPath(final String fromUri, final String path) {
		if(cache != null)
			cache.setItemPath(fromUri, path);
	}


	@Override
	public final void setItemComplete(final String fromUri, final boolean complete) {
		if(cache != null)
			cache.setItemComplete(fromUri, complete);
	}

	/**
	 * Sets where the URI's track resumes, in milliseconds. A URI with no item holds no position.
	 */
	final void setResumePosition(final String fromUri, final int position) {
		getItem(fromUri).resumePosition = position;
	}

	/**
	 * Returns true when the file is already on disk or a download was started, and false for a
	 * null or empty URI, a null cache, or no network. For example, a cached URI with overwrite
	 * false and its file present gets status READY and an ALREADY_IN_CACHE broadcast, and no
	 * download is started.
	 */
	public final boolean downloadAudio(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if(!overwrite && cache.isCached(fromUri)) {
				final String filePath = cache.getItemFilePath(fromUri);
				// The record can say cached while the file is gone; in that case control falls
				// through to a fresh download.
				if(new File(filePath).exists()) {
					cache.setItemStatus(fromUri, Status.READY);
					final Intent intent = new Intent();
					intent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI", fromUri);
					intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH", filePath);
					intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			// Status stays QUEUED until the downloader's DOWNLOADING broadcast reaches
			// FileDownloaderReceiver.
			if(NetworkChecker.isConnected()) {
				cache.setItemStatus(fromUri, Status.QUEUED);
				final File dir = new File(cache.getCacheDirPath());
				dir.mkdirs();
				// A new path is stored on the item first, so the TO_PATH read below comes from the
				// item after that path is set.
				final String tempPath = cache.createItemPath(fromUri);
				cache.setItemPath(fromUri, tempPath);
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH", cache.getItemFilePath(fromUri));
				downloadIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", autoplay);
				// The overwrite argument only skips the cache check above; the downloader is
				// always told not to overwrite.
				downloadIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.OVERWRITE", false);
				// The downloader is given a list of MIME types to refuse, holding just text/html.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.restubunda.zikir.munajat.dan.doa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Generic ERROR with an empty FILE and no message; used for saver and loader errors and for
	 * downloader errors that bring no text.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as its enum name, so receivers must map the string back to Status.
	 */
	final void broadcastStatusChange(final String fromUri, final Status status) {
		final Intent intent = new Intent();
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.STATUS", status.name());
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	@Override
	public final boolean hasItem(final String fromUri) {
		if(cache != null)
			return cache.hasItem(fromUri);
		return false;
	}
	@Override
	public final boolean isCached(final String fromUri) {
		if(cache != null)
			return cache.isCached(fromUri);
		return false;
	}
	@Override
	public final Status getItemStatus(final String fromUri) {
		if(cache != null)
			return cache.getItemStatus(fromUri);
		return Status.NONE;
	}
	@Override
	public final String getItemFilePath(final String fromUri) {
		if(cache != null)
			return cache.getItemFilePath(fromUri);
		return "";
	}
	@Override
	public final String getItemTempPath(String fromUri) {
		if(cache != null)
			return cache.getItemTempPath(fromUri);
		return "";
	}
	@Override
	public final String createItemPath(final String fromUri) {
		if(cache != null)
			return cache.createItemPath(fromUri);
		return "";
	}
	
	/**
	 * Parcels the whole map into the intent, which needs cache to be an AudioCacheMap. Asking
	 * again for the name already being saved does nothing; a different name replaces savingFile,
	 * after which broadcasts for the earlier save are ignored.
	 */
	final void saveCache(final String filename) {
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			saverIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saverIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(saverIntent);
		}
	}
	
	final void loadCache(final String filename) {
		// Same single-flight rule as saveCache, keyed on loadingFile. During a save the load waits
		// in pendingLoadFile until the save ends.
		if(saving && filename != null && filename.length() > 0)
			pendingLoadFile = filename;
		else if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(loaderIntent);
			// If this load is the one that was parked, clear it so it is not replayed again.
			if(filename.equals(pendingLoadFile))
				pendingLoadFile = "";
		}
	}

	/**
	 * Returns true for any cached URI, even one with an empty path, which is left unchanged;
	 * returns false otherwise. A present file is deleted asynchronously, and its result comes only
	 * through the broadcasts sent from the callback.
	 */
	public final boolean deleteAudio(final String fromUri) {
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if(cache.isCached(fromUri)) {
				final String filePath = cache.getItemFilePath(fromUri);
				if(filePath != null && filePath.length() > 0) {
					if(new File(filePath).exists()) {
						// Runs after the asynchronous delete. On success the entry stays in the
						// map, unless the service was destroyed, but is marked incomplete and READY.
						final FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public final void onDeleteResult(final boolean result) {
								if(result) {
									if(cache != null) {
										cache.setItemComplete(fromUri, false);
										cache.setItemStatus(fromUri, Status.READY);
									}
									broadcastDeleted(fromUri, filePath);
								} else {
									broadcastDeleteError(fromUri, filePath);
								}
							}
						});
						// Returns at once; the item keeps its current status until the callback
						// runs.
						deleteTask.execute(filePath);
					} else {
						cache.setItemComplete(fromUri, false);
						cache.setItemStatus(fromUri, Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	final void broadcastDeleteError(final String file, final String path) {
		// The message is built from a string resource with the file path filled in.
		final String errorMessage = getString(R.string.unable_to_delete_file, path);
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILE", file);
		sendBroadcast(errorIntent);
	}
	/**
	 * Shared by saver and loader cancellations; receivers tell them apart only by FILENAME.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
		sendBroadcast(cancelledIntent);
	}

	final void broadcastDeleted(final String file, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI", file);
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * From API 33 the receivers are registered as not exported, so they only get broadcasts from
	 * within the app; older versions use the plain overload.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Bound clients get this service instance through the LocalBinder.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}
	
	/**
	 * Swaps in a fresh map when cache is null or the shared EMPTY map, then wraps the client
	 * listener so each status change is broadcast first. Each receiver is registered once, guarded
	 * by its null field, and its busy flags are reset at that point.
	 */
	@Override
	public void onCreate() {
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new StoreListener() {
			@Override
			public final void onStatusChanged(final String fromUri, final Status status) {
				broadcastStatusChange(fromUri, status);
				if(listener != null)
					listener.onStatusChanged(fromUri, status);
			}
		});
		if(downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * Receivers go first and the busy flags are cleared, so saveCache cannot be blocked by a stale
	 * savingFile. The save runs before cache becomes null, since saveCache does nothing on a null
	 * cache; its result broadcast arrives after the saver receiver is gone.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);		
		if(cache != null)
			cache.setListener(null);
		cache = null;
	}

	/**
	 * Handles one action per start. SAVE_CACHE and LOAD_CACHE fall back to a fixed file name when
	 * FILENAME is missing or empty. START and SET_ITEM only make sure the service is running.
	 * START_NOT_STICKY means the system does not recreate the service just to redeliver work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if(action.equals("com.restubunda.zikir.munajat.dan.doa.AudioCache.action.START")) {
			// nothing to do
		} else if(action.equals("com.restubunda.zikir.munajat.dan.doa.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
			if(filename == null || filename.length() == 0)
				filename = "com.restubunda.zikir.munajat.dan.doa_cache.dat";
			saveCache(filename);
		} else if(action.equals("com.restubunda.zikir.munajat.dan.doa.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
			if(filename == null || filename.length() == 0)
				filename = "com.restubunda.zikir.munajat.dan.doa_cache.dat";
			loadCache(filename);
		} else if(action.equals("com.restubunda.zikir.munajat.dan.doa.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if(action.equals("com.restubunda.zikir.munajat.dan.doa.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.restubunda.zikir.munajat.dan.doa.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", false);
			downloadAudio(fromUri, overwrite, autoplay);
		} else if(action.equals("com.restubunda.zikir.munajat.dan.doa.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
			deleteAudio(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Each of the three outcomes, if it matches savingFile, sends its own broadcast, ends the save
	 * and replays a parked load. saving is cleared before loadCache runs; otherwise loadCache
	 * would park the file name again instead of starting the load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					saving = false;
					savingFile = "";
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						// loadCache may already have cleared this, but clearing it here also drops
						// a parked name that loadCache skipped because that name was already
						// loading.
						pendingLoadFile = "";
					}
				}
			} else if("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if("com.restubunda.zikir.munajat.dan.doa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					broadcastError();					
					saving = false;
					savingFile = "";
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
		
	}
	/**
	 * Only a broadcast for the file named in loadingFile is acted on. CANCELLED and ERROR end the
	 * load and leave the current map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
				if(filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The map from the loader replaces the current one, so items changed since the
					// load began are lost, and the new object needs its listener set again below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUDIO_CACHE");
					if(filename.equals(pendingLoadFile))
						pendingLoadFile = "";
					cache.setListener(new StoreListener() {
						@Override
						public final void onStatusChanged(final String fromUri, final Status status) {
							broadcastStatusChange(fromUri, status);
							if(listener != null)
								listener.onStatusChanged(fromUri, status);
						}
					});
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);
					loading = false;
					loadingFile = "";
				}
			} else if("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if("com.restubunda.zikir.munajat.dan.doa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILENAME");
				if(filename != null && filename.equals(loadingFile)) {
					broadcastError();					
					loading = false;
					loadingFile = "";
				}
			}
		}
		
	}
	/**
	 * Turns downloader broadcasts into item statuses and AudioCache broadcasts, acting only on
	 * URIs the current map already holds. CANCELLED makes no broadcast of its own; clients hear of
	 * it through the status change.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String filePath = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH");
					cache.setItemStatus(fromUri, Status.DOWNLOADING);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH", filePath);
					sendBroadcast(downloadingIntent);
				}
			}
			if("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String filePath = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH");
					// complete is set before the status, so code reacting to the DOWNLOADED status
					// change already sees the item marked complete.
					cache.setItemComplete(fromUri, true);
					cache.setItemStatus(fromUri, Status.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", false);
					final Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI", fromUri);
					downloadedIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.TO_PATH", filePath);
					downloadedIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloadedIntent);
				}
			} else if("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, Status.CANCELLED);
				}
			} else if("com.restubunda.zikir.munajat.dan.doa.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, Status.ERROR);
					// The downloader's own message is passed on with the URI when present;
					// otherwise the generic error with an empty FILE is sent.
					String errorMessage = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.restubunda.zikir.munajat.dan.doa.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.extra.FILE", fromUri);
						sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			} 
		}
	}
}
