/*
 * On receiving track info, removes dialog 3 and fills the activity's info fields, then shows
 * dialog 2. Title and path always come from the item. Artist, album and genre come from the track
 * info, or are blank when it is null, and the comment is always blank.
 */
package com.valrenix.musica;

final class Audioplayer_1582645902_c992327ad6$17 implements
		TrackInfoListener {

	final Audioplayer owner;
	final AudioItem item;

	Audioplayer_1582645902_c992327ad6$17(
			Audioplayer activity,
			AudioItem audioitem) {
		super();
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audioplayer.clearTrackInfo(owner);
		owner.infoTitle = item.title;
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
		owner.infoPath = item.path;

		Audioplayer.updateInfoText(owner);

		owner.trackInfoShown = true;
		Audioplayer.resetTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
