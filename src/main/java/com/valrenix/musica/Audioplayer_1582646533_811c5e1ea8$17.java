/*
 * Shows the info dialog once track info arrives for an item. It removes dialog 3, clears earlier
 * info, fills the title and path from the item and the tags from the result, refreshes the text,
 * and shows dialog 2.
 */
package com.valrenix.musica;

final class Audioplayer_1582646533_811c5e1ea8$17 implements TrackInfoListener {
    final Audioplayer outer;
    final AudioItem item;
    
    Audioplayer_1582646533_811c5e1ea8$17(
            Audioplayer o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo){
        
        outer.removeDialog(3);
        Audioplayer.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left blank.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        
        Audioplayer.updateInfoText(outer);
        outer.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
