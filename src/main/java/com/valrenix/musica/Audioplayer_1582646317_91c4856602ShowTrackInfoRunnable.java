package com.valrenix.musica;

final class Audioplayer_1582646317_91c4856602ShowTrackInfoRunnable implements Runnable
{
	private final Audioplayer_1582646317_91c4856602 owner;
	private final AudioItem item;

	Audioplayer_1582646317_91c4856602ShowTrackInfoRunnable(Audioplayer_1582646317_91c4856602 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same sequence as the track-info callback, but without fetched metadata. Here
		// resetDialogState runs before the fields are filled.
		owner.removeDialog(3);
		Audioplayer_1582646317_91c4856602.clearTrackInfo(owner);
		Audioplayer_1582646317_91c4856602.resetDialogState(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		Audioplayer_1582646317_91c4856602.updateTrackInfoViews(owner);

		owner.trackInfoUpdated = true;
		owner.showDialog(2);
	}
}
