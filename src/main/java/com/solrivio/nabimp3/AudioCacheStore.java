/*
 * Separates cache bookkeeping from storage; AudioCacheMap implements it, keeping file names
 * relative and turning them into full paths under getCacheDirPath.
 */
package com.solrivio.nabimp3;

import com.solrivio.nabimp3.CacheItem.Status;

/**
 * A map from a track's URI to its cache item. The setters create the item when the URI has none.
 */
public interface AudioCacheStore {
	/** The item for the URI, or an empty item that belongs to no store. */
	CacheItem getItem(String fromUri);
	/**
	 * The folder that holds the cached files. Not getCacheDir, which AudioCacheService inherits
	 * from Context with a File result.
	 */
	String getCacheDirPath();
	/**
	 * The listener is told of status changes made through the setters.
	 */
	void setListener(StoreListener listener);
	void setItemIndex(String fromUri, int index);
	/**
	 * AudioCacheMap sets the index first and then the status, so a listener that reacts to the
	 * status already sees the new index.
	 */
	void setItemStatusAt(String fromUri, int index, Status status);
	void setItemStatus(String fromUri, Status status);
	/** Sets the file name inside the cache folder, as createItemPath gives it. */
	void setItemPath(String fromUri, String path);
	void setItemComplete(String fromUri, boolean complete);
	/**
	 * True only for URIs that a setter has touched; getItem never adds one.
	 */
	boolean hasItem(String fromUri);
	/** True when the item's download is complete. */
	boolean isCached(String fromUri);
	Status getItemStatus(String fromUri);
	/** The full path of the item's file, or an empty string when it has none. */
	String getItemFilePath(String fromUri);
	/** The full path a download of the item writes to before it is complete. */
	String getItemTempPath(String fromUri);
	/** A file name for the URI inside the cache folder. */
	String createItemPath(String fromUri);
}
