/*
 * Runs playlist work on a background worker thread in response to LOAD, EXPAND, SAVE and CANCEL
 * intents, and keeps the working playlist in a static field that every instance and caller shares.
 * LOAD reads a file into that field, and EXPAND builds a new playlist from it using string-array
 * resources, so an EXPAND needs an earlier load or setCurrentPlaylist. SAVE writes the field to
 * app-private storage. Each step records a PlaylistStatus in SharedPreferences, which lets
 * activities poll it through readStatus, and reports its outcome by broadcast. CANCEL is caught on
 * the main thread in onStartCommand, and the worker thread checks the volatile flags it sets.
 */
package com.solrivio.nabimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188944_PlaylistManager extends IntentService {
		
	/**
	 * Static, so it outlives each service instance, which stops itself once its queue is drained.
	 * A successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy change or cancel these on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status. setStatus also persists it, and broadcastError reports
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** An IntentService must always have a constructor that calls the super constructor. 
	 *  The string supplied is used to name the worker thread, which is important only for debugging. */
	public Audio188944_PlaylistManager() {
		super("Audio188944_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, read failure, staleness or a missing file, and sets a matching
	 * status for each case except cancel. onHandleIntent detects a cancel itself through
	 * playlistFile.isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMsecs) {
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();
				
		if (this.playlistFile == null) 
			return null;
		
		try {
			// Read the file
			long nowMsecs = System.currentTimeMillis();
			this.playlistFile.read(this, filename);
			if (this.playlistFile.isCancelled())
				return null;
			
			// Reading failed
			if (this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// Staleness
			long ageMsecs = nowMsecs - this.playlistFile.timestamp;
			// A maxAge of zero or less turns the check off, and a timestamp in the future counts
			// as stale. With the one-day default of 86,400,000 ms, a file written 25 hours ago has
			// an age of 90,000,000 ms and is STALE.
			if (maxAgeInMsecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeInMsecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = new Playlist(this.playlistFile, this);
			
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be a
	 * PlaylistStatus constant name, which is what setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = activity.getSharedPreferences("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			res = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return res;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or filename gives ERROR_SAVING and an error broadcast. Otherwise
	 * MODE_PRIVATE replaces any existing file of that name, and success ends in SAVED and a
	 * PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.playlistFile = new Playlist.PlaylistFile(playlist);
		if (this.playlistFile != null) {
			try {				
				this.playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
				DataOutputStream fout = null;
				boolean success = false;
				try {
					fout = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					this.playlistFile.write(fout);
					this.playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
					success = true;
				} catch (IOException ioe) {
					this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					// Rethrown so the outer catch sets ERROR_SAVING and broadcasts, after the
					// finally block below has closed the stream.
					throw ioe;
				} finally {
					if (fout != null) {
						try {
							// Close sits in a nested finally, so the stream is closed even if
							// flushing throws.
							fout.flush();
						} finally {
							fout.close();
						}
					}
				}
					
				if (success) {
					// Broadcast
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * sees the new value. It blocks the caller, which here is normally the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first, as every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper activity) {
		return readStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	   The IntentService calls this method from the default worker thread with the intent that started 
	   the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without changing the status.
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME");
			// Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
			final long maxFileAgeMsecs = intent.getLongExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMsecs);
				// Cancellation is checked after the load whatever its result, so a cancel during
				// the read takes priority over success or failure.
				if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) 
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers calling getCurrentPlaylist
						// already see the loaded playlist.
						Audio188944_PlaylistManager.currentPlaylist = loadedPlaylist;
						newIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					}
				} else {
					Intent newIntent = new Intent();
					newIntent.setAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status set by loadPlaylist (STALE, NOT_FOUND,
					// ERROR_LOADING).
					newIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.STATUS", status.name());
					newIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newIntent);
				}
			}
		} else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = Audio188944_PlaylistManager.currentPlaylist;
			
			Playlist expandedPlaylist = null;
			if (sourcePlaylist != null) {
				String playlistId = sourcePlaylist.id;
				// All four ids must name string arrays, because getStringArray throws
				// Resources.NotFoundException for an id of 0 or an unknown id.
				int filesResId = intent.getIntExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String outputFilename = intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off here, and a null filename is rejected later
				// by savePlaylist.
				boolean saveAfterExpanding = "".equals(outputFilename) ? false : intent.getBooleanExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else {
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL arriving on the
							// main thread can stop it mid-run.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the source playlist's properties over to the expander
								this.expander.description = sourcePlaylist.description;
								this.expander.category = sourcePlaylist.category;
								this.expander.author = sourcePlaylist.author;
								this.expander.version = sourcePlaylist.version;
								expandedPlaylist = this.expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				
				// A cancelled expander takes priority over any result it may have produced.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						Audio188944_PlaylistManager.currentPlaylist = expandedPlaylist;
						newIntent.putExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(newIntent);
					}

					// Runs after the EXPANDED broadcast, so listeners hear of the expansion even
					// if saving then fails. The status then moves to SAVING and on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, outputFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Without a current playlist there is nothing to expand, so the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current, and savePlaylist reports ERROR_SAVING when there
			// is none.
			savePlaylist(Audio188944_PlaylistManager.currentPlaylist, intent.getStringExtra("com.restubunda.zikir.munajat.dan.doa.PlaylistManager.extra.FILENAME"));
		} else if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
			;
		}
	}	
	
	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL acts at once instead of waiting
	 * behind queued work. The intent is still passed to super and queued, and it reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.restubunda.zikir.munajat.dan.doa.Audio188944.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null)
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Asks the service to stop, and onDestroy then cancels any read or expansion still
				// running.
				stopSelf();
			}
		}
		   
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * A file operation is marked cancelled only when the status is not SAVING, so a save in
	 * progress is left to finish. The expander is cancelled only while it is pending or running.
	 */
	@Override
	public void onDestroy() {
		// Cancel any file operation still in progress
		if (status != PlaylistStatus.SAVING)
			if (this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileState.READING ||
					this.playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		
		if (this.expander != null && 
				(this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
			this.expander.cancel();
		
		super.onDestroy();
	}	
}
