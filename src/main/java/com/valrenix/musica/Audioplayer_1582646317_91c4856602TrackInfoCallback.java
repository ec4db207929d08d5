package com.valrenix.musica;

final class Audioplayer_1582646317_91c4856602TrackInfoCallback implements DialogCallback
{
	private final Audioplayer_1582646317_91c4856602 owner;
	private final AudioItem item;

	Audioplayer_1582646317_91c4856602TrackInfoCallback(Audioplayer_1582646317_91c4856602 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1582646317_91c4856602.clearTrackInfo(owner);

		owner.trackTitle = item.title;

		// A null result still shows the dialog, with the title and description from the item and
		// empty artist, album and year.
		if (result != null)
		{
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;

		Audioplayer_1582646317_91c4856602.updateTrackInfoViews(owner);

		// The flag is set before resetDialogState and showDialog(2), so the dialog is built from
		// the updated fields.
		owner.trackInfoUpdated = true;
		Audioplayer_1582646317_91c4856602.resetDialogState(owner);
		owner.showDialog(2);
	}

}
