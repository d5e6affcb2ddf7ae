package com.solrivio.nabimp3;

/**
 * Shows the track info dialog with only the item's title and description; every other track field
 * is set to an empty string.
 */
final class ShowDefaultTrackInfo implements Runnable
{

	final Audio188944 audio;

	final AudioItem item;

	ShowDefaultTrackInfo(final Audio188944 owner, final AudioItem audioItem)
	{
		super();
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{

		audio.removeDialog(Audio188944.DIALOG_GETTING_TRACK_INFO);
		audio.lookupTask = null;
		audio.pendingTrack = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio188944.DIALOG_TRACK_INFO);

	}
}
