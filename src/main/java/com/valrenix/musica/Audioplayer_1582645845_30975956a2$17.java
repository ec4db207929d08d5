/*
 * Handles track info for one AudioItem by closing dialog 3, clearing and refilling the player's
 * info fields, then refreshing the info text, resetting the track info dialog and showing dialog
 * 2.
 */
package com.valrenix.musica;

final class Audioplayer_1582645845_30975956a2_17 implements TrackInfoListener {
    final Audioplayer mPlayer;
    final AudioItem mItem;

    Audioplayer_1582645845_30975956a2_17(final Audioplayer owner, AudioItem item) {
        this.mPlayer = owner;
        this.mItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.mPlayer.removeDialog(3);
        Audioplayer.clearTrackInfo(this.mPlayer);
        this.mPlayer.infoTitle = this.mItem.title;
        // Title and path always come from the item; when trackInfo is null, artist, album and
        // genre become empty strings rather than keeping earlier values.
        if (trackInfo != null) {
            this.mPlayer.infoArtist = trackInfo.artist;
            this.mPlayer.infoAlbum = trackInfo.album;
            this.mPlayer.infoGenre = trackInfo.genre;
        }
        else {
            this.mPlayer.infoArtist = "";
            this.mPlayer.infoAlbum = "";
            this.mPlayer.infoGenre = "";
        }
        this.mPlayer.infoComment = "";
        this.mPlayer.infoPath = this.mItem.path;
        Audioplayer.updateInfoText(this.mPlayer);
        // Set only after updateInfoText so the dialog opened next sees a complete
        // description.
        this.mPlayer.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(this.mPlayer);
        this.mPlayer.showDialog(2);
    }
}
