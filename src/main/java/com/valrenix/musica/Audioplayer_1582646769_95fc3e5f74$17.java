/*
 * Fills the player's info fields for one item and opens dialog 2: it closes dialog 3 and clears
 * old info, then takes title and path from the item and artist, album and genre from the track
 * info, or empty strings when that is null; the comment is always cleared before the text is
 * refreshed and the dialog reset.
 */
package com.valrenix.musica;

final class Audioplayer_1582646769_95fc3e5f74$17
    implements TrackInfoListener
{

    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1582646769_95fc3e5f74$17(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer.clearTrackInfo(this$0);
        this$0.infoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer.updateInfoText(this$0);
        this$0.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
