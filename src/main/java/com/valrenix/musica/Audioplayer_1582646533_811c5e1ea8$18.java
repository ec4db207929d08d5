package com.valrenix.musica;

/**
 * Fallback that shows the info dialog with only the item's own title and path; the other
 * fields are blanked so no values remain from the previous track.
 */
final class Audioplayer_1582646533_811c5e1ea8$18 implements Runnable {
    final Audioplayer outer;
    final AudioItem item;
    
    Audioplayer_1582646533_811c5e1ea8$18(
            Audioplayer o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void run(){
        
        outer.removeDialog(3);
        Audioplayer.clearTrackInfo(outer);
        Audioplayer.resetTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        
        outer.infoPath = item.path;
        Audioplayer.updateInfoText(outer);
        
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
