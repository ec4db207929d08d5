/*
 * Passes media-tool callbacks for one AudioItem to the owning Audioplayer. Track info goes to
 * handleTrackInfo together with the item, and errors store their message only for the not-found
 * and unreadable codes.
 */
package com.valrenix.musica;

final class Audioplayer_1582646317_91c4856602ItemTrackListener implements MediaTools.Listener
{
	private final Audioplayer owner;
	private final AudioItem item;

	Audioplayer_1582646317_91c4856602ItemTrackListener(Audioplayer owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Audioplayer.handleTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE)
		{
			owner.errorMessage = message;
		}
	}
}
