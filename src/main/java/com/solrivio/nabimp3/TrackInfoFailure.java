/*
 * Removes the getting-track-info dialog and shows a long toast with unable_to_get_track_info; it
 * clears no lookup or pending state.
 */
package com.solrivio.nabimp3;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{

	final Audio188944 audio;

	TrackInfoFailure(final Audio188944 owner) {
		super();
		audio = owner;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio188944.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
