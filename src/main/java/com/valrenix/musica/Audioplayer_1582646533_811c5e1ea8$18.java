package com.valrenix.musica;

/**
 * Fallback that shows the info dialog with only the item's own title and description; the other
 * fields are blanked so no values remain from the previous track.
 */
final class Audioplayer_1582646533_811c5e1ea8$18 implements Runnable {
    final Audioplayer_1582646533_811c5e1ea8 outer;
    final AudioItem item;
    
    Audioplayer_1582646533_811c5e1ea8$18(
            Audioplayer_1582646533_811c5e1ea8 o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void run(){
        
        outer.removeDialog(3);
        Audioplayer_1582646533_811c5e1ea8.access$5300(outer);
        Audioplayer_1582646533_811c5e1ea8.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        
        outer.infoDescription = item.description;
        Audioplayer_1582646533_811c5e1ea8.access$5100(outer);
        
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
