/*
 * A plain holder whose package-visible fields the cache code reads and writes directly; status
 * covers both download stages and player stages, so one item can follow a track from queueing
 * through playback.
 */
package com.solrivio.nabimp3;

/**
 * One entry of the audio cache: where a track's file lives, whether it is complete and what is
 * happening to it.
 */
public class CacheItem {
	/**
	 * What the cache or the player is doing with the track.
	 */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** True once the file at path holds the whole download. */
	boolean cached;
	Status status = Status.NONE;
	/** The file's name inside the cache folder; empty until a download is queued. */
	String path = "";
	/** The track's place in its playlist, -1 when unknown. */
	int index = -1;
	/** Where playback resumes, in milliseconds. */
	int resumePosition;

	/**
	 * A fresh item that belongs to no map, so changes to it are lost.
	 */
	static CacheItem empty() {
		// Gives the field defaults: not cached, NONE, an empty path, index -1 and a resume
		// position of 0.
		return new CacheItem();
	}
}
