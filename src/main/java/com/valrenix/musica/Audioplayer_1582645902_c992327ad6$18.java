package com.valrenix.musica;

final class Audioplayer_1582645902_c992327ad6$18 implements Runnable {

	final Audioplayer owner;
	final AudioItem item;

	Audioplayer_1582645902_c992327ad6$18(
			Audioplayer activity,
			AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback path: it shows the same dialog 2 with only the item's title and
		// path, and all other fields blank.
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
		// The flag is set before the dialog appears, matching the trackinfo path.
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
