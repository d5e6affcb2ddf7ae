/*
 * Passes TrackInfoTask playback events to the owning Audio188944: metadata goes to showTrackInfo
 * with the bound item, and the status HTML is stored in lastStatusHtml only for codes -3 and -1.
 */
package com.solrivio.nabimp3;

final class PlaybackCallback implements TrackInfoTask.PlaybackListener
{

	final Audio188944 audio;

	final AudioItem item;

	PlaybackCallback(final Audio188944 owner, final AudioItem audioItem)
	{
		super();
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onStreamMetadata(final StreamMetadata data)
	{
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onStatusChanged(final String statusHtml, final int statusCode)
	{
		switch (statusCode)
		{
			case -3:
			case -1: {

				audio.lastStatusHtml = statusHtml;
				break;
			}
			default:
				break;
		}
	}
}
