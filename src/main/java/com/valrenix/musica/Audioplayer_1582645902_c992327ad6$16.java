/*
 * Forwards track info from a MediaTools lookup to Audioplayer.handleTrackInfo for the captured
 * activity and item. Only not-found and unreadable errors set the activity's error message; other
 * error codes are ignored.
 */
package com.valrenix.musica;

final class Audioplayer_1582645902_c992327ad6$16
	implements MediaTools.Listener {
	final Audioplayer owner;
	final AudioItem item;

	Audioplayer_1582645902_c992327ad6$16(Audioplayer activity, AudioItem audioitem)
	{
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Audioplayer.handleTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE) {
			owner.errorMessage = message;
		}
	}
}
