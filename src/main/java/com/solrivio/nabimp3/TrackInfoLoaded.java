package com.solrivio.nabimp3;

/**
 * Copies a loaded TrackInfo into the owner's fields, then removes dialog 3 and shows dialog 2.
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

		audio.removeDialog(3);
		audio.lookupTask = null;

		audio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year.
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

		audio.showDialog(2);

	}
}
