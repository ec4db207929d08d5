package com.valrenix.musica;

final class Audioplayer_1582645902_c992327ad6$17 implements
		DialogCallback {

	final Audioplayer_1582645902_c992327ad6 owner;
	final AudioItem item;

	Audioplayer_1582645902_c992327ad6$17(
			Audioplayer_1582645902_c992327ad6 activity,
			AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		// The dialog with id 3 is removed before dialog 2 is shown, so the two are never on screen
		// together.
		owner.removeDialog(3);
		Audioplayer_1582645902_c992327ad6.access$5300(owner);
		owner.infoTitle = item.title;
		// A null trackinfo blanks artist, album and genre so values from a previously shown track
		// do not carry over.
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audioplayer_1582645902_c992327ad6.access$5100(owner);

		// trackInfoShown is set before showDialog(2), so code run during dialog creation already
		// sees it as true.
		owner.trackInfoShown = true;
		Audioplayer_1582645902_c992327ad6.access$5500(owner);
		owner.showDialog(2);
	}
}
