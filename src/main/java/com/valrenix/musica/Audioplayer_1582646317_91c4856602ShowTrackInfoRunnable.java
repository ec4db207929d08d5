package com.valrenix.musica;

final class Audioplayer_1582646317_91c4856602ShowTrackInfoRunnable implements Runnable
{
	private final Audioplayer owner;
	private final AudioItem item;

	Audioplayer_1582646317_91c4856602ShowTrackInfoRunnable(Audioplayer owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same sequence as the track-info callback, but without fetched metadata. Here
		// resetTrackInfoDialog runs before the fields are filled.
		owner.removeDialog(3);
		Audioplayer.clearTrackInfo(owner);
		Audioplayer.resetTrackInfoDialog(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer.updateInfoText(owner);

		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
