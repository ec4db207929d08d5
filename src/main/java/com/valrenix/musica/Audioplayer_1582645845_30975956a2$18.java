package com.valrenix.musica;

/**
 * Fallback when no track info is available: the title and path come from the item, and the other
 * fields are blank.
 */
final class Audioplayer_1582645845_30975956a2_18 implements Runnable {
    final Audioplayer_1582645845_30975956a2 mPlayer;
    final AudioItem mItem;

    Audioplayer_1582645845_30975956a2_18(final Audioplayer_1582645845_30975956a2 owner, AudioItem item) {
        this.mPlayer = owner;
        this.mItem = item;
    }

    @Override
    public final void run() {
        this.mPlayer.removeDialog(3);
        this.mPlayer.clearInfoCache();
        this.mPlayer.hideActionBar();
        this.mPlayer.itemTitle = this.mItem.title;
        this.mPlayer.itemArtist = "";
        this.mPlayer.itemAlbum = "";
        this.mPlayer.itemGenre = "";
        this.mPlayer.itemComment = "";
        this.mPlayer.itemPath = this.mItem.path;
        this.mPlayer.generateDescription();
        this.mPlayer.infoReady = true;
        this.mPlayer.showDialog(2);
    }
}
