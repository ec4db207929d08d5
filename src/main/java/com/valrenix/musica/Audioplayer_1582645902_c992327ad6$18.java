package com.valrenix.musica;

final class Audioplayer_1582645902_c992327ad6$18 implements Runnable {

	final Audioplayer_1582645902_c992327ad6 owner;
	final AudioItem item;

	Audioplayer_1582645902_c992327ad6$18(
			Audioplayer_1582645902_c992327ad6 activity,
			AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback path: it shows the same dialog 2 with only the item's title and
		// description, and all other fields blank.
		owner.removeDialog(3);

		Audioplayer_1582645902_c992327ad6.access$5300(owner);

		Audioplayer_1582645902_c992327ad6.access$5500(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audioplayer_1582645902_c992327ad6.access$5100(owner);
		// The flag is set before the dialog appears, matching the trackinfo path.
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
