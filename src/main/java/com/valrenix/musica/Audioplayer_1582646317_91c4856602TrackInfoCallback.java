package com.valrenix.musica;

final class Audioplayer_1582646317_91c4856602TrackInfoCallback implements TrackInfoListener
{
	private final Audioplayer owner;
	private final AudioItem item;

	Audioplayer_1582646317_91c4856602TrackInfoCallback(Audioplayer owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer.clearTrackInfo(owner);

		owner.infoTitle = item.title;

		// A null result still shows the dialog, with the title and path from the item and
		// empty artist, album and genre.
		if (result != null)
		{
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoGenre = result.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;

		Audioplayer.updateInfoText(owner);

		// The flag is set before resetTrackInfoDialog and showDialog(2), so the dialog is built from
		// the updated fields.
		owner.trackInfoShown = true;
		Audioplayer.resetTrackInfoDialog(owner);
		owner.showDialog(2);
	}

}
