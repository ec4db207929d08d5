/*
 * Shows the info dialog for one AudioItem without any track info: after dialog 3 is closed, only
 * the title and path are filled and every other field is blank.
 */
package com.valrenix.musica;

final class Audioplayer_1582645845_30975956a2_18 implements Runnable {
    final Audioplayer mPlayer;
    final AudioItem mItem;

    Audioplayer_1582645845_30975956a2_18(final Audioplayer owner, AudioItem item) {
        this.mPlayer = owner;
        this.mItem = item;
    }

    @Override
    public final void run() {
        this.mPlayer.removeDialog(3);
        Audioplayer.clearTrackInfo(this.mPlayer);
        // Unlike the track-info listener, this resets the dialog before the fields are filled
        // rather than after the text update.
        Audioplayer.resetTrackInfoDialog(this.mPlayer);
        this.mPlayer.infoTitle = this.mItem.title;
        this.mPlayer.infoArtist = "";
        this.mPlayer.infoAlbum = "";
        this.mPlayer.infoGenre = "";
        this.mPlayer.infoComment = "";
        this.mPlayer.infoPath = this.mItem.path;
        Audioplayer.updateInfoText(this.mPlayer);
        this.mPlayer.trackInfoShown = true;
        this.mPlayer.showDialog(2);
    }
}
