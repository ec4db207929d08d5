/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 * It touches the activity's dialogs, so it must run on the UI thread.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646317_91c4856602TrackInfoFailureRunnable implements Runnable
{
	private final Audioplayer owner;

	Audioplayer_1582646317_91c4856602TrackInfoFailureRunnable(Audioplayer owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
