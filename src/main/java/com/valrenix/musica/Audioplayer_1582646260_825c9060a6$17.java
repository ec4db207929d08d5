/*
 * Listener bound to one AudioItem. When track info arrives, it closes dialog 3, fills the player's
 * info fields from the item and the track info, refreshes the info text and opens dialog 2.
 */
package com.valrenix.musica;

final class Audioplayer_1582646260_825c9060a6$17
    implements TrackInfoListener
    {

    final AudioItem item;

    final Audioplayer
        this$0;

    Audioplayer_1582646260_825c9060a6$17(Audioplayer this$0, AudioItem item)
        {

        super();

        this.this$0 =
            this$0;

        this.item =
            item;

     }

    @Override
    public final void onTrackInfo(
        TrackInfo trackInfo
        )
        {

        this$0.removeDialog(3);

        Audioplayer.clearTrackInfo(this$0);

        this$0.infoTitle =
            item.title;

        // A null trackInfo gives the same field values as the Runnable that works without details:
        // only the title and path are filled, and artist, album and genre are empty strings.
        if (trackInfo != null)
            {

            this$0.infoArtist =
                trackInfo.artist;

            this$0.infoAlbum =
                trackInfo.album;

            this$0.infoGenre =
                trackInfo.genre;

        }
        else
            {

            this$0.infoArtist =
                "";

            this$0.infoAlbum =
                "";

            this$0.infoGenre =
                "";

        }

        this$0.infoComment =
            "";

        this$0.infoPath =
            item.path;

        Audioplayer.updateInfoText(this$0);

        // The flag is set only after updateInfoText, so resetTrackInfoDialog already sees complete data.
        this$0.trackInfoShown =
            true;

        Audioplayer.resetTrackInfoDialog(this$0);

        this$0.showDialog(
            2
            );

        }

    }
