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
	public final void onTrackInfo(TrackInfo2 item)
	{
		Audioplayer.access$3300(owner, this.item, item);
	}

	@Override
	public final void onError(String path, int selectedButtonIndex)
	{
		// Only selection indices -3 and -1 record the path; every other index is ignored.
		if (selectedButtonIndex == -3 || selectedButtonIndex == -1)
		{
			owner.errorMessage = path;
		}
	}
}
