package com.valrenix.musica;

final class Audioplayer_1582645845_30975956a2_17 implements TrackInfoListener {
    final Audioplayer_1582645845_30975956a2 mPlayer;
    final AudioItem mItem;

    Audioplayer_1582645845_30975956a2_17(final Audioplayer_1582645845_30975956a2 owner, AudioItem item) {
        this.mPlayer = owner;
        this.mItem = item;
    }

    /**
     * Fills the player's fields from the track info; a null result leaves artist, album and genre
     * empty rather than stale.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.mPlayer.removeDialog(3);
        // Cleared before new values are set so nothing from the previous item survives.
        this.mPlayer.clearInfoCache();
        this.mPlayer.itemTitle = this.mItem.title;
        if (trackInfo != null) {
            this.mPlayer.itemArtist = trackInfo.artist;
            this.mPlayer.itemAlbum = trackInfo.album;
            this.mPlayer.itemGenre = trackInfo.genre;
        }
        else {
            this.mPlayer.itemArtist = "";
            this.mPlayer.itemAlbum = "";
            this.mPlayer.itemGenre = "";
        }
        this.mPlayer.itemComment = "";
        this.mPlayer.itemPath = this.mItem.path;
        this.mPlayer.generateDescription();
        // Set only after generateDescription so the dialog opened next sees a complete
        // description.
        this.mPlayer.infoReady = true;
        this.mPlayer.hideActionBar();
        this.mPlayer.showDialog(2);
    }
}
