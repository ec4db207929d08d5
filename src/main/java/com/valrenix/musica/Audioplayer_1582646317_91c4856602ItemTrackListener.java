package com.valrenix.musica;

final class Audioplayer_1582646317_91c4856602ItemTrackListener implements TrackLoader.TrackListener
{
	private final Audioplayer_1582646317_91c4856602 owner;
	private final AudioItem item;

	Audioplayer_1582646317_91c4856602ItemTrackListener(Audioplayer_1582646317_91c4856602 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadedItem item)
	{
		Audioplayer_1582646317_91c4856602.onItemLoaded(owner, this.item, item);
	}

	@Override
	public final void onSelection(String path, int selectedButtonIndex)
	{
		// Only selection indices -3 and -1 record the path; every other index is ignored.
		if (selectedButtonIndex == -3 || selectedButtonIndex == -1)
		{
			owner.lastPath = path;
		}
	}
}
