/*
 * A single callback that carries the item's source uri together with its new CacheItem.Status.
 */
package com.solrivio.nabimp3;

import com.solrivio.nabimp3.CacheItem.Status;

/**
 * Told whenever an item of an AudioCacheStore changes status.
 */
public interface StoreListener {
	void onStatusChanged(String fromUri, Status status);
}
