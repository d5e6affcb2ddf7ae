/*
 * Takes the result of a track info lookup for one AudioItem. Title and description always come
 * from the item, while the shoutcast text and scroll position are reset, and lookupTask and
 * pendingTrack are cleared before the dialog opens.
 */
package com.solrivio.nabimp3;

/**
 * Copies a loaded TrackInfo into the owner's fields, then swaps the progress dialog for the track
 * info dialog.
 */
final class TrackInfoLoaded implements TrackInfoListener
{

	final Audio188944 audio;

	final AudioItem item;

	TrackInfoLoaded(final Audio188944 owner, final AudioItem audioItem)
	{
		super();
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{

		audio.removeDialog(Audio188944.DIALOG_GETTING_TRACK_INFO);
		audio.lookupTask = null;

		audio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		audio.pendingTrack = null;

		audio.showDialog(Audio188944.DIALOG_TRACK_INFO);

	}
}
