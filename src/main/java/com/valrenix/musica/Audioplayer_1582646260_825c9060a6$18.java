package com.valrenix.musica;

/**
 * Fallback without track details: it shows dialog 2 with only the item's title and path.
 */
final class Audioplayer_1582646260_825c9060a6$18
        implements Runnable
        {

        final AudioItem item;

        final Audioplayer
            this$0;

        Audioplayer_1582646260_825c9060a6$18(Audioplayer this$0, AudioItem item)
            {

            super();

            this.this$0 =
                this$0;

            this.item =
                item;

        }

        @Override
        public final void run() {

            this$0.removeDialog(3);

            Audioplayer.clearTrackInfo(this$0);

            // Unlike $17, here resetTrackInfoDialog runs before the fields are filled in and before
            // trackInfoShown is set to true.
            Audioplayer.resetTrackInfoDialog(this$0);

            this$0.infoTitle =
                item.title;

            this$0.infoArtist =
                "";

            this$0.infoAlbum =
                "";

            this$0.infoGenre =
                "";

            this$0.infoComment =
                "";

            this$0.infoPath =
                item.path;

            Audioplayer.updateInfoText(this$0);

            this$0.trackInfoShown =
                true;

            this$0.showDialog(
                2
                );

        }

        }
