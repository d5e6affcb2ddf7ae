/*
 * Keeps the cache state for each URI in memory and moves it by three routes: the AudioCacheStore
 * methods that downloads and playback call, write/read for the file kept by the saver and loader
 * services, and Parcel so the map can travel in those services' intents. Both serial formats list
 * the same six fields in the same order, so a field added to CacheItem must be added to write,
 * read, writeToParcel and CREATOR together. Item paths are stored relative to the cache folder and
 * resolved only when a full path is requested.
 */
package com.solrivio.nabimp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.solrivio.nabimp3.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: a map from a track's URI to its CacheItem. Files live in a folder of
 * the app's external storage; items keep only the file name, so a saved map stays valid when that
 * folder moves. Methods are synchronized because CacheSyncTask and AudioCacheSaver read the map
 * off the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** Shared empty map; AudioCacheService replaces it with a fresh one before any change. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();
	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit the items in the order
	 * they were first added.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StoreListener listener;

	/** The item for the URI, created when it has none. */
	private CacheItem obtainItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if(item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// The empty item is not added to the map, so changing it never reaches this store; use the
		// setters.
		return item != null ? item : CacheItem.empty();
	}
	@Override
	public String getCacheDirPath() {
		return new File(AndromoApplication.appContext.getExternalFilesDir(null), "audio_cache").getPath();
	}
	@Override
	public synchronized void setListener(final StoreListener listener) {
		this.listener = listener;
	}
	@Override
	public synchronized void setItemIndex(final String fromUri, final int index) {
		obtainItem(fromUri).index = index;
	}
	@Override
	public synchronized void setItemStatusAt(final String fromUri, final int index, final Status status) {
		// The lock is re-entrant, so the nested synchronized calls do not block. The index is set
		// before the status, so the listener sees the new index.
		setItemIndex(fromUri, index);
		setItemStatus(fromUri, status);
	}
	/**
	 * Only a real change of status is passed to the listener.
	 */
	@Override
	public synchronized void setItemStatus(final String fromUri, final Status status) {
		final CacheItem item = obtainItem(fromUri);
		// The enum is compared by identity; setting the same status twice notifies only once.
		if(item.status != status) {
			item.status = status;
			// The listener runs while the map's lock is held, on whichever thread made the change.
			if(listener != null)
				listener.onStatusChanged(fromUri, status);
		}
	}
	@Override
	public synchronized void setItemPath(final String fromUri, final String path) {
		obtainItem(fromUri).path = path;
	}
	@Override
	public synchronized void setItemComplete(final String fromUri, final boolean complete) {
		obtainItem(fromUri).cached = complete;
	}
	@Override
	public synchronized boolean hasItem(final String fromUri) {
		return items.containsKey(fromUri);
	}
	@Override
	public synchronized boolean isCached(final String fromUri) {
		// An unknown URI reads the cached flag of CacheItem.empty() instead of adding an item.
		return getItem(fromUri).cached;
	}
	@Override
	public synchronized Status getItemStatus(final String fromUri) {
		return getItem(fromUri).status;
	}
	@Override
	public synchronized String getItemFilePath(final String fromUri) {
		final String path = getItem(fromUri).path;
		// A null or empty stored path gives "", which getItemTempPath passes on unchanged.
		if(path == null || path.length() == 0)
			return "";
		return new File(getCacheDirPath(), path).getPath();
	}
	/**
	 * FileDownloader writes here (the file path plus PART_SUFFIX) and renames the file when the
	 * download is complete.
	 */
	@Override
	public synchronized String getItemTempPath(final String fromUri) {
		final String filePath = getItemFilePath(fromUri);
		if(filePath.length() == 0)
			return "";
		return filePath + FileDownloader.PART_SUFFIX;
	}
	/**
	 * The last segment of the URI's path, with characters other than letters, digits, '.', '-'
	 * and '_' replaced, behind the URI's hash so two URIs ending alike get different files.
	 */
	@Override
	public String createItemPath(final String fromUri) {
		// A URI with no path segments gives null here, so the file name is just the hash and an
		// underscore.
		String name = Uri.parse(fromUri).getLastPathSegment();
		if(name == null)
			name = "";
		// A URI ending in "/Surah Al-Fatihah (1).mp3" gives the URI's hash in hex, then
		// "_Surah_Al-Fatihah__1_.mp3"; the space and brackets become underscores.
		return Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Writes every item, as AudioCacheSaver stores the map.
	 */
	synchronized void write(final DataOutputStream out) throws IOException {
		// Format: the item count, then for each item its URI, path, cached flag, status name,
		// index and resume position.
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.cached);
			out.writeUTF(item.status.name());
			out.writeInt(item.index);
			out.writeInt(item.resumePosition);
		}
	}

	/**
	 * Reads a map that write stored.
	 */
	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		// The loop counts down from the stored count, so a count of zero or less reads no items.
		for(int i = in.readInt(); i > 0; --i) {
			final CacheItem item = map.obtainItem(in.readUTF());
			item.path = in.readUTF();
			item.cached = in.readBoolean();
			// A status name that the enum lacks throws IllegalArgumentException, which
			// AudioCacheLoader reports as ERROR.
			item.status = Status.valueOf(in.readUTF());
			item.index = in.readInt();
			item.resumePosition = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(final Parcel dest, final int flags) {
		// The field order must match createFromParcel below, or every later field is misread.
		dest.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			// The cached flag is written as an int (1 or 0), and createFromParcel reads any
			// non-zero value as true.
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.index);
			dest.writeInt(item.resumePosition);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			final AudioCacheMap map = new AudioCacheMap();
			for(int i = source.readInt(); i > 0; --i) {
				final CacheItem item = map.obtainItem(source.readString());
				item.path = source.readString();
				item.cached = source.readInt() != 0;
				item.status = Status.valueOf(source.readString());
				item.index = source.readInt();
				item.resumePosition = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
